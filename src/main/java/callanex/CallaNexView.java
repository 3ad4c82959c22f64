/*
 * A Swing Application Framework main window for editing a radio station's configuration. A tree on
 * the left holds channel bank panels and a main settings panel, and selecting a node shows its
 * panel in the center. File load and save and the radio read and write all go through the
 * singleton ParametersHashSet. A one-second timer polls F2xProto for a connected radio, builds the
 * tree once for the reported type, switches the transfer buttons on or off and refreshes the
 * serial port list. Transfers run on a pool thread behind a modal progress dialog, and every Swing
 * change made from another thread goes through SwingUtilities.invokeLater.
 */
package callanex;

import cnt.forcom.micpttdevice.impl.KD01PTTSource;
import cnt.forcom.utils.ThreadPool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import callanex.core.ClipBoard;
import callanex.core.ParametersHashSet;
import callanex.core.ParametersReader;
import callanex.core.ParametersWriter;
import callanex.core.StationConfiguration;
import callanex.core.StationParameter;
import callanex.core.XmlParametersReader;
import callanex.core.XmlParametersWriter;
import callanex.core.proto.f25x.F2xProto;
import callanex.core.proto.f25x.ReaderWriterFactory;
import callanex.gui.ChannelBankPanel;
import callanex.gui.MainSettingsJPanel;

/**
 * Registers itself on the tree's selection model, so valueChanged is the only path by which a
 * panel reaches the center area.
 */
public class CallaNexView extends FrameView implements TreeSelectionListener {

    /**
     * Used only for warnings when configuration values are missing or cannot be parsed.
     */
    private final static Logger logger = Logger.getLogger("Main");
    /**
     * Static, so every view shares one factory. Each transfer looks up its reader or writer here
     * by the name from getReaderWriteName.
     */
    private final static ReaderWriterFactory sRWFactory = new ReaderWriterFactory();
    /**
     * Written by the timer thread on each tick while a radio is connected, and by
     * initRadioConfiguration. It holds the last type string from F2xProto.getInfo with its spaces
     * removed.
     */
    private String radioType = null;
    /**
     * Current configuration, replaced only in initRadioConfiguration. It stays null until the
     * first build, and getReaderWriteName then falls back to its default.
     */
    private StationConfiguration sc = null;

