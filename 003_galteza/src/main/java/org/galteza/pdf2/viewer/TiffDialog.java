/*
 * Collects a color model and a resolution for exporting the viewed document as TIFF, then asks for
 * a target file and hands an output stream for it to the viewport's writeAsTIFF. The combo box
 * sets cm at once on each selection. The DPI text is parsed into dpi by validateDPI, which runs
 * when focus leaves the field and before Enter in the field saves. Saving disposes the dialog
 * before writing, so it is gone while the export runs; cancelling the file chooser leaves it open.
 */
package org.galteza.pdf2.viewer;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.galteza.pdf2.PDFParser;

class TiffDialog extends Dialog {
    /**
     * Output resolution. The default of 72 matches the field's initial text, and validateDPI
     * overwrites it with each parsed value.
     */
    private int dpi = 72;
    /**
     * Starts as the RGB default, matching the combo box's first entry, which is selected
     * initially.
     */
    private ColorModel cm = ColorModel.getRGBdefault();
    private JButton btnSave;
    private JButton btnCancel;
    private JComboBox cbColorSpace;
    private JFormattedTextField txtdpi;
    private JLabel lblCm;
    private JLabel lblDpi;
    private JPanel propPanel;
    private final Frame frame;
    private PDFViewport vp;

    /**
     * Creates new form TiffDialog
     */
    public TiffDialog(Frame parent, PDFViewport vp, boolean modal) {
        super(parent, modal);
        this.vp = vp;
        this.frame = parent;

        propPanel = new JPanel();
        lblCm = new JLabel();
        lblDpi = new JLabel();

        String[] colorModels = {"Device RGB", "Device Gray", "Black & White"};
        cbColorSpace = new JComboBox(colorModels);
        cbColorSpace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String cmName = (String) ((JComboBox) e.getSource()).getSelectedItem();
                // The tests match the displayed strings exactly, so renaming an entry in
                // colorModels without updating them would leave cm unchanged when that entry is
                // chosen.
                if (cmName.equals("Device RGB")) cm = ColorModel.getRGBdefault();
                else if (cmName.equals("Device Gray")) cm = PDFParser.GRAYSCALE;
                else if (cmName.equals("Black & White")) cm = PDFParser.BLACKANDWHITE;
            }
        });

        txtdpi = new JFormattedTextField();
        txtdpi.setText("72");
        txtdpi.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Enter validates first and saves only when the value is accepted, so a bad entry
                // shows the error and the dialog stays open.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (validateDPI()) {
                        saveAsTIFF();
                    }
                }
            }
        });
        // Returning false keeps focus in the field, so the user cannot tab away from an invalid
        // DPI without it being reported and reset to 72.
        txtdpi.setInputVerifier(new InputVerifier() {
            public boolean verify(JComponent component) {
                return validateDPI();
            }
        });

        btnSave = new JButton();
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveAsTIFF();
            }
        });

        btnCancel = new JButton();
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        setLayout(new GridBagLayout());

        setSize(new Dimension(200, 155));
        setBackground(new Color(224, 223, 227));
        // Forces modality whatever modal argument was passed to the constructor.
        setModal(true);
        setResizable(false);
        setTitle("PDF to Tiff");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        propPanel.setLayout(new GridBagLayout());

        propPanel.setBorder(new TitledBorder("Options"));
        lblCm.setText("Color Model:");
        lblCm.setVerticalAlignment(SwingConstants.TOP);
        // Both labels share cell (0,0), and their top insets of 10 and 45 stack them vertically.
        // The combo box and the DPI field share column 1 in the same way, with insets of 5 and 40.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        propPanel.add(lblCm, gridBagConstraints);

        lblDpi.setText("DPI:");
        lblDpi.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 38;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(45, 10, 0, 0);
        propPanel.add(lblDpi, gridBagConstraints);

        // No gridx or gridy is set, so the relative defaults place the combo box after the last
        // added label, in column 1 of row 0.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 0, 0);
        propPanel.add(cbColorSpace, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 25;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(40, 10, 0, 0);
        propPanel.add(txtdpi, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        // The options panel spans both button columns above them.
        add(propPanel, gridBagConstraints);

        btnSave.setText("Save as...");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.ipady = 25;
        // The 0.3 and 0.7 weights split any extra width between Save and Cancel, with Cancel
        // taking the larger share.
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 3, 3, 3);
        add(btnSave, gridBagConstraints);

        btnCancel.setText("Cancel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.ipady = 25;
        gridBagConstraints.weightx = 0.7;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 3, 3);
        add(btnCancel, gridBagConstraints);
        
        pack();
        setLocationRelativeTo(frame);
        setVisible(true);
    }

    /**
     * The window's close button hides and disposes the dialog without starting an export.
     */
    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }


    /**
     * Uses the current dpi and cm values. A FileNotFoundException from opening the stream is
     * reported with this dialog as parent, after the dialog has already been disposed.
     */
    private void saveAsTIFF() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try {
                // Disposing first removes the dialog before the export begins.
                this.dispose();
                vp.writeAsTIFF(new FileOutputStream(file), dpi, cm);
            } catch (FileNotFoundException e) {
                ErrorInfo.displayThrowable(e, "File Not Found Error", this);
            }
        }
    }

    private boolean validateDPI() {
        // Accepts whole numbers from 1 to 300 after trimming: " 150 " gives 150, while "0", "301"
        // or "abc" all land in the catch, which resets the text to 72, shows the error and selects
        // the text for retyping.
        boolean valid = true;
        try {
            dpi = Integer.parseInt(txtdpi.getText().trim());
            // Throwing here sends out-of-range values through the same error path as text that
            // cannot be parsed.
            if (dpi < 1 || dpi > 300) throw new Exception();
        } catch (Exception ex) {
            valid = false;
            txtdpi.setText("72");
            JOptionPane.showMessageDialog(frame, "Invalid DPI, please enter a number between 1 and 300.", "BFO ERROR", JOptionPane.ERROR_MESSAGE);
            txtdpi.selectAll();
        }
        return valid;
    }
}
