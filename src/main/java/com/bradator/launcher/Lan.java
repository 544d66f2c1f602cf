package com.bradator.launcher;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Low-level LAN peer-discovery helpers: MOTD/advert line parsing, a broadcast
 * listener, a periodic announcer, and local IPv4/IPv6 address discovery.
 */
final class Lan {
    /**
     * UDP port shared by listen and announce; both sides must use the same value or they never
     * hear each other.
     */
    static final int PORT = 4445;

    private Lan() {}

    /** A peer heard on the LAN. */
    static final class Peer {
        String name = "";
        String addr = "";
        int port;
        /**
         * Default kind label only; listen overwrites kind for every datagram it reports.
         */
        String kind = "局域网";
        /**
         * Wall-clock millis at the moment the datagram was received.
         */
        long seen;
    }

    interface OnPeer {
        void on(Peer p, String raw);
    }

    /** Extracts the [AD]port[/AD] echo from a Minecraft LAN MOTD. 0 if absent. */
    static int portFromMotd(String motd) {
        if (motd == null) return 0;
        int a = motd.indexOf("[AD]");
        int b = motd.indexOf("[/AD]");
        if (a < 0 || b <= a) return 0;
        try {
            return Integer.parseInt(motd.substring(a + 4, b).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Extracts the [MOTD]...[/MOTD] text (peer name) from a Minecraft LAN MOTD. */
    static String nameFromMotd(String motd) {
        if (motd == null) return "";
        // An empty result is how listen decides a datagram is not a Minecraft MOTD. The offset 6
        // skips the "[MOTD]" tag.
        int a = motd.indexOf("[MOTD]");
        int b = motd.indexOf("[/MOTD]");
        if (a < 0 || b <= a) return "";
        return motd.substring(a + 6, b).trim();
    }

    /** Builds the Bradator advert line: "BRADATOR|name|port". */
    static String vcLine(String name, int port) {
        // Pipes are stripped because listen splits on "|". For example vcLine("a|b", 25565) gives
        // "BRADATOR|ab|25565". A null name becomes "Steve".
        return "BRADATOR|" + (name == null ? "Steve" : name.replace("|", "")) + "|" + port;
    }

    /**
     * Listens on 0.0.0.0:PORT, in the LAN game group, for up to {@code durationMs} (socket
     * timeout with a recheck loop) and reports each datagram to {@code cb}. Closes the socket.
     */
    static void listen(int durationMs, OnPeer cb) {
        DatagramSocket ds = null;
        try {
            MulticastSocket ms = new MulticastSocket(PORT);
            ds = ms;
            // A game on the LAN announces itself to the multicast group 224.0.2.60 on this port;
            // without a multicast route the socket still hears broadcasts.
            try { ms.joinGroup(InetAddress.getByName("224.0.2.60")); } catch (Exception noGroup) {}
            // The timeout wakes receive so the deadline is rechecked even when the LAN is silent.
            ds.setSoTimeout(1500);
            ds.setReuseAddress(true);
            // The buffer is reused for every packet, and longer datagrams are cut to 2048 bytes.
            byte[] buf = new byte[2048];
            long end = System.currentTimeMillis() + durationMs;
            while (System.currentTimeMillis() < end) {
                DatagramPacket pk = new DatagramPacket(buf, buf.length);
                try {
                    ds.receive(pk);
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (Exception e) {
                    // Any receive error other than a timeout ends listening early.
                    break;
                }
                String m = new String(pk.getData(), 0, pk.getLength(), "UTF-8");
                String addr = pk.getAddress() == null ? "" : pk.getAddress().getHostAddress();
                Peer p = new Peer();
                p.addr = addr;
                p.seen = System.currentTimeMillis();
                // The MOTD format is checked first, so a payload with [MOTD] tags is classed as a
                // Minecraft game even if it also starts with "BRADATOR|".
                String mc = nameFromMotd(m);
                if (mc.length() > 0) {
                    p.name = mc;
                    // Gives 0 when the MOTD carries no [AD] port.
                    p.port = portFromMotd(m);
                    p.kind = "局域网";
                } else if (m.startsWith("BRADATOR|")) {
                    // split drops trailing empty parts, so "BRADATOR|name|" has two parts and the
                    // port falls back to 25565.
                    String[] bits = m.split("\\|");
                    p.name = bits.length > 1 ? bits[1] : addr;
                    try {
                        p.port = bits.length > 2 ? Integer.parseInt(bits[2].trim()) : 25565;
                    } catch (Exception ig) {
                        p.port = 25565;
                    }
                    p.kind = "Bradator";
                } else {
                    // For unrecognised payloads the first 40 chars serve as the name.
                    p.name = m.length() > 40 ? m.substring(0, 40) : m;
                    p.port = 25565;
                    p.kind = "未知";
                }
                // The callback runs on the listening thread, so slow work here delays the next
                // receive and can overrun the deadline.
                if (cb != null) cb.on(p, m);
            }
        } catch (Exception ignore) {
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Broadcasts a BRADATOR advert to 255.255.255.255:PORT (the bradator.lan setting) every 2s for ~{@code durationMs}. */
    static void announce(final String myName, final int myPort, final int durationMs) {
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            ds.setBroadcast(true);
            byte[] data = vcLine(myName, myPort).getBytes("UTF-8");
            long end = System.currentTimeMillis() + durationMs;
            while (System.currentTimeMillis() < end) {
                try {
                    DatagramPacket p = new DatagramPacket(data, data.length, InetAddress.getByName(Dl.setting("bradator.lan", "255.255.255.255")), PORT);
                    ds.send(p);
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt stops announcing early. Catching the exception clears the
                    // thread's interrupt flag.
                    break;
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** All non-loopback, non-link-local IPv6 addresses of up interfaces, scope-id stripped, sorted, deduped. */
    static List<String> ipv6() {
        List<String> out = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                if (ni == null || !ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                        String s = a.getHostAddress();
                        int z = s.indexOf('%');
                        if (z > 0) s = s.substring(0, z);
                        if (!out.contains(s)) out.add(s);
                    }
                }
            }
        } catch (Exception ignore) {
        }
        Collections.sort(out);
        return out;
    }

    /** All non-loopback, up IPv4 addresses. */
    static List<String> ipv4() {
        List<String> out = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                if (ni == null || !ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet6Address) continue;
                    String h = a.getHostAddress();
                    if (h != null && !out.contains(h)) out.add(h);
                }
            }
        } catch (Exception ignore) {
        }
        return out;
    }
}
