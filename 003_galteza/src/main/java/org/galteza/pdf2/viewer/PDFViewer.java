/*
 * Builds a Swing window with a desktop pane that holds one internal frame per opened PDF, plus a
 * shared toolbar (Open, Print, zoom combo) and File/Tools/Window menus. Files are picked from a
 * chooser or passed in, read on the event dispatch thread into a PDFReader (asking for a password
 * when one is needed) and wrapped in a PDFDocumentFrame. Each frame owns a PDFViewport, with
 * bookmark and thumbnail panels and page navigation buttons. Frame activation and closing call
 * activeFrameChanged, which points the shared activeFrame field at the selected frame and enables
 * or disables the toolbar and menu items to match. The viewport reports page and DPI changes back
 * through viewportChanged, which keeps the navigation controls and zoom combo in sync.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PasswordException;

/**
 * <p>Simple PDF Viewer class that allows the reading and printing of multiple PDF documents
 * in a single JFrame. Contains a Main method so that it can be run from the command line
 * in standalone mode.
 */
public class PDFViewer extends JPanel
{
    private static final int INITWIDTH = 400;
    private static final int INITHEIGHT = 200;
    /**
     * Zoom choices shown in the combo; index 4 is "100%", the initial selection, and setPercent
     * turns each entry into a DPI by multiplying the number by 0.72.
     */
    private static final String[] percentage = { "12.5%", "25%", "50%", "75%", "100%", "125%", "150%", "200%", "400%", "800%", "1600%", "2400%", "3200%", "6400%" };
    
    /**
     * Icon loaded from a resource next to this class; it is used both for the main window and for
     * every document frame.
     */
    static final ImageIcon BFO16 = new ImageIcon(PDFViewer.class.getResource("resources/BFO16.png"));
    
    private final JFrame parent;
    private JDesktopPane desktop;
    private JFileChooser chooser;   
    /**
     * Cycles 0 to 9 and sets the cascade offset of the next new frame, so the eleventh frame
     * opened lands back at the same spot as the first.
     */
    private int frameCounter = 0;
    
    /**
     * Frame whose document the toolbar acts on; set only by activeFrameChanged and null when no
     * frame is selected.
     */
    private PDFDocumentFrame activeFrame;
    private JComboBox         cboZoom;
    private JButton           filePrintButton;
    private JMenuItem         mCascade;
    private JMenuItem         mTiff;
    private JPanel            toolbarPanel;
    
