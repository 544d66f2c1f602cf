/*
 * Checks Lan's message parsing, its listener and its address lists. One test feeds fixed strings
 * to the parsers. Another runs Lan.listen on a thread and sends it a multicast game line, an
 * unknown loopback payload and an announce, and expects exactly these three reports. The last
 * checks that the local address lists leave out loopback addresses.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LanTest {

    @Test
    public void motdAndAdvertLinesAreParsed() {
        String motd = "[MOTD] Steve - World [/MOTD][AD]40123[/AD]";
        assertEquals(40123, Lan.portFromMotd(motd));
        assertEquals("Steve - World", Lan.nameFromMotd(motd));
        // A port that is not a number, or tags in the wrong order, gives 0.
        assertEquals(0, Lan.portFromMotd("[AD]x[/AD]"));
        assertEquals(0, Lan.portFromMotd("[/AD][AD]"));
        assertEquals("", Lan.nameFromMotd("hello"));
        // The '|' inside the name is removed so the line keeps three fields, and a null name
        // becomes Steve.
        assertEquals("BRADATOR|ab|25565", Lan.vcLine("a|b", 25565));
        assertEquals("BRADATOR|Steve|1", Lan.vcLine(null, 1));
    }

    @Test
    public void listenHearsAMotdAnAnnounceAndAnUnknownPayloadOnThisMachine() throws Exception {
        final List<String> heard = new ArrayList<>();
        // The listener must return on its own for the join below to end, and the lock is there
        // because reports arrive on the listener's thread.
        Thread listener = new Thread(() -> Lan.listen(4000, (p, raw) -> {
            synchronized (heard) { heard.add(p.kind + "|" + p.name + "|" + p.port + "|" + p.addr); }
        }));
        listener.start();
        // The pause gives the listener time to bind before the packets go out.
        Thread.sleep(500);
        try (MulticastSocket game = new MulticastSocket()) {
            // A game announces itself to the LAN group; a time to live of 0 keeps it on this machine.
            game.setTimeToLive(0);
            byte[] b = "[MOTD]World[/MOTD][AD]25570[/AD]".getBytes("UTF-8");
            game.send(new DatagramPacket(b, b.length, InetAddress.getByName("224.0.2.60"), Lan.PORT));
        }
        try (DatagramSocket ds = new DatagramSocket()) {
            byte[] b = "hello there".getBytes("UTF-8");
            ds.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), Lan.PORT));
        }
        // The property is set only around announce and cleared in finally, so no later test sees
        // it.
        System.setProperty("bradator.lan", "127.0.0.1");
        try {
            Lan.announce("Me", 25580, 1);
        } finally {
            System.clearProperty("bradator.lan");
        }
        listener.join();
        // Sorting removes the dependence on arrival order, and the expected order is the sort
        // order of the whole strings.
        heard.sort(null);
        assertEquals(3, heard.size());
        assertEquals("Bradator|Me|25580|127.0.0.1", heard.get(0));
        // The multicast sender's address depends on the machine, so only the prefix is checked.
        assertTrue(heard.get(1), heard.get(1).startsWith("局域网|World|25570|"));
        // An unknown payload becomes the name as a whole, with port 25565 and the loopback sender.
        assertEquals("未知|hello there|25565|127.0.0.1", heard.get(2));
    }

    @Test
    public void localAddressesLeaveLoopbackOut() {
        for (String a : Lan.ipv4()) assertFalse(a, a.startsWith("127."));
        // The IPv6 list must leave out ::1 in its long form and fe80 link-local addresses.
        for (String a : Lan.ipv6()) assertFalse(a, a.equals("0:0:0:0:0:0:0:1") || a.startsWith("fe80"));
    }
}
