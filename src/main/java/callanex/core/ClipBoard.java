package callanex.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies the values of the selected parameters (a general setting or a whole channel row) and
 * pastes them into the parameters of the same class in the current selection.
 */
public class ClipBoard {

    private static final Logger logger = Logger.getLogger("Main");
    private static final ClipBoard instance = new ClipBoard();

    private Set<StationParameter> selected = Collections.emptySet();
    private final Map<Class<?>, String> copied = new HashMap<>();

    public static ClipBoard getInstance() {
        return instance;
    }

    public void parameterSelected(StationParameter p) {
        selected = Collections.singleton(p);
    }

    public void parameterSelected(Set<StationParameter> parameters) {
        selected = parameters;
    }

    public void doCopy() {
        copied.clear();
        for (StationParameter p : selected) {
            copied.put(p.getClass(), p.toString());
        }
    }

    /**
     * Every value is pasted, so none is passed on to the attached parameters.
     */
    public void doPaste() {
        for (StationParameter p : selected) {
            String value = copied.get(p.getClass());
            if (value != null) {
                try {
                    p.setValue(value, true);
                } catch (IllegalArgumentException ex) {
                    logger.log(Level.WARNING, ex.getMessage());
                }
            }
        }
    }
}
