package callanex.core;

import java.util.LinkedHashSet;

/**
 * The one set of all parameters the panels show; open, save, read and write use it.
 */
public class ParametersHashSet extends LinkedHashSet<StationParameter> {

    private static final ParametersHashSet instance = new ParametersHashSet();

    private ParametersHashSet() {
    }

    public static ParametersHashSet getInstance() {
        return instance;
    }
}
