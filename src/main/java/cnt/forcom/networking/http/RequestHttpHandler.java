/*
 * Base handler that checks HTTP Basic credentials on every request and then serves it. handle
 * decodes the Authorization header, compares it with the "user:password" string a subclass
 * returns, and answers 401 on a missing header or a mismatch. Otherwise it calls
 * handleAuthorizedExchange, which by default maps the request path to a file under fullPath (with
 * an "m" subfolder for mobile clients). It sends the file with a MIME type chosen by extension.
 * Subclasses decide which names are valid and may replace the exchange handling.
 */
package cnt.forcom.networking.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import biz.source_code.base64Coder.Base64Coder;

public abstract class RequestHttpHandler implements HttpHandler {

    protected static final Logger logger = Logger.getLogger("Main");
    /**
     * Base directory for static files; a null path becomes "", so files resolve from the root
     * separator.
     */
    private final String fullPath;

    public RequestHttpHandler(String path) {
        if (path != null)
            fullPath = path;
        else
            fullPath = "";
    }

    protected abstract boolean isValidFilename(String fileName, File file);

    protected abstract String getUsernamePassword();

    /*
     * Parses the query string of the request URI into a sorted map
     * of key-value pairs. Pairs without a name or a value are skipped;
     * if the same name occurs more than once, the last value wins.
     */
    protected static Map<String, String> parseQueryString(URI url) throws UnsupportedEncodingException {
        Map<String, String> qps = new TreeMap<String, String>();

        // "name1=val1&name2=val2 | null"
        String query = url.getQuery();

        if (query == null)
            return qps;

        StringTokenizer pairs = new StringTokenizer(query, "&");

        while (pairs.hasMoreTokens()) {
            try {
                // "name1=val1"
                String pair = pairs.nextToken();
                // Only the first two tokens are read and empty tokens are skipped: "a=b=c" maps a
                // to b, and "=b" yields only the name "b", so that pair is dropped.
                StringTokenizer parts = new StringTokenizer(pair, "=");
                String token = parts.nextToken();
                if (token == null)
                    continue;

                // URLDecoder also turns '+' into a space.
                String name = URLDecoder.decode(token, "ISO-8859-1");
                token = parts.nextToken();
                if (token == null)
                    continue;
                String value = URLDecoder.decode(token, "ISO-8859-1");

                qps.put(name, value);
            } catch (NoSuchElementException e) {
            }
        }

        return qps;
    }

    protected boolean isMobile(HttpExchange t) {
        Headers hdrs = t.getRequestHeaders();
        String ua = hdrs.getFirst("User-agent");

        if (ua == null)
            ua = hdrs.getFirst("User-Agent");

        if (ua == null)
            ua = hdrs.getFirst("user-agent");

        if (ua != null) {
            // iPad is checked first, so an iPad user agent that also contains "Mobile" counts as
            // not mobile.
            if (ua.contains("iPad"))
                return false;
            if (ua.contains("iPhone"))
                return true;
            if (ua.contains("Mobile"))
                return true;
        }

        return false;
    }

    /**
     * Extensions are matched in order; any unknown extension, including ".html", gets text/html,
     * and ".img" is served as a GIF.
     */
    private String getMimeType(String filename) {
        if (filename.endsWith(".gif"))
            return "image/gif";
        if (filename.endsWith(".jpg"))
            return "image/jpeg";
        if (filename.endsWith(".img"))
            return "image/gif";
        if (filename.endsWith(".wav"))
            return "audio/x-wav";
        if (filename.endsWith(".png"))
            return "image/png";
        if (filename.endsWith(".js"))
            return "application/x-javascript";
        if (filename.endsWith(".css"))
            return "text/css";
        if (filename.endsWith(".tar.gz"))
            return "application/x-gzip";
        if (filename.endsWith(".zip"))
            return "application/zip";
        return "text/html";
    }

