// Stand-in for the download hosts (the mirror, the official hosts, the Paper API and the runtime
// host, whose only work is serving files): a small HTTP file server on 127.0.0.1 that serves a
// folder laid out as the URL paths the code asks for. A Range request gets 206 and the rest of the
// file; what the folder lacks gets 404.
// Run: java -cp target/test-classes stubs.FileHost PORT FOLDER
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class FileHost {
    private final HttpServer server;
    private final File root;

    private FileHost(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    public static FileHost start(int port, File root) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        FileHost h = new FileHost(s, root);
        s.createContext("/", h::serve);
        s.start();
        return h;
    }

    /** The base URL, such as http://127.0.0.1:8080, for bradator.base and the other settings. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            File f = new File(root, ex.getRequestURI().getPath());
            String base = root.getCanonicalPath() + File.separator;
            if (!f.isFile() || !f.getCanonicalPath().startsWith(base)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long len = f.length(), from = 0;
            String range = ex.getRequestHeaders().getFirst("Range");
            boolean ranged = range != null && range.startsWith("bytes=");
            if (ranged) {
                String first = range.substring(6, range.indexOf('-'));
                from = first.isEmpty() ? 0 : Long.parseLong(first);
                if (from >= len) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
            }
            ex.sendResponseHeaders(ranged ? 206 : 200, len - from == 0 ? -1 : len - from);
            try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        } finally {
            ex.close();
        }
    }

    public static void main(String[] args) throws IOException {
        FileHost h = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("serving " + new File(args[1]).getAbsolutePath() + " at " + h.url());
    }
}
