/*
 * Shows a short message as a borderless red strip with white text, placed directly beneath a text
 * component. The show method positions and sizes the frame from that component. The frame disposes
 * of itself when it loses window focus or when its label is clicked; FormListener forwards only
 * those two events.
 */
package callanex.gui;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.text.JTextComponent;

public class ErrorMessageFrame extends JFrame {

    /**
     * Creates new form ErrorMessageFrame
     */
    public ErrorMessageFrame() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        messageJPanel = new javax.swing.JPanel();
        messageJLabel = new javax.swing.JLabel();

        FormListener formListener = new FormListener();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setUndecorated(true);
        addWindowFocusListener(formListener);

        messageJPanel.setBackground(new java.awt.Color(255, 102, 102));
        messageJPanel.setLayout(new java.awt.GridLayout(1, 0));

        messageJLabel.setForeground(new java.awt.Color(255, 255, 255));
        messageJLabel.setText("jLabel1");
        messageJLabel.addMouseListener(formListener);
        messageJPanel.add(messageJLabel);

        // The panel fills the content pane, and the 96x36 default size applies only until show
        // sets the real size.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(messageJPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(messageJPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 36, Short.MAX_VALUE)
        );

        pack();
    }

    private javax.swing.JLabel messageJLabel;
    private javax.swing.JPanel messageJPanel;

    /**
     * Routes events by their source and forwards only a label click and this frame's loss of
     * focus.
     */
    private class FormListener implements java.awt.event.MouseListener, java.awt.event.WindowFocusListener {

        FormListener() {
        }

        public void mouseClicked(java.awt.event.MouseEvent evt) {
            if (evt.getSource() == ErrorMessageFrame.this.messageJLabel) {
                ErrorMessageFrame.this.messageJLabelMouseClicked(evt);
            }
        }

        public void mouseEntered(java.awt.event.MouseEvent evt) {
        }

        public void mouseExited(java.awt.event.MouseEvent evt) {
        }

        public void mousePressed(java.awt.event.MouseEvent evt) {
        }

        public void mouseReleased(java.awt.event.MouseEvent evt) {
        }

        public void windowGainedFocus(java.awt.event.WindowEvent evt) {
        }

        public void windowLostFocus(java.awt.event.WindowEvent evt) {
            if (evt.getSource() == ErrorMessageFrame.this) {
                ErrorMessageFrame.this.formWindowLostFocus(evt);
            }
        }
    }

    /**
     * Does nothing for a null component or for one without keyboard focus, so a message appears
     * only under the field being edited.
     */
    public void show(JTextComponent c, String text) {

        if (c == null) {
            return;
        }

        if (!c.isFocusOwner()) {
            return;
        }

        messageJLabel.setText("  " + text);

        // Place the frame right below the component
        Point p = c.getLocationOnScreen();
        Dimension d = c.getSize();

        p.y += d.height;
        this.setLocation(p);

        d = new Dimension(d.width, 30);
        this.setSize(d);

        this.setVisible(true);

    }

    private void formWindowLostFocus(java.awt.event.WindowEvent evt) {
        // Disposing releases the window but keeps the object, so a later show can display it
        // again.
        this.dispose();
    }

    private void messageJLabelMouseClicked(java.awt.event.MouseEvent evt) {
        this.dispose();
    }
}
