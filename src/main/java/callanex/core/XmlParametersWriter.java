/*
 * Writes one UTF-8 XML file with a radio root element and one empty parameter element per
 * parameter, in the set's iteration order. The class name and ID identify each parameter, and
 * toString() supplies the value that XmlParametersReader matches on when it opens the file.
 */
package callanex.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Saves every parameter of the set as &lt;parameter class="..." id="..." value="..."/&gt;.
 */
public class XmlParametersWriter implements ParametersWriter {

    @Override
    public void write(String path, Set<StationParameter> parameters) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("radio");
            for (StationParameter p : parameters) {
                // The newline and indent only make the file readable; the reader looks elements up
                // by tag name, so this whitespace does not affect it.
                xml.writeCharacters("\n  ");
                xml.writeEmptyElement("parameter");
                xml.writeAttribute("class", p.getClass().getName());
                xml.writeAttribute("id", p.getID());
                xml.writeAttribute("value", p.toString());
            }
            xml.writeCharacters("\n");
            xml.writeEndElement();
            xml.writeEndDocument();
            // Closing the XML writer flushes it, and try-with-resources then closes the file. A
            // stream error is rethrown as an IOException so that callers handle only one exception
            // type.
            xml.close();
        } catch (XMLStreamException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void setProgressListener(ProgressController progressController) {
    }
}
