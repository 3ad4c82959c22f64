package example;

import java.io.File;

import cnt.forcom.micpttdevice.PTTSource;
import cnt.forcom.micpttdevice.impl.PTTSourceFactory;
import cnt.forcom.networking.http.GetAudioHttpHandler;
import cnt.forcom.networking.http.HttpServer;
import cnt.forcom.networking.http.RequestHttpHandler;

/**
 * One short example of the library, as another program uses it: serves a folder over HTTP with
 * Basic auth (its "m" subfolder to phones), serves that folder's .gsm and .ulaw recordings as WAV
 * at /record?fname=..., and prints the events of the PTT source named.
 *
 *   java example.LibraryExample port folder user password [PTT source, default Auto]
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        final String folder = args[1];
        final String usernamePassword = args[2] + ":" + args[3];
        String pttName = args.length > 4 ? args[4] : "Auto";

        HttpServer server = new HttpServer(port);
        server.createContext("/", new RequestHttpHandler(folder) {
            @Override
            protected boolean isValidFilename(String fileName, File file) {
                return !fileName.contains("..") && file.isFile();
            }

            @Override
            protected String getUsernamePassword() {
                return usernamePassword;
            }
        });
        server.createContext("/record", new GetAudioHttpHandler(folder + File.separator) {
            @Override
            protected String getUsernamePassword() {
                return usernamePassword;
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + port + "/ serves " + folder);

        PTTSource source = PTTSourceFactory.getPTTSource(pttName);
        System.out.println("PTT: " + source.getClass().getSimpleName());
        source.addPTTSourceListener(new PTTSource.PTTSourceListener() {
            @Override
            public void pressed() {
                System.out.println("PTT нажата");
            }

            @Override
            public void released() {
                System.out.println("PTT отпущена");
            }
        });
    }
}
