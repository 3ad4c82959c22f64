/*
 * Scans one directory for recorded audio files and turns each whose name fits
 * addr__dir__dd_MM_yyyy_H_mm_ss__rest into a RecordItem holding the parsed Date, the file, a
 * display time and the two leading name fields. The constructor checks that the path exists and is
 * a directory. getRecords lists it, deletes empty files, keeps names containing .gsm or .ulaw and
 * passes them to doParsing. Names that don't fit are skipped without notice.
 */
package cnt.forcom.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DirectoryParser {
    
    private static final SimpleDateFormat sdFname = new SimpleDateFormat("dd_MM_yyyy_H_mm_ss");
    private final File file;
    
    public DirectoryParser(String path) throws java.io.FileNotFoundException{
        file = new File(path);
        if (!file.exists())
            throw new java.io.FileNotFoundException("Directory not found " + path);
        
        if (!file.isDirectory())
            throw new java.io.FileNotFoundException("Directory not found " + path);
    }
    
    private List<RecordItem> doParsing(Collection<File> gsmFilesList) {
        List<RecordItem> ret = new ArrayList<>();
        
        for (File f : gsmFilesList) {
            try {
                // The name must split into exactly four fields at double underscores; e.g.
                // 101__in__05_03_2014_9_07_30__x.gsm gives addr 101, dir in and the display time
                // 05.03.2014 9:07:30.
                String[] nameElements = f.getName().split("\\__");
                if (nameElements.length == 4) {
                    String addr = nameElements[0];
                    String dir = nameElements[1];
                    String[] timeElements = nameElements[2].split("\\_");
                    
                    if (timeElements.length == 6) {
                        String time = "";
                        time += timeElements[0] + ".";
                        time += timeElements[1] + ".";
                        time += timeElements[2] + " ";
                        time += timeElements[3] + ":";
                        time += timeElements[4] + ":";
                        time += timeElements[5];
                        
                        // A parse failure throws into the catch below, which drops only that file.
                        Date d = sdFname.parse(nameElements[2]);
                        
                        RecordItem recordItem = new RecordItem(d, f, time, addr, dir);
                        ret.add(recordItem);
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return ret;
    }
    
    public List<RecordItem> getRecords() {
        List<RecordItem> ret = null;
        
        // listFiles returns null when the directory can't be read, and getRecords then returns
        // null rather than an empty list.
        File[] files = file.listFiles();
        if (files != null) {
            Collection<File> gsmFilesList = new ArrayList<>();
            for (File f : files) {
                if (f.isFile()) {
                    // Zero-length files are deleted from disk as a side effect of listing.
                    if (f.length() == 0)
                        f.delete();
                    else if (f.getName().contains(".gsm") || f.getName().contains(".ulaw"))
                        gsmFilesList.add(f);
                }
            }
            ret = doParsing(gsmFilesList);
        }
        
        return ret;
    }
}
