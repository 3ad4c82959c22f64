package callanex.gui;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.text.JTextComponent;

/**
 * Undecorated popup that shows an error text in white on red just below a text component. It
 * closes when clicked or when it loses window focus.
 */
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

        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();

        FormListener formListener = new FormListener();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setUndecorated(true);
        addWindowFocusListener(formListener);

        jPanel1.setBackground(new java.awt.Color(255, 102, 102));
        jPanel1.setLayout(new java.awt.GridLayout(1, 0));

        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("jLabel1");
        jLabel1.addMouseListener(formListener);
        jPanel1.add(jLabel1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 36, Short.MAX_VALUE)
        );

        pack();
    }

    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;

    private class FormListener implements java.awt.event.MouseListener, java.awt.event.WindowFocusListener {

        FormListener() {
        }

        public void mouseClicked(java.awt.event.MouseEvent evt) {
            if (evt.getSource() == ErrorMessageFrame.this.jLabel1) {
                ErrorMessageFrame.this.jLabel1MouseClicked(evt);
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
     * Does nothing for null or for a component that is not the focus owner, so a message appears
     * only under the field the user is in.
     */
    public void show(JTextComponent c, String text) {

        if (c == null) {
            return;
        }

        if (!c.isFocusOwner()) {
            return;
        }

        // The two leading spaces act as left padding.
        jLabel1.setText("  " + text);

        // Place the frame right below the component
        Point p = c.getLocationOnScreen();
        Dimension d = c.getSize();

        // Example: a field at (100, 200) sized 80x24 puts the frame at (100, 224), sized 80x30.
        p.y += d.height;
        this.setLocation(p);

        d = new Dimension(d.width, 30);
        this.setSize(d);

        this.setVisible(true);

    }

    /**
     * Clicking anywhere else dismisses the popup. A later show() makes the disposed frame
     * displayable again.
     */
    private void formWindowLostFocus(java.awt.event.WindowEvent evt) {
        this.dispose();
    }

    private void jLabel1MouseClicked(java.awt.event.MouseEvent evt) {
        this.dispose();
    }
}
