package callanex.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What one radio type holds: the parameter names of its panels, its bank count and the name of
 * its reader and writer. Read from the data file named after the type, for example F25H.properties;
 * a list is comma separated and keeps its order.
 */
public class StationConfiguration {

    private static final Logger logger = Logger.getLogger("Main");

    private final Properties properties = new Properties();

    /**
     * The mobile F24K configuration: 6 banks and the VHFMobileRadioF140T174 reader and writer.
     */
    public StationConfiguration() {
        this("F24K");
    }

    public StationConfiguration(String radioType) {
        try (InputStream in = StationConfiguration.class.getResourceAsStream(radioType + ".properties")) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } else {
                logger.log(Level.WARNING, "Unknown radio type: {0}", radioType);
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    /**
     * Gives an empty set for an unknown key.
     */
    public Set<String> getParameters(String key) {
        Set<String> ret = new LinkedHashSet<>();
        String value = properties.getProperty(key);
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.isBlank()) {
                    ret.add(item.trim());
                }
            }
        }
        return ret;
    }
}
