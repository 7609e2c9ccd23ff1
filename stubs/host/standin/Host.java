package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This machine in the role of the device's surroundings, for the start command and the tests:
 * it brings up the stand-in API server (stubs/server) and gives the app the /system/bin/ping it
 * runs.
 */
public class Host {
    /** Starts the stand-in server on port 443 over the data folder, unless one is listening. */
    public static synchronized void startServer(Path dataFolder) throws Exception {
        if (listening())
            return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process server = new ProcessBuilder(java, "stubs/server/ApiServer.java", dataFolder.toString(), "target/stub-server.p12")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/api-server.log")))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!server.isAlive())
                throw new IOException("The stand-in API server stopped; see target/api-server.log");
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Links /system/bin/ping, the path LocationFragment runs, to this machine's ping. */
    public static void linkPing() throws IOException {
        Path ping = Paths.get("/system/bin/ping");
        if (Files.exists(ping))
            return;
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            Path candidate = Paths.get(dir, "ping");
            if (Files.isExecutable(candidate)) {
                Files.createDirectories(ping.getParent());
                Files.createSymbolicLink(ping, candidate);
                return;
            }
        }
    }
}
