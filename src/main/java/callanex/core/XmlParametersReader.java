package callanex.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Opens a file written by XmlParametersWriter: each stored value is set into the parameter of
 * the same class and ID.
 */
public class XmlParametersReader implements ParametersReader {

    private static final Logger logger = Logger.getLogger("Main");

    @Override
    public void reader(String path, Set<StationParameter> parameters) throws IOException {
        NodeList items;
        try {
            items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                    .getElementsByTagName("parameter");
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        Map<String, StationParameter> map = new HashMap<>();
        for (StationParameter p : parameters) {
            map.put(p.getClass().getName() + ":" + p.getID(), p);
        }

        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            StationParameter p = map.get(item.getAttribute("class") + ":" + item.getAttribute("id"));
            if (p != null) {
                try {
                    // All values come from the file, so none is passed on to attached parameters.
                    p.setValue(item.getAttribute("value"), true);
                } catch (IllegalArgumentException ex) {
                    logger.log(Level.WARNING, ex.getMessage());
                }
            }
        }
    }

    @Override
    public void setProgressListener(ProgressController progressController) {
    }
}