    /**
     * Returns the one "ReaderWriteName" value of the configuration. Any other count gives the
     * default name, and so does any exception, including the one a null sc or null set raises.
     * Example: {"A"} gives "A", while {"A","B"} or an empty set gives the default.
     */
    private String getReaderWriteName(StationConfiguration sc) {
        try {
            Set<String> readerWriteName = sc.getParameters("ReaderWriteName");
            if (readerWriteName.size() != 1) {
                return "VHFMobileRadioF140T174";
            } else {
                // The size was checked as exactly 1, so index 0 is the only element.
                return (String) readerWriteName.toArray()[0];
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            return "VHFMobileRadioF140T174";
        }
    }
    /**
     * True once a tree has been built. The timer calls initRadioConfiguration every second while a
     * radio is connected, so only its first call builds. Only the two New menu handlers reset this
     * flag.
     */
    private boolean isInitted = false;
    /**
     * Volatile because the event thread and the pool worker write it while the timer thread reads
     * it.
     */
    private volatile boolean busy = false;
    /**
     * Refers to the open transfer dialog while a read or write is running, and is null otherwise.
     */
    private JDialog progressDialog = null;
    /**
     * Last port list the timer saw, used only on the timer thread. Null makes the first tick fill
     * the combo box.
     */
    private String[] lastComPorts = null;

    /**
     * Builds a fresh tree: a root labelled with the radio type, a channel-settings node with one
     * ChannelBankPanel per bank, and a MainSettingsJPanel node. In the calls shown it runs on the
     * event thread, from a queued timer task or a menu handler.
     */
    private void initRadioConfiguration(String radioType) {
        if (isInitted) {
            return;
        }

        // A new configuration replaces the one shown and numbers its parameters from 1 again, as
        // the readers, the writers and the files address them.
        for (StationParameter p : ParametersHashSet.getInstance()) {
            // Sets the static int field "_id" on each parameter's class back to 1 through
            // reflection; setInt with a null target reaches only a static field. Classes without
            // that field throw NoSuchFieldException, which is caught below.
            try {
                Field counter = p.getClass().getDeclaredField("_id");
                counter.setAccessible(true);
                counter.setInt(null, 1);
            } catch (NoSuchFieldException | IllegalAccessException ex) {
                // a single general setting, always ID 1
            }
        }
        // Cleared only after the loop, because the loop walks the old set's members.
        ParametersHashSet.getInstance().clear();

        this.radioType = radioType;
        // With a null type the no-argument constructor is used, and the tree root then holds a
        // null label.
        if (radioType == null) {
            sc = new StationConfiguration();
        } else {
            sc = new StationConfiguration(radioType);
        }


        // One parameter set is handed to every bank panel.
        Set<String> channelParameters = sc.getParameters("ChannelBankPanel");

        // Six banks are kept when BanksNum is missing, holds more than one value or is not an
        // integer. Example: {"8"} gives 8 banks, and {"x"} logs a warning and keeps 6.
        int banks = 6;
        Set<String> banksNum = sc.getParameters("BanksNum");
        if (banksNum != null && banksNum.size() == 1) {
            try {
                banks = Integer.parseInt((String) banksNum.toArray()[0]);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Unknown BanksNum, default - 6");
            }
        }

        DefaultMutableTreeNode root = new DefaultMutableTreeNode(radioType);
        DefaultMutableTreeNode channelsItemsRoot = new DefaultMutableTreeNode("Настройки каналов");
        root.add(channelsItemsRoot);

        // Bank names count from 1, so i = 2 is named "Банк 3". Every panel gets 16 and the same
        // channelParameters set.
        for (int i = 0; i < banks; i++) {
            ChannelBankPanel bankPanel = new ChannelBankPanel(16, channelParameters);
            bankPanel.setName("Банк " + (i + 1));

            DefaultMutableTreeNode item = new DefaultMutableTreeNode(bankPanel);
            channelsItemsRoot.add(item);
        }

        // The variable is reused for the main settings parameter set.
        channelParameters = sc.getParameters("MainSettingsJPanel");
        DefaultMutableTreeNode mainSettingsItemsRoot = new DefaultMutableTreeNode(new MainSettingsJPanel(channelParameters));
        root.add(mainSettingsItemsRoot);

        // The new model replaces the whole tree. centerPanel is not cleared here, so it keeps its
        // current child until a node is selected.
        jTree1.setModel(new DefaultTreeModel(root));
        jTree1.setForeground(Color.BLACK);
        // Removing before adding leaves one registration after each rebuild, so valueChanged runs
        // once per selection.
        jTree1.getSelectionModel().removeTreeSelectionListener(this);
        jTree1.getSelectionModel().addTreeSelectionListener(this);



        // Set only after the tree has been installed.
        isInitted = true;
    }

    /**
     * Builds the form and then starts the poll task on a java.util.Timer thread. That thread must
     * not touch Swing directly, which is why the task queues its changes.
     */
    public CallaNexView(SingleFrameApplication app) {
        super(app);

        initComponents();


        TimerTask tt = new TimerTask() {

            @Override
            public void run() {
                // Recomputed every second, so the buttons follow the connection state and come
                // back on once a transfer clears busy.
                setReadWriteButtonsEnabled(F2xProto.isConnected() && !busy);
                if (F2xProto.isConnected()) {
                    // Spaces are stripped, so "a b" becomes "ab".
                    radioType = F2xProto.getInfo();
                    radioType = radioType.replaceAll(" ", "");
                    // An empty string ends run for this tick, so the port refresh below is skipped
                    // as well.
                    if (radioType.isEmpty()) {
                        return;
                    }
                    // Queued on every tick while connected. initRadioConfiguration returns early
                    // after its first build, but the label is set again each time from radioType
                    // as read when the task runs.
                    Runnable r = new Runnable() {

                        public void run() {
                            initRadioConfiguration(radioType);
                            stationNameJLabel.setText("   " + radioType);
                        }
                    };
                    SwingUtilities.invokeLater(r);
                }

                // The port list is polled whether or not a radio is connected.
                final String[] comPorts = KD01PTTSource.getPortList();
                // Arrays.equals compares element by element, so the box is rebuilt only when
                // content or order changes.
                if (lastComPorts == null ||
                        !Arrays.equals(comPorts, lastComPorts)) {
                    lastComPorts = comPorts;

                    Runnable r = new Runnable() {

                        public void run() {
                            // "auto" always comes first, followed by the ports in the order the
                            // list gives them.
                            Collection<String> comPortList = new ArrayList<String>();

                            // Read before setModel swaps the model.
                            String selected = (String) selectedPortJComboBox.getSelectedItem();
                            comPortList.add("auto");
                            comPortList.addAll(Arrays.asList(comPorts));

                            // A DefaultComboBoxModel built from an array selects its first
                            // element, so "auto" is selected until the restore below.
                            selectedPortJComboBox.setModel(new DefaultComboBoxModel(comPortList.toArray()));
                            // The old choice is restored only if it is still listed. That restore
                            // can fire item events that reach F2xProto.setSelectedPort.
                            if (comPortList.contains(selected)) {
                                selectedPortJComboBox.setSelectedItem(selected);
                            }
                        }
                    };
                    SwingUtilities.invokeLater(r);
                }

            }
        };
        timer = new Timer();
        // First run after 1000 ms, then every 1000 ms.
        timer.schedule(tt, 1000, 1000);
    }

    /**
     * Shows the selected node's panel as the only child of centerPanel. Nodes labelled with a
     * String, such as the channel-settings node, leave the center as it is.
     */
    public void valueChanged(TreeSelectionEvent tse) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tse.getPath().getLastPathComponent();
        Object c = node.getUserObject();
        if (c != null && c instanceof JComponent) {
            centerPanel.removeAll();
            centerPanel.add((JComponent) c);
            // updateUI reinstalls the look-and-feel delegate, which also revalidates and repaints
            // the panel with its new child.
            centerPanel.updateUI();
        }
    }

