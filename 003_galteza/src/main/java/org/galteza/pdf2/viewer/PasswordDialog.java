/*
 * Asks the user for a document password in a modal dialog and tries to open the given PDF with it,
 * keeping the dialog up until a password opens the file or the user cancels. The constructor
 * builds the panel, wires both buttons and the Enter and Escape keys, then shows the dialog;
 * because the dialog is modal, the constructor returns only after it is disposed. Callers then
 * check isValidPassword and, when it is true, take the opened PDFReader from getReader.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.galteza.pdf2.PDFReader;

class PasswordDialog extends JDialog {
    private JPasswordField txtPassword;
    private PDFReader reader;
    private String password;
    /**
     * Set only after a PDFReader has been built without an IOException; it stays false if the
     * dialog is cancelled or closed.
     */
    private boolean isvalid = false;

    /**
     * Creates new form PasswordDialog
     */
    public PasswordDialog(Frame owner, File pdf) {
        super(owner, "Password", true);
        JPanel historyPanel = new JPanel();
        historyPanel.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.RAISED), new EmptyBorder(5, 5, 5, 5)));
        JLabel passwordLabel = new JLabel("Password:");
        historyPanel.add(passwordLabel);
        txtPassword = new JPasswordField(16);
        historyPanel.add(txtPassword);
        
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(historyPanel);
        
        ActionListener s = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Each attempt builds a new reader from the typed characters. An IOException from
            	// the constructor is treated as a wrong password: the field is cleared and the
            	// return keeps the dialog open for another try.
            	password = new String(txtPassword.getPassword());
            	try {
            		reader = new PDFReader(pdf, password);
            	} catch (IOException ioe) {
            		JOptionPane.showMessageDialog(PasswordDialog.this, "Invalid password", "Password Error", JOptionPane.ERROR_MESSAGE);
            		txtPassword.setText("");
            		return;
            	}
            	isvalid = true;
            	dispose();
            }
        };
        JButton btnPassword = new JButton("Password");
        btnPassword.addActionListener(s);
        getRootPane().setDefaultButton(btnPassword);
        // Enter is bound to the same listener as the default button, so pressing it anywhere in
        // the focused window submits the password.
        getRootPane().registerKeyboardAction(s, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        panel.add(btnPassword);
        
        // Cancel and Escape only dispose, leaving isvalid false and reader null.
        ActionListener c = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	dispose();
            }
        };

        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(c);
        getRootPane().registerKeyboardAction(c, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        panel.add(btnCancel);

        Container contentPane = getContentPane();

        contentPane.add(panel, BorderLayout.CENTER);

        setSize(new Dimension(300, 135));
        setResizable(false);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }
    
    boolean isValidPassword() {
    	return isvalid;
    }
    PDFReader getReader() {
    	return reader;
    }
}
