/*
 * Stores the values of the given parameters at path and reports progress to a controller.
 */
package callanex.core;

import java.io.IOException;
import java.util.Set;

public interface ParametersWriter {

    void write(String path, Set<StationParameter> parameters) throws IOException;

    void setProgressListener(ProgressController progressController);
}
