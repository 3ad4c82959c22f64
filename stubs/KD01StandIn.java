/*
 * STAND-IN for a KD01 console, for machines that have none. It is not part of the library: it
 * sits on one end of a socat pseudo-terminal pair, sends a KEEP_ALIVE line every 200 ms (or every
 * given number of milliseconds; KD01PTTSource's "Auto" takes a port as a console only if one comes
 * within the last 300 ms of its 500 ms wait), prints a "KD01 on" line once it is sending, sends a
 * BUTTON/STATE line for each state read from its standard input (PRESSED, RELEASED; a line starting
 * with "<" goes out as it is) and prints the LED lines it receives. Lines are XStream's XML for a
 * Map<String,String>, on one line, ended with CRLF.
 *
 *   java stubs/KD01StandIn.java <device> [keep-alive ms]
 */

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class KD01StandIn {

    static OutputStream out;

    static String map(String... keysAndValues) {
        StringBuilder xml = new StringBuilder("<map>");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            xml.append("<entry><string>").append(keysAndValues[i]).append("</string><string>")
                    .append(keysAndValues[i + 1]).append("</string></entry>");
        }
        return xml.append("</map>").toString();
    }

    static synchronized void send(String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        long keepAliveMs = args.length > 1 ? Long.parseLong(args[1]) : 200;
        out = new FileOutputStream(args[0]);

        Thread leds = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println(line.trim());
                }
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
            }
        });
        leds.setDaemon(true);
        leds.start();

        Thread keepAlive = new Thread(() -> {
            try {
                send(map("KEEP_ALIVE", "1"));
                System.out.println("KD01 on " + args[0] + ", keep-alive every " + keepAliveMs + " ms");
                while (true) {
                    Thread.sleep(keepAliveMs);
                    send(map("KEEP_ALIVE", "1"));
                }
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
            }
        });
        keepAlive.setDaemon(true);
        keepAlive.start();

        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            line = line.trim();
            send(line.startsWith("<") ? line : map("BUTTON", "PTT", "STATE", line));
        }
    }
}
