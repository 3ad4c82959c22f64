/*
 * Serves a recording over HTTP as a WAV file. The fname query parameter is turned into a file
 * path, checked, converted to a temporary WAV with ToWavConverter, sent, and then deleted. The
 * superclass is given a null path, so its default static-file path is not used here, and the
 * expected credentials come from a subclass.
 */
package cnt.forcom.networking.http;

import cnt.forcom.mmedia.utils.ToWavConverter;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

public abstract class GetAudioHttpHandler extends RequestHttpHandler {

    private String fnamePreffix;

    public GetAudioHttpHandler(String fnamePreffix) {
        super(null);
        this.fnamePreffix = fnamePreffix;
    }

    @Override
    protected boolean isValidFilename(String fileName, File file) {
        // A name containing ".." is refused, as is any file that does not exist.
        if (fileName.contains(".."))
            return false;

        if (!file.exists())
            return false;

        return true;
    }

    /**
     * Returns null when the file is null or the conversion throws; in that case the partly written
     * temporary file is deleted first.
     */
    private File getWavFile(File file) {
        File out = null;
        if (file != null) {
            try {
                out = File.createTempFile("rec_", ".wav");
                Collection<File> l = new LinkedList<File>();
                l.add(file);
                ToWavConverter toWavConverter = new ToWavConverter(l, out);
                toWavConverter.convert();
            } catch (Exception ex) {
                if (out != null) {
                    out.delete();
                    out = null;
                }
            }
        }
        return out;
    }

    @Override
    protected void handleAuthorizedExchange(HttpExchange t) throws IOException {
        URI url = t.getRequestURI();
        Map<String, String> query = parseQueryString(url);
        // A missing fname makes the replace below throw NullPointerException, which handle answers
        // with 404.
        String fname = query.get("fname");
        fname = fname.replace("date:", "");
        if (fnamePreffix != null)
            fname = fnamePreffix + fname;
        // Example without a prefix: "file:calls/x.gsm" becomes "/calls/x.gsm" on a system whose
        // separator is "/".
        fname = fname.replace("file:", File.separator);
        File file = new File(fname);
        if (!isValidFilename(fname, file)) {
            sendNotFound(t);
            logger.log(Level.INFO, "File not found: {0}", file.getPath());
            return;
        }
        File wav = getWavFile(file);
        if (wav != null) {
            try {
                sendOkFile(t, wav);
            } finally {
                // The temporary WAV is deleted even if sending it fails.
                wav.delete();
            }
        } else {
            sendNotFound(t);
            logger.log(Level.INFO, "File not found: {0}", file.getPath());
        }
    }
}
