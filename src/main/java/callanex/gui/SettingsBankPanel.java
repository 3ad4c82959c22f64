/*
 * Builds a channel bank like ChannelBankPanel, but looks each parameter class up as
 * callanex.core.parameters.<name> with no suffix and does not register the objects in
 * ParametersHashSet. Every channel gets its own fresh parameter objects. A header row lists the
 * distinct names above a scroll pane with one ChannelBankLine per channel.
 */
package callanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

import callanex.core.StationParameter;

public class SettingsBankPanel extends JPanel {

    protected static final Logger logger = Logger.getLogger("Main");

    /**
     * Parameter arrays keyed by channel index, used when each line is built.
     */
    private final Map<Integer, Object[]> table;

    private final List<String> colNames;

    /**
     * Number of parameters that loaded for the most recently built channel, overwritten for each
     * channel.
     */
    private int cols = 0;

    /**
     * Set to channelsNum before the components are built.
     */
    private int rows = 0;

    private void initChannel(int ch, Set<String> supportedParameters) {

        List<StationParameter> v = new LinkedList<>();

        for (String item : supportedParameters) {
            try {
                @SuppressWarnings({"rawtypes"})
                Class c = Class.forName("callanex.core.parameters." + item);
                StationParameter p = (StationParameter) c.newInstance();
                if (!colNames.contains(p.getName())) {
                    colNames.add(p.getName());
                }
                v.add(p);
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Can''t find parameter: {0} error message: {1}", new Object[]{item, e.getClass()});
            }
        }
        cols = v.size();

        table.put(ch, v.toArray());

    }

    public SettingsBankPanel(int channelsNum, Set<String> supportedParameters) {

        table = new HashMap<>();
        colNames = new LinkedList<>();

        for (int i = 0; i < channelsNum; i++) {
            initChannel(i, supportedParameters);
        }

        // Build GUI
        rows = channelsNum;
        // Must come before the loop below, which adds lines to the chTableJPanel created here.
        initComponents();

        // Make channels 
        for (int i = 0; i < channelsNum; i++) {
            Object line[] = table.get(i);
            ChannelBankLine panel = new ChannelBankLine(line);
            chTableJPanel.add(panel);
        }

        // Titles go into the one-row header grid and line up with the fields when each channel
        // loaded the same parameters.
        for (String c : colNames) {

            JPanel cell = new JPanel();
            cell.setLayout(new GridLayout());
            JLabel l = new JLabel("  " + c);
            cell.add(l);
            titleJPanel.add(cell);

        }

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

        titleJPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        chTableJPanel = new JPanel();

        setBorder(new LineBorder(new Color(204, 204, 204), 1, true));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        titleJPanel.setMaximumSize(new java.awt.Dimension(32767, 30));
        titleJPanel.setMinimumSize(new java.awt.Dimension(0, 30));
        titleJPanel.setPreferredSize(new java.awt.Dimension(100, 30));
        titleJPanel.setLayout(new GridLayout(1, 0));
        add(titleJPanel);

        jScrollPane1.setBackground(this.getBackground());
        jScrollPane1.setBorder(null);
        // Moving focus onto the scroll pane does not run the fields' input verifiers.
        jScrollPane1.setVerifyInputWhenFocusTarget(false);
        jScrollPane1.setWheelScrollingEnabled(false);

        chTableJPanel.setFocusable(false);
        chTableJPanel.setRequestFocusEnabled(false);
        chTableJPanel.setLayout(new BoxLayout(chTableJPanel, BoxLayout.PAGE_AXIS));
        jScrollPane1.setViewportView(chTableJPanel);

        add(jScrollPane1);
    }

    private JPanel chTableJPanel;
    private JScrollPane jScrollPane1;
    private JPanel titleJPanel;

}
