package support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A socat pseudo-terminal pair: a stand-in opens one end (dev), the code under test the other
 * (port).
 */
public class PseudoTerminal {

    public final Path dev;
    public final Path port;
    private final Process socat;

    public PseudoTerminal() throws Exception {
        Path dir = Files.createTempDirectory("pty");
        dev = dir.resolve("dev");
        // gnu.io locks a port by its file name, so each has its own.
        port = dir.resolve(dir.getFileName().toString());
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dev, "pty,raw,echo=0,link=" + port)
                .inheritIO().start();
        while (!Files.exists(dev) || !Files.exists(port)) {
            Thread.sleep(50);
        }
    }

    /** Runs a stand-in from stubs/ on the dev end, with its other arguments. */
    public ProcessBuilder standIn(String stub, String... args) {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/" + stub, dev.toString());
        pb.command().addAll(java.util.List.of(args));
        return pb;
    }

    public void close() {
        socat.destroy();
    }

    /** Lists the given ports for gnu.io, before its first use. */
    public static void serialPorts(PseudoTerminal... terminals) {
        StringBuilder ports = new StringBuilder();
        for (PseudoTerminal t : terminals) {
            ports.append(ports.length() == 0 ? "" : ":").append(t.port);
        }
        System.setProperty("gnu.io.rxtx.SerialPorts", ports.toString());
    }

    public static Process start(ProcessBuilder pb) throws IOException {
        return pb.redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }
}