    PDFViewer(JFrame parent) {
        this.parent = parent;
        try {
            // Any failure to switch to the platform look and feel is ignored and the default one
            // stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {}
        
        setPreferredSize(new java.awt.Dimension(500,500));
        
        JPanel jPanel1 = new JPanel();
        jPanel1.setBorder(BorderFactory.createEtchedBorder());
        JToolBar toolbar = new JToolBar();
        toolbar.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        toolbar.setBorder(BorderFactory.createEmptyBorder());
        JButton fileOpenButton = new JButton("Open");
        fileOpenButton.setToolTipText("Open File...");
        filePrintButton = new JButton("Print");
        filePrintButton.setToolTipText("Print...");
        // Print, zoom, cascade and TIFF controls start disabled because no document is open yet;
        // activeFrameChanged enables them.
        filePrintButton.setEnabled(false);
        JMenuBar jMenuBar1 = new JMenuBar();
        JMenu mFile = new JMenu();
        JMenu mWindow = new JMenu();
        mCascade = new JMenuItem();
        mCascade.setEnabled(false);
        JMenu mTools = new JMenu();
        mTiff = new JMenuItem();
        mTiff.setEnabled(false);
        
        setLayout(new BorderLayout());
        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        fileOpenButton.setPreferredSize(new java.awt.Dimension(62, 32));
        fileOpenButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		loadPDF(null);
        	}
        });
        toolbar.add(fileOpenButton);
        filePrintButton.setPreferredSize(new java.awt.Dimension(62, 32));
        filePrintButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		// Safe only while a frame is selected, which holds because activeFrameChanged
        		// disables this button whenever activeFrame is null.
        		activeFrame.print();
        	}
        });
        toolbar.add(filePrintButton);
        cboZoom = new JComboBox<String>(percentage);
        if (System.getProperty("os.name").toLowerCase().startsWith("mac os x"))
            cboZoom.setFont(cboZoom.getFont().deriveFont(Font.PLAIN, 10.0f));
        cboZoom.setEnabled(false);
        cboZoom.setSelectedIndex(4);
        cboZoom.setPreferredSize(new java.awt.Dimension(68, 32));
        // Being editable lets the user type a value such as "150" or "150%"; setPercent accepts
        // both forms.
        cboZoom.setEditable(true);
        cboZoom.setToolTipText("Zoom Tool");
        cboZoom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JComboBox cb = (JComboBox)evt.getSource();
                // The null check skips events where nothing is selected; setSelectedItem calls
                // made by activeFrameChanged and viewportChanged also land here and reapply the
                // same zoom.
                if (cb.getSelectedItem() != null)
                    activeFrame.setPercent((String)cb.getSelectedItem());
            }
        });
        toolbar.add(cboZoom);
        jPanel1.add(toolbar);
        add(jPanel1, BorderLayout.NORTH);
        
        desktop = new JDesktopPane();
        desktop.setBackground(Color.gray);
        add(desktop, BorderLayout.CENTER);
        
        jMenuBar1.setDoubleBuffered(true);
        mFile.setText("File");
        JMenuItem mOpen = new JMenuItem();
        mOpen.setText("Open");
        mOpen.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		loadPDF(null);
        	}
        });
        mFile.add(mOpen);
        
        JMenuItem mQuit = new JMenuItem();
        mQuit.setText("Quit");
        mQuit.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		System.exit(0);
        	}
        });
        mFile.add(mQuit);
        
        jMenuBar1.add(mFile);
        
        mTools.setText("Tools");
        mTiff.setText("PDF -> TIFF");
        mTiff.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                 PDFViewport vp = activeFrame.getViewPort();
                 // Hands the active frame's viewport to the TIFF dialog; this is reachable only
                 // while a frame is active, since activeFrameChanged enables this item only then.
                 new TiffDialog(parent, vp, true);
            }
        });
        mTools.add(mTiff);
        
        jMenuBar1.add(mTools);
        
        mWindow.setText("Window");
        mCascade.setText("Cascade");
        mCascade.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		cascadeFrames();
        	}
        });
        mWindow.add(mCascade);
        
        JMenuItem mAbout = new JMenuItem();
        mAbout.setText("About");
        mAbout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                 // Shown as an internal dialog, so it appears inside the desktop pane rather than
                 // as a separate window.
                 JOptionPane.showInternalMessageDialog(desktop, 
                    "Big Faceless PDF Library Viewer\n" +
                    "Version "+PDF.VERSION+"\n\n" +
                    "java -jar bfopdf.jar --help for more options",  
                    "About", 
                    JOptionPane.INFORMATION_MESSAGE);
            }
        });
        mWindow.add(mAbout);
        
        jMenuBar1.add(mWindow);
        // Installs the menus on the owning frame, so a PDFViewer must be built with a JFrame that
        // is not null.
        this.parent.setJMenuBar(jMenuBar1);        
        
        setVisible(true);

        // Prepare the file chooser on the event dispatch thread, before any click can reach it
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                chooser = new JFileChooser((File)null);
                chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf");
                    }
                    public String getDescription() {
                        return "PDF files (*.pdf)";
                    }
                });
            }
        });
           
    }
    
    /**
     * Loads the given file. If it is null, a file chooser is displayed and the
     * chosen file is loaded, otherwise simply returns.
     */
    public void loadPDF(final File f) {
        // A null file opens the chooser; a non-null file is loaded directly, with no password.
        loadPDF(f, null);
    }

    /**
     * This loads a PDF with the given password. If it is wrong or missing, the user is prompted
     * if necessary. Otherwise the same as {@link #loadPDF(File)}.
     */
    public void loadPDF(File f, String password) {
        // If the chooser is cancelled f stays null and the method does nothing; repaint clears the
        // area the dialog covered.
        if (f == null && chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            repaint();
            f = chooser.getSelectedFile();
        }
        if (f != null) {
            final File f2 = f;
            // Reading and frame creation are deferred to the event dispatch thread, so this method
            // returns before the document is open.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        PDFReader pdfr = null;
                        try {
                            pdfr = new PDFReader(f2, password);
                        } catch (PasswordException ex) {
                            // A password that is missing or wrong opens a dialog; if the user
                            // never supplies a valid one, pdfr stays null and no frame is added.
                            PasswordDialog pd = new PasswordDialog(parent, f2);
                            repaint();
                            if (pd.isValidPassword())
                                pdfr = pd.getReader();
                        }
                        if (pdfr != null) {
                            addDocumentFrame(new PDF(pdfr), f2.getName());
                        }
                    } catch (Exception ex) {
                        // Any other failure resyncs the toolbar with whichever frame is still
                        // selected before the error dialog is shown.
                        activeFrameChanged();
                        ErrorInfo.displayThrowable(ex, "Open Document Error", parent);
                    }
                }
            });
        }
    }


    /**
     * This displays a PDF object in a Frame. If the name is null, the framed is titled with the
     * Title of the document, or failing that, left blank.
     */    
    public void loadPDF(final PDF pdf, final String name) {
        if (pdf != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // With no name given, the document's Title entry from its info is used as the
                    // frame title.
                    addDocumentFrame(pdf, name == null ? (String)pdf.getInfo("Title") : name);
                }
            });            
        }
    }
    
    /**
     * Creates the internal frame, cascades its position, maximizes it over the others, and only
     * then gives it the title and document.
     */
    private void addDocumentFrame(PDF pdf, String title) {
        PDFDocumentFrame iframe = new PDFDocumentFrame();
        iframe.setFrameIcon(BFO16);
        // Offset grows 30 pixels right and 20 down per frame: with frameCounter 3 the frame sits
        // at (90, 60) with size 400x200.
        iframe.setBounds(frameCounter*30, frameCounter*20, INITWIDTH, INITHEIGHT);
        frameCounter = (frameCounter+1)%10;
        iframe.addInternalFrameListener(iframe.new FrameListener());

        try {
            JInternalFrame[] frames = desktop.getAllFrames();
            // Un-maximizes every existing frame first so that only the new one is maximized
            // afterwards.
            for (int i=0 ; i<frames.length ; i++) {
                 frames[i].setMaximum(false);
            }
            desktop.add(iframe);
            iframe.show();
            iframe.setMaximum(true);
        } catch (PropertyVetoException pv) {}
            
        iframe.setTitle(title);
        iframe.setDocument(pdf);
    }
    
    /**
     * Must run after any change of selection; activeFrame is assigned first so the zoom combo
     * event fired by setSelectedItem reaches the new frame.
     */
    private void activeFrameChanged() {         // Enable/disable menu and button bar as necessary
        activeFrame = (PDFDocumentFrame)desktop.getSelectedFrame();
        mCascade.setEnabled(activeFrame != null);
        mTiff.setEnabled(activeFrame != null);
        if (activeFrame != null)
            cboZoom.setSelectedItem(activeFrame.getPercent());
        cboZoom.setEnabled(activeFrame != null);
        filePrintButton.setEnabled(activeFrame != null);
    }
    
    /**
     * Restores and un-iconifies every frame and lays them out diagonally at their initial size,
     * then reselects the frame that was active.
     */
    private void cascadeFrames() {
        try {    
        JInternalFrame[] iframes = desktop.getAllFrames();
            JInternalFrame active = desktop.getSelectedFrame();
            
            // must get through all the frames in a backwards to preserve order
            for (int x=0, y=0, i=iframes.length-1 ; i>=0 ; i--, x+=20, y+=20) {
                iframes[i].setMaximum(false);
                iframes[i].setIcon(false);
                iframes[i].setBounds(x, y, INITWIDTH, INITHEIGHT);
            }
            // Reselecting keeps the same document active, since resizing the frames can leave the
            // desktop's selection changed.
            if (active != null)
                desktop.setSelectedFrame(active);
        } catch (PropertyVetoException pv) {}
    }

    /**
     * Returns a new PDFViewer frame.
     */
    public static PDFViewer newPDFViewer() {
        // Builds the top-level window, puts the viewer at its center, and exits the JVM when the
        // window is closed.
        JFrame jframe = new JFrame("BFO");
        jframe.setIconImage(BFO16.getImage());
        PDFViewer pdfviewer = new PDFViewer(jframe);
        jframe.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        jframe.getContentPane().add("Center", pdfviewer);
        jframe.pack();
        java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Dimension win = jframe.getSize();
        // Centers the packed window on screen: a 500x560 window on a 1920x1080 screen goes to
        // (710, 260); max(0, ...) keeps a window larger than the screen at the top-left corner.
        jframe.setLocation(Math.max(0, (screen.width - win.width) / 2), Math.max(0, (screen.height - win.height) / 2));
        jframe.setVisible(true);
        return pdfviewer;
    }
    
    /**
     * Usage: java org.galteza.pdf2.viewer.PDFViewer [&lt;file&gt;]<br>
     * Runs the PDF reader, with an optional file to display.
     */
    public static void main(String[] args) {
        File f = null;
        if (args.length > 0) {
            try {
                // Accepted forms are "file", "-license key" and "-license key file"; more than
                // three arguments or "-help" print the usage.
                if (args.length > 3 || args[0].equals("-help")) {
                    throw new Exception();
                }
                // With one or three arguments the last one is the file; an unreadable path only
                // prints a warning and the viewer still opens empty.
                if (args.length == 1 || args.length == 3) {
                    String file = args[args.length - 1];
                    f = new File(file);
                    if (!f.isFile() || !f.canRead()) {
                        System.err.println("PDFViewer: Unable to read \""+file+"\"");
                        f = null;
                   }
                }
                if (args[0].equals("-license")) {
                    // A lone "-license" throws when reading args[1], which is caught below and
                    // prints the usage.
                    PDF.setLicenseKey(args[1]);
                }
            } catch (Exception ex) {
                System.err.println("Usage: java org.galteza.pdf2.viewer.PDFViewer [< file>]");
                return;
            }
        }
        final File f2 = f;
        // The window is built on the event dispatch thread, so the chooser task queued in the
        // constructor runs before any later events.
        SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
            		PDFViewer pv = newPDFViewer();
                    if (f2 != null)
                        pv.loadPDF(f2);
        		}
        });
    }

    /**
     * Internal frame for one document: a split pane with bookmark/thumbnail tabs on the left and
     * the scrolling viewport on the right, and page navigation below.
     */
    private class PDFDocumentFrame extends JInternalFrame implements PDFViewport.ViewportObserver 
    {
        private JFormattedTextField tfPages;
        private JSplitPane splitPane;
        private JTabbedPane tabbedPane;
        private JPanel navigatePanel;
        private JButton btnMoveFirst;
        private JButton btnMoveLast;
        private JButton btnMoveLeft;
        private JButton btnMoveRight;
        private PDFScrollPane pdfPanel;

        private PDFViewport pdfViewport;
        private OutlinePanel pdfOutlinePanel;
        private ThumbsPanel pdfThumbsPanel;

        private PDF document;
        /**
         * Zero-based page index; it is resynced from the viewport in viewportChanged after each
         * viewport change.
         */
        private int currentPage = 0;
        private JScrollBar verticalSB;
        private JScrollBar horizontalSB;

        PDFDocumentFrame() 
        { 
            // Resizable, closable, maximizable and iconifiable.
            super("", true, true, true, true); 
            setBackground(Color.gray);
            pdfPanel = new PDFScrollPane();
            pdfViewport = pdfPanel.getViewport();
            // Quality rendering, bicubic interpolation and antialiasing for shapes and text are
            // applied to all page drawing in this viewport.
            RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            pdfViewport.setRenderingHints(hints);

            navigatePanel = new JPanel();
            navigatePanel.setBorder(BorderFactory.createEtchedBorder());
            btnMoveFirst = new JButton("| <");
            btnMoveLeft = new JButton("<");
            btnMoveRight = new JButton(">");
            btnMoveLast = new JButton("> |");
            
            tabbedPane = new JTabbedPane(javax.swing.JTabbedPane.LEFT);

            pdfOutlinePanel = new OutlinePanel(pdfViewport);
            pdfOutlinePanel.setOpaque(true);
            tabbedPane.addTab("Bookmarks", null, pdfOutlinePanel, "Bookmarks");
            pdfThumbsPanel = new ThumbsPanel(pdfViewport);
            tabbedPane.addTab("Pages", null, pdfThumbsPanel, "Pages");
            tabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    JTabbedPane pane = (JTabbedPane)e.getSource();
                    // Thumbnails are given the document only when the Pages tab (index 1) is
                    // selected, so they are not built until the user asks for them.
                    if (pane.getSelectedIndex() == 1)
                        pdfThumbsPanel.setDocument(document);
                }
            });
            tabbedPane.setSelectedIndex(0);

            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabbedPane, pdfPanel);
            splitPane.setOneTouchExpandable(true);
            // Divider at 0 hides the tab panel at first; the one-touch arrows expand it.
            splitPane.setDividerLocation(0);
            splitPane.setDividerSize(10);
            splitPane.setResizeWeight(0.0);
            splitPane.setContinuousLayout(true);
            getContentPane().add(splitPane, BorderLayout.CENTER);
            
            btnMoveFirst.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // First and Last set the page directly; Left and Right step by one and rely on
                    // viewportChanged disabling them at the first and last page.
                    currentPage = 0;
                    pdfViewport.setPageNumber(currentPage);
                }
            });
            navigatePanel.add(btnMoveFirst);
            
            btnMoveLeft.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    currentPage--;
                    pdfViewport.setPageNumber(currentPage);
                }
            });
            navigatePanel.add(btnMoveLeft);
            
            tfPages = new JFormattedTextField();
            tfPages.setPreferredSize(new java.awt.Dimension(70, 21));
            tfPages.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            tfPages.setEditable(true);
            tfPages.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        try {
                            String s = tfPages.getText();
                            // Strips the " of N" suffix the field shows: "3 of 10" becomes "3",
                            // i.e. page index 2.
                            if (s.indexOf("of") > 0)
                                s = s.substring(0, s.indexOf("of") - 1);
                            int page = Integer.parseInt(s.trim()) - 1;
                            // Out of range or unchanged pages throw, so the catch restores the
                            // field text; "12" in a 10 page document gives index 11 and the field
                            // resets to e.g. "3 of 10".
                            if (page < 0 || page >= document.getNumberOfPages() || page == currentPage)
                                throw new RuntimeException();
                            currentPage = page;
                            pdfViewport.setPageNumber(currentPage);
                        } catch (Exception ex) {
                            tfPages.setText((currentPage + 1) + " of " + document.getNumberOfPages());
                        }
                    }
                }
            });
            tfPages.addFocusListener(new java.awt.event.FocusAdapter() {
                public void focusGained(java.awt.event.FocusEvent evt) {
                    // Selecting all on focus lets a typed page number replace the "N of M" text.
                    tfPages.selectAll();
                }
            });
            navigatePanel.add(tfPages);
            
            btnMoveRight.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    currentPage++;
                    pdfViewport.setPageNumber(currentPage);
                }
            });
            navigatePanel.add(btnMoveRight);
            
            btnMoveLast.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    currentPage = document.getNumberOfPages() - 1;
                    pdfViewport.setPageNumber(currentPage);
                }
            });
            navigatePanel.add(btnMoveLast);
            
            navigatePanel.setVisible(false);
            getContentPane().add(navigatePanel, BorderLayout.SOUTH);
            setTitle("BFO - [" + title + "]");
            splitPane.setVisible(true);
            navigatePanel.setVisible(true);
            // Both the thumbnail panel and this frame are told of viewport changes; this frame's
            // callback is viewportChanged.
            pdfViewport.addObserver(pdfThumbsPanel);
            pdfViewport.addObserver(this);
        }


        /**
         * Must run after the frame is built; outline and viewport get the document now, thumbnails
         * only when their tab is selected.
         */
        void setDocument(PDF pdf) {
            document = pdf;
            pdfViewport.setDocument(document);
            pdfOutlinePanel.setDocument(document);
        }
        
        void setPercent(String percent) {
            // Text without "%" gets one, so "150" and "150%" are both handled.
            if (percent.indexOf("%") < 0)
                percent += "%";
            if (document != null) {
                if (percent.indexOf("%") >= 0)
                    percent = percent.substring(0, percent.lastIndexOf("%"));
                percent = percent.trim();
                try {
                    // 100% equals 72 DPI: "150" gives 150 × 0.72 = 108 DPI; text that does not
                    // parse is ignored and leaves the zoom unchanged.
                    float dpi = Float.parseFloat(percent) * .72f;
                    pdfViewport.setDPI(dpi);
                } catch (Exception ex) {}
            }
        }

        public String getPercent() {
            // This reverses setPercent, rounds to one decimal place (dropping ".0") and appends "%". For example 108
            // DPI gives "150%", which matches a combo entry so setSelectedItem can select it.
            double p = Math.round(pdfViewport.getDPI() / 72.0 * 1000) / 10.0;
            return (p == Math.rint(p) ? String.valueOf((long)p) : String.valueOf(p)) + "%";
        }

        public void print() {
            if (document != null)
                pdfViewport.print();
        }

        public PDFViewport getViewPort() {
            return pdfViewport;
        }
        
        /**
         * Runs after each viewport change; reads the current page back from the viewport and
         * updates the buttons, the page field and the zoom combo.
         */
        public void viewportChanged(double orientation, double dpi)
        {
            if (document != null) {
                currentPage = pdfViewport.getPageNumber();
                // Next and Last are disabled on the final page and First and Previous on page 0,
                // which keeps the stepping buttons in range.
                btnMoveRight.setEnabled(currentPage != document.getNumberOfPages() - 1);
                btnMoveLast.setEnabled(currentPage != document.getNumberOfPages() - 1);
                btnMoveLeft.setEnabled(currentPage != 0);
                btnMoveFirst.setEnabled(currentPage != 0);
                tfPages.setText((currentPage + 1) + " of " + document.getNumberOfPages());
                // Setting the combo fires its listener, which reapplies the same zoom to
                // activeFrame.
                cboZoom.setSelectedItem(getPercent());
            }
        }        
        
        /**
         * Tells the user in a modal dialog that a TIFF was written.
         */
        public void writeAsTIFFComplete() {
            JOptionPane.showMessageDialog(this, "TIFF created successfully", "PDF to TIFF", JOptionPane.INFORMATION_MESSAGE);
        }
        
        /**
         * Keeps the viewer's shared state in step with this frame's lifecycle.
         */
        class FrameListener extends InternalFrameAdapter
        {
            public void internalFrameClosing(InternalFrameEvent evt) {
                dispose();
                desktop.remove(evt.getInternalFrame());
                // Adding 9 mod 10 steps the counter back by one, e.g. 0 becomes 9, so the next new
                // frame reuses the closed frame's offset.
                frameCounter = (frameCounter+9)%10;
                // Called after removal so the toolbar follows whichever frame, if any, is now
                // selected.
                activeFrameChanged();
            }

            public void internalFrameActivated(InternalFrameEvent evt) {
                activeFrameChanged();
            }
        }
    }

}
