import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

// starts stubs/StandInServer.java on a free local port, with the given packs folder
class StandIn {
    final int port;
    final Process process;

    StandIn(String packs) throws Exception {
        this(packs, freePort());
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the probe socket is closed so the child
        // process can bind it.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    StandIn(String packs, int port) throws Exception {
        this.port = port;
        // The child uses the java binary of the running JDK and starts the .java file directly in
        // source-file mode.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        this.process = new ProcessBuilder(java, "stubs/StandInServer.java", String.valueOf(this.port), packs, "stubs/moregames")
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        // Tries to connect up to 300 times, 50 ms apart (about 15 s); the first connection that
        // succeeds means the server is listening.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", this.port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stand-in server did not start");
    }

    String url(String path) {
        return "http://127.0.0.1:" + this.port + path;
    }

    void stop() {
        this.process.destroy();
    }
}
