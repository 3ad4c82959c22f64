/*
 * Copies a file packed inside a jar to a path on disk and schedules that copy for deletion when
 * the JVM exits. extract builds a jar: URL, either to the jar holding this class or, through
 * getJarURL, to a named jar under BASE_PATH. It then reads exactly the advertised content length
 * into memory and writes it out. Both public methods first create the forcom-sf/libs folders under
 * the user's home through init. Failures are printed to standard error and returned as null.
 */
package cnt.forcom.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

public class LibraryExtractor {

    /**
     * init creates this directory; extract itself writes wherever outFilePath points.
     */
    public static final String LIBRARY_PATH = System.getProperty("user.home") + File.separator + "forcom-sf" + File.separator + "libs";
    private static boolean isInited = false;

    private static void init() {
        File d = new File(System.getProperty("user.home") + File.separator
                + "forcom-sf");
        if (!d.exists()) {
            // mkdir creates one level only, so forcom-sf has to exist before libs is made; neither
            // result is checked.
            d.mkdir();
        }

        d = new File(LIBRARY_PATH);
        if (!d.exists()) {
            d.mkdir();
        }

        isInited = true;
    }
    
    /**
     * The working directory at class load, as an absolute path; getJarURL resolves named jars
     * against it.
     */
    public static String BASE_PATH = new File("").getAbsolutePath();
    
    private static String getJarPath() {
        try {
            // The code source location comes back as a URL path with characters such as spaces
            // percent-encoded; decoding turns %20 back into a space.
            String path = LibraryExtractor.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static URL getJarURL(String jar_archive, String file_name) {
        if (!isInited) {
            init();
        }
        if (jar_archive == null || file_name == null) {
            return null;
        }
        URL url;
        // e.g. BASE_PATH /opt/app, jar_archive lib.jar and file_name a/b.so give
        // jar:file:/opt/app/lib.jar!/a/b.so.
        String urlStr = "jar:file:" + BASE_PATH + "/" + jar_archive + "!/" + file_name;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            System.err.println("ERROR: malformed url " + urlStr);
            return null;
        }

        return url;
    }

    public static File extract(String jarArchive, String inFileName, String outFilePath) {
        if (!isInited) {
            init();
        }

        URL url = null;
        if (jarArchive == null) {
            String path = getJarPath();
            String urlStr = "jar:file:" + path + "!/" + inFileName;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                System.err.println("ERROR: malformed url " + urlStr);
                return null;
            }

        } else {
            url = getJarURL(jarArchive, inFileName);
        }

        File ret = null;
        if (url != null) {
            try {
                File libFile = new File(outFilePath);
                // An existing output is deleted first, and the thread pauses 300 ms before the
                // file is written again; the delete result is not checked.
                if (libFile.exists()) {
                    libFile.delete();
                    
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                }

                URLConnection uc = url.openConnection();
                String contentType = uc.getContentType();
                int contentLength = uc.getContentLength();
                // The buffer below is sized from the content length, so a text content type or an
                // unknown length of -1 aborts with an IOException.
                if (contentType.startsWith("text/") || contentLength == -1) {
                    throw new IOException("This is not a binary file.");
                }
                InputStream raw = uc.getInputStream();
                InputStream in = new BufferedInputStream(raw);
                byte[] data = new byte[contentLength];
                int bytesRead = 0;
                int offset = 0;
                try {
                    // read may return fewer bytes than asked, so the loop keeps filling from
                    // offset until the full length arrives or the stream ends early.
                    while (offset < contentLength) {
                        bytesRead = in.read(data, offset, data.length - offset);
                        if (bytesRead == -1) {
                            break;
                        }

                        offset += bytesRead;
                    }
                } finally {
                    in.close();
                }

                // A short read, e.g. 800 of 1000 bytes, throws before anything is written to
                // outFilePath.
                if (offset != contentLength) {
                    throw new IOException("Only read " + offset + " bytes; "
                            + "Expected " + contentLength + " bytes");
                }

                FileOutputStream out = new FileOutputStream(outFilePath);
                try {
                    out.write(data);
                    out.flush();
                } finally {
                    out.close();
                }

                ret = new File(outFilePath);

                ret.deleteOnExit();

                return ret;
            } catch (IOException e) {
                // Any IOException, including the two thrown above, ends here and extract returns
                // null.
                System.err.println("ERROR: can't read the file " + url.toString());
            }
        }

        return ret;
    }
}
