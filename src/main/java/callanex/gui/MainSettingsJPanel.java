/*
 * Builds a vertical list with one labelled row for each supported parameter, created by reflection
 * from callanex.core.parameters.<name>StationParameter. Each object is also kept in table and
 * registered in the shared ParametersHashSet.
 */
package callanex.gui;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import callanex.core.ParametersHashSet;
import callanex.core.StationParameter;

public class MainSettingsJPanel extends JPanel {

    protected static final Logger logger = Logger.getLogger("Main");

    private final Collection<StationParameter> table;

    private void initLines(Set<String> supportedParameters) {

        ParametersHashSet parametersHashSet = ParametersHashSet.getInstance();

        for (String item : supportedParameters) {
            try {
                @SuppressWarnings({"rawtypes"})
                Class c = Class.forName("callanex.core.parameters." + item + "StationParameter");
                StationParameter p = (StationParameter) c.newInstance();
                MainSettingsLinePanel panel = new MainSettingsLinePanel(p);
                // The row, table and registry are updated in turn inside the try. A failure in
                // lookup, creation or row building therefore leaves the parameter out of all three
                // and is only logged.
                add(panel);
                table.add(p);
                parametersHashSet.add(p);
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Can''t find parameter: {0} error message: {1}", new Object[]{item, e.getClass()});
            }
        }

    }

    public MainSettingsJPanel(Set<String> supportedParameters) {
        setName("Общие настройки");
        table = new LinkedList<>();
        // The vertical layout is set before any rows are added, so rows stack top to bottom in the
        // set's iteration order.
        initComponents();
        initLines(supportedParameters);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    }

}