    protected void sendNotFound(HttpExchange t) throws IOException {
        StringBuilder resp = new StringBuilder();
        resp.append("Not found!");
        // The length equals the byte count because the body is plain ASCII.
        t.sendResponseHeaders(404, resp.length());
        OutputStream os = t.getResponseBody();
        os.write(resp.toString().getBytes());
        os.close();
    }

    protected void sendUnauthorized(HttpExchange t) throws IOException {
        StringBuilder resp = new StringBuilder();
        Headers responseHeaders = t.getResponseHeaders();
        resp.append("Unauthorized.");
        // The Basic challenge makes a browser ask the user for credentials.
        responseHeaders.add("WWW-Authenticate", "Basic realm=\"Secure Area\"");
        t.sendResponseHeaders(401, resp.length());
        OutputStream os = t.getResponseBody();
        os.write(resp.toString().getBytes());
        os.close();
    }

    protected void handleAuthorizedExchange(HttpExchange t) throws IOException {
        // Only the first "/" is removed from the whole request URI, query included: "/css/a.css"
        // becomes "css/a.css", and "/" becomes "", which is served as index.html.
        String fileName = t.getRequestURI().toString().replaceFirst("/", "");
        if (fileName.isEmpty()) fileName = "index.html";
        File file;
        if (isMobile(t))
            file = new File(fullPath + File.separator + "m" + File.separator +
                                    fileName);
        else
            file = new File(fullPath + File.separator + fileName);
        if (!isValidFilename(fileName, file)) {
            sendNotFound(t);
            logger.log(Level.INFO, "File not found: {0}", file.getPath());
            return;
        }
        sendOkFile(t, file);
    }

    protected void sendOkFile(HttpExchange t, File file) throws IOException {
        OutputStream os = t.getResponseBody();
        FileInputStream fis = new FileInputStream(file);
        Headers responseHeaders = t.getResponseHeaders();
        responseHeaders.add("Content-type", getMimeType(file.getName()));
        try {
            // The response length is taken from available() before any bytes are read.
            t.sendResponseHeaders(200, fis.available());
        } catch (IOException e) {
            fis.close();
            throw e;
        }
        byte readArray[] = new byte[1024];
        int cnt;
        try {
            while ((cnt = fis.read(readArray)) > 0) {
                os.write(readArray, 0, cnt);
            }
        } catch (IOException e) {
        }
        fis.close();
        os.close();
    }

    public void handle(HttpExchange t) throws IOException {
        try {
            Headers hdrs = t.getRequestHeaders();
            if (!hdrs.containsKey("Authorization")) {
                sendUnauthorized(t);
                logger.log(Level.INFO, "Unauthorized");
                return;
            }
            String auth = hdrs.getFirst("Authorization");
            // The decoded header must equal the expected string exactly, character for character,
            // in the platform's default charset.
            auth = auth.replace("Basic ", "");
            String usernamePassword = new String(Base64Coder.decode(auth));
            if (!usernamePassword.contentEquals(getUsernamePassword())) {
                sendUnauthorized(t);
                // only the user name part is logged, never the password
                logger.log(Level.WARNING, "Login or password incorrect: {0} from {1}.",
                        new Object[]{usernamePassword.split(":", 2)[0], t.getRemoteAddress().toString()});
                return;
            }
            handleAuthorizedExchange(t);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "HttpHandler error, err = {0}, stack = {1}", new Object[]{ex.getMessage(), ex.getStackTrace()});
            // After logging, the IOException is rethrown and no response is sent from here.
            throw ex;
        } catch (Exception ex) {
            StackTraceElement[] ste = ex.getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement item : ste) {
                sb.append(item.toString());
                sb.append("\r\n");
            }
            logger.log(Level.WARNING, "HttpHandler error, err = {0}, stack:\r\n {1}", new Object[]{ex.getMessage(), sb.toString()});
            sendNotFound(t);
        }
    }
}
