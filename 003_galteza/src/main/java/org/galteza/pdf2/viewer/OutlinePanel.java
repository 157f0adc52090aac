/*
 * Shows a document's bookmarks as a tree and runs a bookmark's action when it is selected.
 * setDocument builds a fresh tree and starts a one-shot Swing timer; one second later, on the
 * event thread, the timer reads the bookmark list. It fills the tree recursively, or hides the
 * scroll pane when the list is empty. Selection events then pass the chosen node's action to the
 * viewport.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;

class OutlinePanel extends JPanel implements TreeSelectionListener
{
	private JTree outline;
	private DefaultMutableTreeNode root;
	private JScrollPane p_outline;
	private PDFViewport pdfViewport;

	OutlinePanel(PDFViewport pdfViewport)
	{
		this.pdfViewport = pdfViewport;
		setLayout(new BorderLayout());

		p_outline = new JScrollPane();
		add(p_outline,BorderLayout.CENTER);
	}

	public void setDocument(final PDF document)
	{
		// The root holds a plain label rather than a bookmark, so selecting it runs no action (see
		// valueChanged).
		this.root = new DefaultMutableTreeNode("Bookmarks");
		outline = new JTree(root);
		outline.setFont(new Font("SansSerif",Font.PLAIN,12));
		DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
		cellRenderer.setLeafIcon(PDFViewer.BFO16);
		cellRenderer.setOpenIcon(PDFViewer.BFO16);
		cellRenderer.setClosedIcon(PDFViewer.BFO16);
		outline.setCellRenderer(cellRenderer);
		outline.setEditable(false);
		outline.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		outline.addTreeSelectionListener(this);

		// getRowForLocation gives -1 off every row. setCursor resolves to this panel, since the
		// adapter has no such method, so the hand cursor shows only while pointing at a row.
		MouseMotionAdapter adapter = new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e)
			{
				int row = outline.getRowForLocation(e.getX(),e.getY());
				if (row!=-1) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				} else {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		outline.addMouseMotionListener(adapter);
		// Fires once after 1000 ms. A Swing Timer runs on the event dispatch thread, so the tree
		// and scroll pane can be changed here directly.
		Timer t = new Timer(1000,new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (document!=null) {
					final List<?> bookmarks = document.getBookmarks();
					// With no bookmarks the pane is hidden and both root and outline are nulled.
					// They stay null until setDocument is called again.
					if (bookmarks.size()==0) {
						p_outline.setVisible(false);
						p_outline.setViewportView(null);
						root = null;
						outline = null;
					} else {
						p_outline.setVisible(true);
						loadOutline(bookmarks,root);
						p_outline.setViewportView(outline);
						// Row 0 is the root, so expanding it shows the top-level bookmarks.
						outline.expandRow(0);
					}
				}
			}
		});
		t.setRepeats(false);
		t.start();
	}

	/**
	 * Depth-first: each bookmark becomes a PDFTreeNode under node, and a non-null child list is
	 * loaded beneath it. A null list leaves a leaf. Every element must be a PDFBookmark, or the
	 * cast throws ClassCastException.
	 */
	private void loadOutline(final List<?> list, final DefaultMutableTreeNode node)
	{
		Iterator<?> i = list.iterator();
		while(i.hasNext()) {
			final PDFBookmark bookmark = (PDFBookmark)i.next();
			final PDFTreeNode dt = new PDFTreeNode(bookmark);
			node.add(dt);
			final List<?> test = bookmark.getBookmarks();
			if (test!=null) {
				dt.setAllowsChildren(true);
				loadOutline(test,dt);
			}
		}
	}

    public void pageChanged(int pageIndex)
	{
		repaint();
    }

    /**
     * Called whenever the value of the selection changes.
	 */
    public void valueChanged(TreeSelectionEvent e)
	{
		// Single selection mode means the last path component is the one selected node. It can be
		// null when the selection is cleared, and it is not a PDFTreeNode when the root is
		// selected; both cases return early.
		Object node = outline.getLastSelectedPathComponent();
		if (!(node instanceof PDFTreeNode)) {
			return;
		}
		PDFAction pa = ((PDFTreeNode)node).getAction();
		if (pa!=null) {
			pdfViewport.runAction(pa);
		}
	}

	/**
	 * Tree node wrapping a bookmark: the tree shows the bookmark's name and selection uses its
	 * action.
	 */
	class PDFTreeNode extends DefaultMutableTreeNode {
		PDFBookmark bookmark;
		PDFTreeNode(PDFBookmark bookmark) {
			super(bookmark);
			this.bookmark = bookmark;
		}
		public PDFAction getAction() {
			return bookmark.getAction();
		}
		public String toString() {
			return bookmark.getName();
		}
	}


}
