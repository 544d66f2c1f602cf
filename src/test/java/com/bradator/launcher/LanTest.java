package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LanTest {

    @Test
    public void motdAndAdvertLinesAreParsed() {
        String motd = "[MOTD] Steve - World [/MOTD][AD]40123[/AD]";
        assertEquals(40123, Lan.portFromMotd(motd));
        assertEquals("Steve - World", Lan.nameFromMotd(motd));
        assertEquals(0, Lan.portFromMotd("[AD]x[/AD]"));
        assertEquals(0, Lan.portFromMotd("[/AD][AD]"));
        assertEquals("", Lan.nameFromMotd("hello"));
        assertEquals("BRADATOR|ab|25565", Lan.vcLine("a|b", 25565));
        assertEquals("BRADATOR|Steve|1", Lan.vcLine(null, 1));
    }

    @Test
    public void listenHearsAMotdAnAnnounceAndAnUnknownPayloadOnThisMachine() throws Exception {
        final List<String> heard = new ArrayList<>();
        Thread listener = new Thread(() -> Lan.listen(4000, (p, raw) -> {
            synchronized (heard) { heard.add(p.kind + "|" + p.name + "|" + p.port + "|" + p.addr); }
        }));
        listener.start();
        Thread.sleep(500);
        try (DatagramSocket ds = new DatagramSocket()) {
            for (String m : new String[] {"[MOTD]World[/MOTD][AD]25570[/AD]", "hello there"}) {
                byte[] b = m.getBytes("UTF-8");
                ds.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), Lan.PORT));
            }
        }
        System.setProperty("bradator.lan", "127.0.0.1");
        try {
            Lan.announce("Me", 25580, 1);
        } finally {
            System.clearProperty("bradator.lan");
        }
        listener.join();
        assertEquals("[局域网|World|25570|127.0.0.1, 未知|hello there|25565|127.0.0.1, Bradator|Me|25580|127.0.0.1]",
                heard.toString());
    }

    @Test
    public void localAddressesLeaveLoopbackOut() {
        for (String a : Lan.ipv4()) assertFalse(a, a.startsWith("127."));
        for (String a : Lan.ipv6()) assertFalse(a, a.equals("0:0:0:0:0:0:0:1") || a.startsWith("fe80"));
    }
}
