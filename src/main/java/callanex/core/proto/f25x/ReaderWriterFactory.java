/*
 * Creates parameter readers and writers by name through reflection on classes in this package,
 * with no fixed table of names.
 */
package callanex.core.proto.f25x;

import java.util.logging.Level;
import java.util.logging.Logger;

import callanex.core.ParametersReader;
import callanex.core.ParametersWriter;

public class ReaderWriterFactory {

    private static final Logger logger = Logger
            .getLogger("Main");

    /**
     * Loads the package prefix plus the name plus ParametersReader, so "Foo" loads
     * callanex.core.proto.f25x.FooParametersReader through its no-argument constructor. Any
     * Throwable, a missing class or a failed cast among them, is logged by its class and gives
     * null.
     */
    public ParametersReader getParametersReader(String reader) {
        try {
            Class c = Class.forName("callanex.core.proto.f25x."
                    + reader + "ParametersReader");
            return (ParametersReader) c.newInstance();
        } catch (Throwable e) {
            logger.log(Level.WARNING,
                    "Can''t find reader: {0} error message: {1}", new Object[]{
                reader, e.getClass()});
        }
        return null;
    }

    public ParametersWriter getParametersWriter(String writer) {
        try {
            Class c = Class.forName("callanex.core.proto.f25x."
                    + writer + "ParametersWriter");
            return (ParametersWriter) c.newInstance();
        } catch (Throwable e) {
            logger.log(Level.WARNING,
                    "Can''t find writer: {0} error message: {1}", new Object[]{
                writer, e.getClass()});
        }
        return null;
    }
}
