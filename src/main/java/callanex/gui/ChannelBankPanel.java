/*
 * Builds a channel bank. For each channel index it creates a fresh parameter object for every
 * supported name by reflection, registers each one in the shared ParametersHashSet and records its
 * display name as a column. It then lays out a header row of those names above a scroll pane that
 * holds one ChannelBankLine per channel, in index order.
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

import callanex.core.ParametersHashSet;
import callanex.core.StationParameter;

public class ChannelBankPanel extends JPanel {

    protected static final Logger logger = Logger.getLogger("Main");

    /**
     * Parameter arrays keyed by channel index, from 0 to channelsNum - 1; each array feeds one
     * ChannelBankLine.
     */
    private final Map<Integer, Object[]> table = new HashMap<>();

    /**
     * Distinct column titles in the order they are first seen, so a name repeated by several
     * channels appears once.
     */
    private final List<String> colNames = new LinkedList<>();

    private void initChannel(int ch, Set<String> supportedParameters) {

        List<StationParameter> v = new LinkedList<>();
        ParametersHashSet parametersHashSet = ParametersHashSet.getInstance();

        for (String item : supportedParameters) {
            try {
                @SuppressWarnings({"rawtypes"})
                Class c = Class.forName("callanex.core.parameters." + item + "StationParameter");
                StationParameter p = (StationParameter) c.newInstance();
                parametersHashSet.add(p);
                if (!colNames.contains(p.getName())) {
                    colNames.add(p.getName());
                }
                v.add(p);
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Can''t find parameter: {0} error message: {1}", new Object[]{item, e.getClass()});
            }
        }

        table.put(ch, v.toArray());

    }

    public ChannelBankPanel(int channelsNum, Set<String> supportedParameters) {

        for (int i = 0; i < channelsNum; i++) {
            initChannel(i, supportedParameters);
        }

        // Must run before the lines are built, because it creates chTableJPanel and titleJPanel.
        initComponents();

        // Make channels 
        for (int i = 0; i < channelsNum; i++) {
            Object line[] = table.get(i);
            ChannelBankLine panel = new ChannelBankLine(line);
            chTableJPanel.add(panel);
        }

        // The header cells sit in a one-row grid just like each line, so titles line up above
        // their fields when every channel loaded the same parameters.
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
        // Moving focus onto the scroll pane does not trigger the fields' input verifiers.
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