    /**
     * A framework action. The box is created on the first call and reused afterwards, unlike
     * aboutMenuItem, which builds a new dialog every time.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = CallaNexApp.getApplication().getMainFrame();
            aboutBox = new CallaNexAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        CallaNexApp.getApplication().show(aboutBox);
    }

    public boolean isStopped() {
        // Always false.
        return false;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new JPanel();
        jSplitPane1 = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        jTree1 = new JTree();
        centerPanel = new JPanel();
        jToolBar1 = new JToolBar();
        openJButton = new JButton();
        saveJButton = new JButton();
        filler1 = new Box.Filler(new Dimension(104, 0), new Dimension(104, 0), new Dimension(104, 32767));
        fromRadioJButton = new JButton();
        toRadioJButton = new JButton();
        filler2 = new Box.Filler(new Dimension(50, 0), new Dimension(50, 0), new Dimension(50, 32767));
        copyJButton = new JButton();
        pasteJButton = new JButton();
        filler3 = new Box.Filler(new Dimension(50, 0), new Dimension(50, 0), new Dimension(50, 32767));
        selectedPortJComboBox = new JComboBox();
        stationNameJLabel = new JLabel();
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        newMenu = new JMenu();
        newF25HMenuItem = new JMenuItem();
        newF24KMenuItem = new JMenuItem();
        openMenuItem = new JMenuItem();
        saveMenuItem = new JMenuItem();
        saveAsMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();
        JMenu helpMenu = new JMenu();
        aboutMenuItem = new JMenuItem();
        // One listener instance receives events from every button, menu item and the combo box,
        // and routes each by its source.
        FormListener formListener = new FormListener();

        mainPanel.setName("mainPanel"); // NOI18N

        // Placeholder root shown until initRadioConfiguration installs a real model.
        DefaultMutableTreeNode treeNode1 = new DefaultMutableTreeNode("Поиск р/станции...");
        jTree1.setModel(new DefaultTreeModel(treeNode1));
        jTree1.setPreferredSize(new Dimension(200, 48));
        jScrollPane1.setViewportView(jTree1);

        jSplitPane1.setLeftComponent(jScrollPane1);

        // One row, so the single child panel fills the whole right side.
        centerPanel.setLayout(new GridLayout(1, 0));
        jSplitPane1.setRightComponent(centerPanel);

        jToolBar1.setFloatable(false);
        jToolBar1.setMaximumSize(new Dimension(317, 52));
        jToolBar1.setMinimumSize(new Dimension(100, 52));
        jToolBar1.setPreferredSize(new Dimension(200, 48));

        openJButton.setIcon(new ImageIcon(getClass().getResource("/resource/openNormal.png"))); // NOI18N
        openJButton.setToolTipText("Открыть файл");
        openJButton.setBorderPainted(false);
        openJButton.setContentAreaFilled(false);
        openJButton.setFocusPainted(false);
        openJButton.setFocusable(false);
        openJButton.setHorizontalTextPosition(0);
        openJButton.setMaximumSize(new Dimension(52, 52));
        openJButton.setMinimumSize(new Dimension(52, 52));
        openJButton.setPreferredSize(new Dimension(52, 52));
        openJButton.setPressedIcon(new ImageIcon(getClass().getResource("/resource/openPressed.png"))); // NOI18N
        openJButton.setRolloverIcon(new ImageIcon(getClass().getResource("/resource/openRollOver.png"))); // NOI18N
        openJButton.setVerticalTextPosition(3);
        openJButton.addActionListener(formListener);
        jToolBar1.add(openJButton);

        saveJButton.setIcon(new ImageIcon(getClass().getResource("/resource/saveNormal.png"))); // NOI18N
        saveJButton.setToolTipText("Сохранить файл");
        saveJButton.setBorderPainted(false);
        saveJButton.setContentAreaFilled(false);
        saveJButton.setFocusPainted(false);
        saveJButton.setFocusable(false);
        saveJButton.setHorizontalTextPosition(0);
        saveJButton.setMaximumSize(new Dimension(52, 52));
        saveJButton.setMinimumSize(new Dimension(52, 52));
        saveJButton.setPreferredSize(new Dimension(52, 52));
        saveJButton.setPressedIcon(new ImageIcon(getClass().getResource("/resource/savePressed.png"))); // NOI18N
        saveJButton.setRolloverIcon(new ImageIcon(getClass().getResource("/resource/saveRollOver.png"))); // NOI18N
        saveJButton.setVerticalTextPosition(3);
        saveJButton.addActionListener(formListener);
        jToolBar1.add(saveJButton);
        jToolBar1.add(filler1);

        fromRadioJButton.setForeground(new Color(255, 255, 255));
        fromRadioJButton.setIcon(new ImageIcon(getClass().getResource("/resource/fromRadioNormal.png"))); // NOI18N
        fromRadioJButton.setToolTipText("Сосчитать из станции");
        fromRadioJButton.setBorderPainted(false);
        fromRadioJButton.setContentAreaFilled(false);
        // Both transfer buttons start disabled; only the timer or a finished transfer turns them
        // on.
        fromRadioJButton.setEnabled(false);
        fromRadioJButton.setFocusPainted(false);
        fromRadioJButton.setHorizontalTextPosition(0);
        fromRadioJButton.setMaximumSize(new Dimension(104, 52));
        fromRadioJButton.setMinimumSize(new Dimension(104, 52));
        fromRadioJButton.setPreferredSize(new Dimension(104, 52));
        fromRadioJButton.setPressedIcon(new ImageIcon(getClass().getResource("/resource/fromRadioPressed.png"))); // NOI18N
        fromRadioJButton.setRolloverIcon(new ImageIcon(getClass().getResource("/resource/fromRadioRollover.png"))); // NOI18N
        fromRadioJButton.setVerticalTextPosition(3);
        fromRadioJButton.addActionListener(formListener);
        jToolBar1.add(fromRadioJButton);

        toRadioJButton.setForeground(new Color(255, 255, 255));
        toRadioJButton.setIcon(new ImageIcon(getClass().getResource("/resource/toRadioNormal.png"))); // NOI18N
        toRadioJButton.setToolTipText("Записать в станцию");
        toRadioJButton.setBorderPainted(false);
        toRadioJButton.setContentAreaFilled(false);
        toRadioJButton.setEnabled(false);
        toRadioJButton.setFocusPainted(false);
        toRadioJButton.setHorizontalTextPosition(0);
        toRadioJButton.setMaximumSize(new Dimension(104, 52));
        toRadioJButton.setMinimumSize(new Dimension(104, 52));
        toRadioJButton.setPreferredSize(new Dimension(104, 52));
        toRadioJButton.setPressedIcon(new ImageIcon(getClass().getResource("/resource/toRadioPressed.png"))); // NOI18N
        toRadioJButton.setRolloverIcon(new ImageIcon(getClass().getResource("/resource/toRadioRollover.png"))); // NOI18N
        toRadioJButton.setVerticalTextPosition(3);
        toRadioJButton.addActionListener(formListener);
        jToolBar1.add(toRadioJButton);
        jToolBar1.add(filler2);

        copyJButton.setForeground(new Color(255, 255, 255));
        copyJButton.setIcon(new ImageIcon(getClass().getResource("/resource/copyNormal.png"))); // NOI18N
        copyJButton.setToolTipText("Копировать");
        copyJButton.setBorderPainted(false);
        copyJButton.setContentAreaFilled(false);
        copyJButton.setFocusPainted(false);
        copyJButton.setHorizontalTextPosition(0);
        copyJButton.setMaximumSize(new Dimension(52, 52));
        copyJButton.setMinimumSize(new Dimension(52, 52));
        copyJButton.setPreferredSize(new Dimension(52, 52));
        copyJButton.setPressedIcon(new ImageIcon(getClass().getResource("/resource/copyPressed.png"))); // NOI18N
        copyJButton.setRolloverIcon(new ImageIcon(getClass().getResource("/resource/copyRollOver.png"))); // NOI18N
        copyJButton.setVerticalTextPosition(3);
        copyJButton.addActionListener(formListener);
        jToolBar1.add(copyJButton);

        pasteJButton.setForeground(new Color(255, 255, 255));
        pasteJButton.setIcon(new ImageIcon(getClass().getResource("/resource/pasteNormal.png"))); // NOI18N
        pasteJButton.setToolTipText("Вставить");
        pasteJButton.setBorderPainted(false);
        pasteJButton.setContentAreaFilled(false);
        pasteJButton.setFocusPainted(false);
        pasteJButton.setHorizontalTextPosition(0);
        pasteJButton.setMaximumSize(new Dimension(52, 52));
        pasteJButton.setMinimumSize(new Dimension(52, 52));
        pasteJButton.setPreferredSize(new Dimension(52, 52));
        pasteJButton.setPressedIcon(new ImageIcon(getClass().getResource("/resource/pastePressed.png"))); // NOI18N
        pasteJButton.setRolloverIcon(new ImageIcon(getClass().getResource("/resource/pasteRollOver.png"))); // NOI18N
        pasteJButton.setVerticalTextPosition(3);
        pasteJButton.addActionListener(formListener);
        jToolBar1.add(pasteJButton);
        jToolBar1.add(filler3);

        // Holds only "auto" until the first timer tick fills in the ports.
        selectedPortJComboBox.setModel(new DefaultComboBoxModel(new String[] {"auto"}));
        selectedPortJComboBox.setMaximumSize(new Dimension(200, 27));
        // All three listener kinds are attached, but only item events lead to any action.
        selectedPortJComboBox.addItemListener(formListener);
        selectedPortJComboBox.addActionListener(formListener);
        selectedPortJComboBox.addPropertyChangeListener(formListener);
        jToolBar1.add(selectedPortJComboBox);

        stationNameJLabel.setFont(new Font("Tahoma", 0, 12)); // NOI18N
        stationNameJLabel.setForeground(new Color(255, 255, 255));
        stationNameJLabel.setText("                                 ");
        jToolBar1.add(stationNameJLabel);

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar1, GroupLayout.DEFAULT_SIZE, 964, Short.MAX_VALUE)
            .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 964, Short.MAX_VALUE)
        );
        // The toolbar is fixed at 52 px high and the split pane takes the rest of the height.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE))
        );

        menuBar.setName("menuBar"); // NOI18N

        // Only the file menu text comes from the resource map; the other texts are literals.
        ResourceMap resourceMap = Application.getInstance(callanex.CallaNexApp.class).getContext().getResourceMap(CallaNexView.class);
        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        newMenu.setText("Новый");

        newF25HMenuItem.setText("F25H");
        newF25HMenuItem.addActionListener(formListener);
        newMenu.add(newF25HMenuItem);

        newF24KMenuItem.setText("F24K");
        newF24KMenuItem.addActionListener(formListener);
        newMenu.add(newF24KMenuItem);

        fileMenu.add(newMenu);

        // Ctrl+O, Ctrl+S, Ctrl+Alt+S and Ctrl+Q run the same handlers as the matching menu items.
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        openMenuItem.setText("Открыть");
        openMenuItem.addActionListener(formListener);
        fileMenu.add(openMenuItem);

        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        saveMenuItem.setText("Сохранить");
        saveMenuItem.addActionListener(formListener);
        fileMenu.add(saveMenuItem);

        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
        saveAsMenuItem.setText("Сохранить как");
        saveAsMenuItem.addActionListener(formListener);
        fileMenu.add(saveAsMenuItem);

        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
        exitMenuItem.setText("Выход");
        exitMenuItem.addActionListener(formListener);
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        helpMenu.setText("Помощь");
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setText("О Программе...");
        aboutMenuItem.addActionListener(formListener);
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        // Hands the panel and the menu bar to FrameView, which places them in the main frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables

    private class FormListener implements ActionListener, ItemListener, PropertyChangeListener {

        FormListener() {
        }

        /**
         * Sources are compared by identity, and events from components not listed here are
         * ignored. The Open and Save menu items end up in the same handlers as the toolbar
         * buttons.
         */
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == openJButton) {
                CallaNexView.this.openJButtonActionPerformed(evt);
            } else if (evt.getSource() == saveJButton) {
                CallaNexView.this.saveJButtonActionPerformed(evt);
            } else if (evt.getSource() == fromRadioJButton) {
                CallaNexView.this.fromRadioJButtonActionPerformed(evt);
            } else if (evt.getSource() == toRadioJButton) {
                CallaNexView.this.toRadioJButtonActionPerformed(evt);
            } else if (evt.getSource() == copyJButton) {
                CallaNexView.this.copyJButtonActionPerformed(evt);
            } else if (evt.getSource() == pasteJButton) {
                CallaNexView.this.pasteJButtonActionPerformed(evt);
            } else if (evt.getSource() == selectedPortJComboBox) {
                CallaNexView.this.selectedPortJComboBoxActionPerformed(evt);
            } else if (evt.getSource() == newF25HMenuItem) {
                CallaNexView.this.newF25HMenuItemActionPerformed(evt);
            } else if (evt.getSource() == newF24KMenuItem) {
                CallaNexView.this.newF24KMenuItemActionPerformed(evt);
            } else if (evt.getSource() == openMenuItem) {
                CallaNexView.this.openMenuItemActionPerformed(evt);
            } else if (evt.getSource() == saveMenuItem) {
                CallaNexView.this.saveMenuItemActionPerformed(evt);
            } else if (evt.getSource() == saveAsMenuItem) {
                CallaNexView.this.saveAsMenuItemActionPerformed(evt);
            } else if (evt.getSource() == exitMenuItem) {
                CallaNexView.this.exitMenuItemActionPerformed(evt);
            } else if (evt.getSource() == aboutMenuItem) {
                CallaNexView.this.aboutMenuItemActionPerformed(evt);
            }
        }

        /**
         * A selection change fires a DESELECTED and a SELECTED event, so the port is passed twice,
         * each time as the current item.
         */
        public void itemStateChanged(ItemEvent evt) {
            if (evt.getSource() == selectedPortJComboBox) {
                CallaNexView.this.selectedPortJComboBoxItemStateChanged(evt);
            }
        }

        /**
         * Forwarded to a handler with an empty body.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() == selectedPortJComboBox) {
                CallaNexView.this.selectedPortJComboBoxPropertyChange(evt);
            }
        }
    }
    /**
     * The chosen path, without any ".radio" suffix that saveToFile adds. It is kept so Save writes
     * the same file again, and null makes the next Save ask for a path.
     */
    private String lastSavePath = null;
    private JPanel centerPanel;
    private Box.Filler filler1;
    private Box.Filler filler2;
    private Box.Filler filler3;
    private JButton fromRadioJButton;
    private JButton pasteJButton;
    private JButton copyJButton;
    private JMenu newMenu;
    private JMenuItem saveMenuItem;
    private JMenuItem openMenuItem;
    private JMenuItem newF25HMenuItem;
    private JMenuItem saveAsMenuItem;
    private JMenuItem aboutMenuItem;
    private JMenuItem exitMenuItem;
    private JMenuItem newF24KMenuItem;
    private JScrollPane jScrollPane1;
    private JSplitPane jSplitPane1;
    private JToolBar jToolBar1;
    private JTree jTree1;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JButton openJButton;
    private JButton saveJButton;
    private JComboBox selectedPortJComboBox;
    private JLabel stationNameJLabel;
    private JButton toRadioJButton;
    // End of variables declaration//GEN-END:variables
    private JDialog aboutBox;
    /**
     * Runs the one-second poll task started in the constructor.
     */
    private Timer timer;

    /**
     * Appends ".radio" unless the path already ends with ".radio" or ".RADIO", then writes the
     * whole shared set as XML. Example: "cfg" is written as "cfg.radio", "cfg.RADIO" is kept, and
     * "cfg.Radio" becomes "cfg.Radio.radio".
     */
    private void saveToFile(String path) throws IOException {
        ParametersWriter w = new XmlParametersWriter();

        if (!(path.endsWith(".radio") | path.endsWith(".RADIO"))) {
            path += ".radio";
        }

        w.write(path, ParametersHashSet.getInstance());
    }

    /**
     * Returns the chosen file's path, or null when the dialog is cancelled or closed.
     */
    private String getSavePath() {


        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File file) {
                String name = file.getName();
                // Directories pass the filter so the user can move through folders.
                return name.endsWith(".radio") | name.endsWith(".RADIO") | file.isDirectory();
            }

            @Override
            public String getDescription() {
                return "Конфигурационный файл";
            }
        });
        // With the all-files filter removed, only the ".radio" filter is offered.
        chooser.setAcceptAllFileFilterUsed(false);
        int returnVal = chooser.showOpenDialog(getFrame());

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().getPath();
        } else {
            return null;
        }
    }

    /**
     * Reuses lastSavePath when one is set. If the write throws, its message is shown, the path is
     * cleared and the loop asks for a new one. The loop ends only on success or on cancel.
     */
    private void saveJButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveJButtonActionPerformed
        while (true) {
            if (lastSavePath == null) {
                lastSavePath = getSavePath();
                if (lastSavePath == null) {
                    return;
                }
            }
            try {
                saveToFile(lastSavePath);
            } catch (Exception ex) {
                lastSavePath = null;
                JOptionPane.showMessageDialog(getFrame(), ex.getMessage(),
                        "Ошибка сохранения!", JOptionPane.ERROR_MESSAGE);
            }

            // Still non-null only when the write succeeded, since the catch cleared it.
            if (lastSavePath != null) {
                break;
            }
        }
    }//GEN-LAST:event_saveJButtonActionPerformed

    /**
     * Loads the chosen file into the same shared ParametersHashSet that save and the radio
     * transfer use. A failed read is shown in an error box.
     */
    private void openJButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openJButtonActionPerformed
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return name.endsWith(".radio") | name.endsWith(".RADIO") | file.isDirectory();
            }

            @Override
            public String getDescription() {
                return "Конфигурационный файл";
            }
        });
        chooser.setAcceptAllFileFilterUsed(false);
        int returnVal = chooser.showOpenDialog(getFrame());

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                ParametersReader r = new XmlParametersReader();
                // The file is read into the shared set as it stands. lastSavePath is left alone,
                // so a later Save goes to the previous save path or asks. Only IOException is
                // caught here, so any unchecked exception leaves the handler.
                r.reader(chooser.getSelectedFile().getPath(), ParametersHashSet.getInstance());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(getFrame(), ex.getMessage(),
                        "Ошибка открытия!", JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_openJButtonActionPerformed

    private void copyJButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_copyJButtonActionPerformed
        // Delegates to the ClipBoard singleton.
        ClipBoard.getInstance().doCopy();
    }//GEN-LAST:event_copyJButtonActionPerformed

    private void pasteJButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pasteJButtonActionPerformed
        // Delegates to the ClipBoard singleton.
        ClipBoard.getInstance().doPaste();
    }//GEN-LAST:event_pasteJButtonActionPerformed

    private void openMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openMenuItemActionPerformed
        // Same handler as the toolbar Open button.
        openJButtonActionPerformed(evt);
    }//GEN-LAST:event_openMenuItemActionPerformed

    private void saveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveMenuItemActionPerformed
        // Same handler as the toolbar Save button.
        saveJButtonActionPerformed(evt);
    }//GEN-LAST:event_saveMenuItemActionPerformed

    /**
     * Always asks for a path first. Cancelling returns with lastSavePath set to null, so a later
     * Save asks again.
     */
    private void saveAsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveAsMenuItemActionPerformed
        while (true) {

            lastSavePath = getSavePath();
            if (lastSavePath == null) {
                return;
            }
            try {
                saveToFile(lastSavePath);
            } catch (Exception ex) {
                lastSavePath = null;
                JOptionPane.showMessageDialog(getFrame(), ex.getMessage(),
                        "Ошибка сохранения!", JOptionPane.ERROR_MESSAGE);
            }

            if (lastSavePath != null) {
                break;
            }
        }
    }//GEN-LAST:event_saveAsMenuItemActionPerformed

    /**
     * Callable from any thread. The caller computes the state at call time, and both buttons get
     * that state on the event thread.
     */
    private void setReadWriteButtonsEnabled(final boolean state) {
        Runnable r = new Runnable() {

            public void run() {
                toRadioJButton.setEnabled(state);
                fromRadioJButton.setEnabled(state);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Runs on the event thread, where busy is checked and set; the pool worker clears it.
     */
    private void fromRadioJButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fromRadioJButtonActionPerformed

        if (busy) {
            return;
        }
        busy = true;

        final ProgressDialog readProgressDialog = new ProgressDialog(getFrame(), true);

        // Before any tree is built sc is null, getReaderWriteName catches the resulting exception
        // and the default name is used.
        final ParametersReader r = sRWFactory.getParametersReader(getReaderWriteName(sc));
        // When the factory returns null, busy is released and the error box is shown without
        // opening a progress dialog.
        if (r == null) {
            busy = false;
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(getFrame(),
                            "Неверная конфигурация",
                            "Ошибка чтения!", JOptionPane.ERROR_MESSAGE);
                }
            });
            return;
        }
        // The field is set before the transfer starts and dropped when its worker finishes.
        progressDialog = readProgressDialog;

        progressDialog.setLocationRelativeTo(mainPanel);
        // The reader reports its progress to the dialog.
        r.setProgressListener(readProgressDialog);
        // The dialog is shown on the event thread and the transfer is run as a pool task, so
        // neither this handler nor the transfer waits on the dialog. The show is queued before the
        // transfer starts, so the worker's dispose, queued after it, always closes the dialog.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                readProgressDialog.setVisible(true);
            }
        });
        ThreadPool.execute(new Runnable() {

            public void run() {
                // busy is already true from the handler, so the following call switches both
                // buttons off for the read.
                busy = true;
                setReadWriteButtonsEnabled(F2xProto.isConnected() && !busy);
                try {
                    // "AUTO" is passed as the path argument, and the data read lands in the shared
                    // set.
                    r.reader("AUTO", ParametersHashSet.getInstance());

                } catch (final Exception ex) {

                    // Any exception is shown on the event thread, and the cleanup below runs
                    // whether or not the read failed.
                    Runnable errorTask = new Runnable() {

                        public void run() {
                            JOptionPane.showMessageDialog(getFrame(),
                                    ex.getMessage(),
                                    "Ошибка чтения!", JOptionPane.ERROR_MESSAGE);
                        }
                    };
                    SwingUtilities.invokeLater(errorTask);
                }
                // Cleanup order: clear busy, then recompute the buttons, then drop the dialog and
                // close it on the event thread. After this the timer may enable the buttons again.
                busy = false;
                setReadWriteButtonsEnabled(F2xProto.isConnected() && !busy);
                progressDialog = null;
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        readProgressDialog.dispose();
                    }
                });

            }
        });


    }//GEN-LAST:event_fromRadioJButtonActionPerformed

    private void toRadioJButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_toRadioJButtonActionPerformed

        if (busy) {
            return;
        }
        busy = true;

        final ProgressDialog writeProgressDialog = new ProgressDialog(getFrame(), true);

        // Same lookup and null handling as the read, with the write error title.
        final ParametersWriter w = sRWFactory.getParametersWriter(getReaderWriteName(sc));
        if (w == null) {
            busy = false;
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(getFrame(),
                            "Неверная конфигурация",
                            "Ошибка записи!", JOptionPane.ERROR_MESSAGE);
                }
            });
            return;
        }
        progressDialog = writeProgressDialog;

        progressDialog.setLocationRelativeTo(mainPanel);
        // The writer reports its progress to the dialog.
        w.setProgressListener(writeProgressDialog);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                writeProgressDialog.setVisible(true);
            }
        });
        ThreadPool.execute(new Runnable() {

            public void run() {
                // busy is still true from the handler, so this switches both buttons off during
                // the write.
                setReadWriteButtonsEnabled(F2xProto.isConnected() && !busy);
                try {
                    // Sends the whole shared set to the radio through the writer, with "AUTO" as
                    // the path argument.
                    w.write("AUTO", ParametersHashSet.getInstance());
                } catch (final Exception ex) {
                    Runnable r = new Runnable() {

                        public void run() {
                            JOptionPane.showMessageDialog(getFrame(),
                                    ex.getMessage(),
                                    "Ошибка записи!", JOptionPane.ERROR_MESSAGE);
                        }
                    };
                    SwingUtilities.invokeLater(r);
                }
                // Same cleanup order as the read: busy, then buttons, then the dialog.
                busy = false;
                setReadWriteButtonsEnabled(F2xProto.isConnected() && !busy);
                progressDialog = null;
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        writeProgressDialog.dispose();
                    }
                });

            }
        });
    }//GEN-LAST:event_toRadioJButtonActionPerformed

    private void newF25HMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newF25HMenuItemActionPerformed
        // Resetting the flag forces a rebuild even after a radio-driven one. The timer's later
        // calls then return early, so this type stays until another New.
        isInitted = false;
        initRadioConfiguration("F25H");
    }//GEN-LAST:event_newF25HMenuItemActionPerformed

    private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed
        // Leaves through the application framework's exit path instead of closing the frame
        // directly.
        getApplication().exit();
    }//GEN-LAST:event_exitMenuItemActionPerformed

    private void newF24KMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newF24KMenuItemActionPerformed
        isInitted = false;
        // Same as the F25H item, with type "F24K".
        initRadioConfiguration("F24K");
    }//GEN-LAST:event_newF24KMenuItemActionPerformed

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        // A new dialog each time, disposed when closed; the aboutBox field is not used here.
        JDialog about = new CallaNexAboutBox(this.getFrame());

        about.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        about.setLocationRelativeTo(this.getComponent());
        about.setVisible(true);
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    /**
     * Empty; combo box property changes have no effect.
     */
    private void selectedPortJComboBoxPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_selectedPortJComboBoxPropertyChange
    }//GEN-LAST:event_selectedPortJComboBoxPropertyChange

    private void selectedPortJComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_selectedPortJComboBoxItemStateChanged
        // Reads the combo box's current item rather than the event's item, so "auto" or a port
        // name is passed on to F2xProto.
        F2xProto.setSelectedPort((String) selectedPortJComboBox.getSelectedItem());
    }//GEN-LAST:event_selectedPortJComboBoxItemStateChanged

    /**
     * Empty; combo box action events have no effect.
     */
    private void selectedPortJComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectedPortJComboBoxActionPerformed
    }//GEN-LAST:event_selectedPortJComboBoxActionPerformed
}
