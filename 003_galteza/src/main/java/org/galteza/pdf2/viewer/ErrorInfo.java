/*
 * Shows a throwable in a modal error dialog: its message, or the throwable's own string when the
 * message is null, above a read-only scrolling area of 12 rows and 60 columns that holds the full
 * stack trace.
 */
package org.galteza.pdf2.viewer;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error to the user: its message, with the details below it.
 */
class ErrorInfo {

    static void displayThrowable(Throwable t, String title, Component parent) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        JTextArea details = new JTextArea(trace.toString(), 12, 60);
        details.setEditable(false);
        Object[] message = { String.valueOf(t.getMessage() != null ? t.getMessage() : t), new JScrollPane(details) };
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
