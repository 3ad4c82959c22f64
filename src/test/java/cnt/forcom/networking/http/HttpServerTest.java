/*
 * Starts one HttpServer on a free loopback port with two basic-auth contexts. One serves a temp
 * site folder behind a filename check, and the other serves GSM and u-law recordings from a temp
 * folder. Requests go through get, which adds Authorization and User-Agent only when they are
 * given. The tests check refusals, content types, the mobile page picked by User-Agent and 404s,
 * and that each recording comes back as WAV with one stereo frame per encoded sample.
 */
package cnt.forcom.networking.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cnt.forcom.mmedia.encoders.GSMEncoder_impl;
import cnt.forcom.mmedia.encoders.ULAWEncoder_impl;
import support.SoundCard;

/**
 * The file server and the recordings server, as a program would subclass them, on loopback.
 */
class HttpServerTest {

    @TempDir
    static Path site;
    @TempDir
    static Path records;
    static HttpServer server;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks the system for a free port; the socket is closed so the server can bind that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.writeString(site.resolve("index.html"), "<p>desk</p>");
        // Four bytes, checked later as the Content-Length.
        Files.write(site.resolve("logo.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Files.createDirectories(site.resolve("m"));
        // The page served to phone User-Agents.
        Files.writeString(site.resolve("m").resolve("index.html"), "<p>mobile</p>");

        // 50 × 160 = 8000 samples, 16000 bytes.
        byte[] pcm = SoundCard.tone(440, 8000, 50 * 160);
        Files.write(records.resolve("101__in__01_02_2026_9_05_07__a.gsm"), new GSMEncoder_impl().encode(pcm, 0, pcm.length));
        // 800 bytes: the last of the converter's 33-byte reads is short.
        Files.write(records.resolve("102__out__03_02_2026_14_00_00__b.ulaw"), new ULAWEncoder_impl().encode(pcm, 0, 2 * 800));

        server = new HttpServer(port);
        server.createContext("/", new RequestHttpHandler(site.toString()) {
            @Override
            protected boolean isValidFilename(String fileName, File file) {
                // Rejects names containing ".." and anything that is not a regular file, which the
                // /../secret.txt request depends on.
                return !fileName.contains("..") && file.isFile();
            }

            @Override
            protected String getUsernamePassword() {
                return "operator:secret";
            }
        });
        server.createContext("/record", new GetAudioHttpHandler(records + File.separator) {
            @Override
            protected String getUsernamePassword() {
                return "operator:secret";
            }
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static HttpURLConnection get(String path, String userPassword, String userAgent) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (userPassword != null) {
            // Basic scheme: the UTF-8 "user:password" encoded in base64.
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8)));
        }
        if (userAgent != null) {
            c.setRequestProperty("User-Agent", userAgent);
        }
        return c;
    }

    static String body(HttpURLConnection c) throws Exception {
        // getInputStream throws for error codes, so body suits only successful responses.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void servesFilesToTheRightUserAndMobilePagesToPhones() throws Exception {
        assertEquals(401, get("/index.html", null, null).getResponseCode());
        assertEquals(401, get("/index.html", "operator:guess", null).getResponseCode());

        HttpURLConnection page = get("/", "operator:secret", "Mozilla/5.0 (X11; Linux x86_64)");
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html", page.getContentType());
        assertEquals("<p>desk</p>", body(page));

        assertEquals("<p>mobile</p>", body(get("/index.html", "operator:secret", "Mozilla/5.0 (iPhone; CPU iPhone OS)")));
        // An iPad agent carrying "Mobile" still gets the desktop page, so the choice is not made
        // on that word alone.
        assertEquals("<p>desk</p>", body(get("/index.html", "operator:secret", "Mozilla/5.0 (iPad; Mobile)")));

        HttpURLConnection image = get("/logo.png", "operator:secret", null);
        assertEquals("image/png", image.getContentType());
        assertEquals(4, image.getContentLength());

        assertEquals(404, get("/missing.html", "operator:secret", null).getResponseCode());
        // The credentials are valid, so the refusal must come as 404 rather than 401.
        assertEquals(404, get("/../secret.txt", "operator:secret", null).getResponseCode());
    }

    /** Checks the RIFF header and gives the number of stereo 16-bit frames. */
    static int wavFrames(byte[] wav) {
        // The header is 44 bytes: the RIFF size at offset 4 is the file length minus 8, then PCM
        // format at 20, channels at 22, rate at 24 and bits at 34, and the data size at 40 is the
        // file length minus 44.
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(wav.length - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(1, b.getShort(20), "PCM");
        assertEquals(2, b.getShort(22), "channels");
        assertEquals(8000, b.getInt(24));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(wav.length - 44, b.getInt(40));
        // Stereo 16-bit is 4 bytes a frame, so 8000 frames is 32000 data bytes in a 32044-byte
        // file.
        return b.getInt(40) / 4;
    }

    @Test
    void servesRecordingsAsWav() throws Exception {
        HttpURLConnection gsm = get("/record?fname=101__in__01_02_2026_9_05_07__a.gsm", "operator:secret", null);
        assertEquals("audio/x-wav", gsm.getContentType());
        // 8000 samples were encoded and 8000 frames come back, so decoding keeps the length.
        assertEquals(50 * 160, wavFrames(gsm.getInputStream().readAllBytes()));

        HttpURLConnection ulaw = get("/record?fname=102__out__03_02_2026_14_00_00__b.ulaw", "operator:secret", null);
        // 800 u-law bytes are 24 full 33-byte reads (792) plus 8, and they still give 800 frames.
        assertEquals(800, wavFrames(ulaw.getInputStream().readAllBytes()));

        assertEquals(404, get("/record?fname=none.gsm", "operator:secret", null).getResponseCode());
    }
}
