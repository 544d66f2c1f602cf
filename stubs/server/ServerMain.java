// Stand-in for the game's server.jar (a game server, not rebuilt). It prints the start-up lines
// that Server waits for, and on `stop` writes world/saved.txt to show that it saved, then exits.
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class ServerMain {
    public static void main(String[] args) throws Exception {
        long t0 = System.currentTimeMillis();
        System.out.println("[Server thread/INFO]: Starting minecraft server (stand-in) " + String.join(" ", args));
        System.out.println("[Server thread/INFO]: Done (" + (System.currentTimeMillis() - t0) / 1000.0
                + "s)! For help, type \"help\"");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().equals("stop")) {
                System.out.println("[Server thread/INFO]: Unknown command: " + line);
                continue;
            }
            System.out.println("[Server thread/INFO]: Stopping server");
            new File("world").mkdirs();
            try (FileWriter w = new FileWriter(new File("world", "saved.txt"))) {
                w.write("saved " + System.currentTimeMillis() + "\n");
            }
            System.out.println("[Server thread/INFO]: Saved the world");
            return;
        }
    }
}
