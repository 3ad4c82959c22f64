/*
 * Chooses and builds a push-to-talk source by name, and lists every name on offer. getPTTSource
 * tries the kinds in a fixed order: Imtradex, KD01M, KD01, then the space button. It returns the
 * first kind whose list contains the name, or for "Auto" the first kind with a non-empty list.
 * Exceptions from listing or building a kind are logged and the next kind is tried; if none
 * matches, NotRightPortException is thrown. getAvailablePTTSources joins every kind's names behind
 * "Auto" using concatAll.
 */
package cnt.forcom.micpttdevice.impl;

import cnt.forcom.micpttdevice.PTTSource;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PTTSourceFactory {
private static final Logger logger = Logger.getLogger("Main");
    public static PTTSource getPTTSource(String name) throws Exception {

        String[] list;
        
        try {
            list = ImtradexPTTSource.getAvailablePTTSources();
            for (String l : list) {
                // "Auto" is matched case-sensitively here. The space button list always holds one
                // name, so "Auto" reaches that kind when the earlier kinds have empty lists or
                // fail.
                if (l.contentEquals(name) || name.contentEquals("Auto")) {
                    return new ImtradexPTTSource();
                }
            }
        } catch (Exception ex) { 
            logger.log(Level.WARNING, "Init PTTSource problem ex: {0}", ex);
        }
        
        try {
            list = KD01MPTTSource.getAvailablePTTSources();
            for (String l : list) {
                if (l.contentEquals(name) || name.contentEquals("Auto")) {
                    return new KD01MPTTSource();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Init PTTSource problem ex: {0}", ex); 
        }

        try {
            list = KD01PTTSource.getAvailablePTTSources();
            for (String l : list) {
                if (l.contentEquals(name) || name.contentEquals("Auto")) {
                    // Only KD01 receives the name. Its constructor runs its own port search and
                    // logs connection failures, so it can return a source with no open port.
                    return new KD01PTTSource(name);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Init PTTSource problem ex: {0}",  ex);  
        }
        
        try {
            list = SpaceButtonPTTSource.getAvailablePTTSources();
            for (String l : list) {
                if (l.contentEquals(name) || name.contentEquals("Auto")) {
                    return new SpaceButtonPTTSource();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Init PTTSource problem ex: {0}",  ex);  
        }        
            
        throw new NotRightPortException("Not right port: " + name);
    }
    
    /**
     * Copies first into an array of the total length, then appends each further array at a running
     * offset. Example: ["Auto"] and ["A","B"] give length 3, and the second array lands at offset
     * 1.
     */
    private static <T> T[] concatAll(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
    
    public static String[] getAvailablePTTSources() {

        List<String[]> pttSources = new LinkedList<>();
        String[] ret = new String[]{"Auto"};

        try {
            String[] sb = SpaceButtonPTTSource.getAvailablePTTSources();
            pttSources.add(sb);
        } catch (Exception ex) {
            // The doubled apostrophe is MessageFormat quoting and is logged as a single one.
            logger.log(Level.SEVERE, "Can''t init SpaceButtonPTTSource with ex: {0}", ex);
        }
        
        try {
            String[] imtradex = ImtradexPTTSource.getAvailablePTTSources();
            pttSources.add(imtradex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Can''t init ImtradexPTTSource with ex: {0}", ex);
        }

        try {
            String[] KD01M = KD01MPTTSource.getAvailablePTTSources();
            pttSources.add(KD01M);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Can''t init KD01MPTTSource with ex: {0}", ex);
        }

        try {
            String[] KD01 = KD01PTTSource.getAvailablePTTSources();
            pttSources.add(KD01);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Can''t init KD01PTTSource with ex: {0}", ex);
        }

        // The result order is "Auto", space button, Imtradex, KD01M, KD01; a kind whose listing
        // threw contributes nothing.
        for (String[] item : pttSources) {
            ret = concatAll(ret, item);
        }
        return ret;
    }    
}
