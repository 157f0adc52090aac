package org.galteza.pdf;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

/**
 * An object representing a Bookmark in the Bookmarks panel.
 * This object 
 * holds all the properties of the bookmark, including its
 * name, the optional action of selecting it and
 * child elements to be displayed beneath the bookmark. The
 * elements of the list of children are themselves PDFBookmarks.
 */
public class PDFBookmark extends PdfDictionary {

   private PDF document; // Needed to track underlying Named Destination if action is changed
   private PDFBookmarkList children;
   private boolean open;

   /**
    * Creates the outline root: a dictionary of type "Outlines" that has no title or action of its
    * own.
    */
   PDFBookmark(PDF document) {
      super("Outlines");
      updateDocument(document);
      try {
         this.children = new PDFBookmarkList(this);
      } catch (ClassNotFoundException e) {
      }
   }

   PDFBookmark(PDF document, PdfDictionary parent) {
      super(document, parent);
      updateDocument(document);
      setEntry("Type", new PDFName("Outlines"));
      try {
         this.children = new PDFBookmarkList(this);
      } catch (ClassNotFoundException e) {
      }
   }
   
   /**
    * If the bookmark moves to a different document, any named destination is resolved first, while
    * the old document's named actions can still be looked up. The first assignment, or assigning
    * the same document again, skips this.
    */
   private void updateDocument(PDF document) {
      if (this.document != null && this.document != document) {
         PDFAction action = getAction();
         if (action != null) {
            action.resolveNamedDestination();
         }
      }
      this.document = document;
   }
   
   /**
    * Create a new PDFBookmark, with the specified name and
    * action. 
    * @param name the name used to describe the contents of the page named by the Bookmark
    * @param action The PDFAction invoked by clicking on the Bookmark
    */
   public PDFBookmark(String name, PDFAction action) {
      this(name, action, false);
   }

   /**
    * Create a new PDFBookmark, with the specified name,
    * action, and expanded/contracted state
    * @param name the name used to describe the contents of the page named by the Bookmark
    * @param action The PDFAction invoked by clicking on the Bookmark
    * @param open <code>true</code> to display any inferior levels of the bookmark hierarchy, <code>false</code> otherwise
    */
   public PDFBookmark(String name, PDFAction action, boolean open) {
      try {
         this.children = new PDFBookmarkList(this);
      } catch (ClassNotFoundException e) {
      }
      setIndirect();
      setName(name);
      setAction(action);
      this.open = open;
   }

   /**
    * Return all the children of this Bookmark. The 
    * list of children is <i>live</i>, allowing Bookmarks
    * to be added and removed to the list using the normal
    * <code>List</code> accessor methods.
    */
   public List getBookmarks() {
      return children;
   }

   /**
    * Set the colour of this Bookmark entry
    * @param c the color to show this bookmark in within the Bookmarks panel
    */
   public void setColor(Color c) {
      setEntry("C", new PDFArray(c));
   }

   /**
    * Set the font style for this Bookmark entry
    * @param italic <code>true</code> to show this Bookmark in italics
    * @param bold <code>true</code> to show this Bookmark in bold
    */
   public void setStyle(boolean italic, boolean bold) {
      // The flags are italic = 1 and bold = 2, so italic and bold together give 3.
      setEntry("F", new PDFNumber((italic ? 1 : 0) + (bold ? 2 : 0)));
   }

   /**
    * Set the action executed by clicking on this
    * bookmark. A value of <code>null</code> removes any
    * action from the bookmark.
    * @param action The PDFAction to invoke
    */
   public void setAction(PDFAction action) {
      if (action != null) {
         setEntry("A", action);
      } else {
         removeEntry("A");
      }
   }

   /**
    * Get the PDFAction to invoke when this bookmark
    * is selected
    */
   public PDFAction getAction() {
      // Converts a stored "Dest" entry into an "A" action on first access and then removes "Dest",
      // so the conversion happens only once. A string or name destination is looked up in the
      // document's named actions. An unknown name throws IllegalStateException and leaves "Dest"
      // in place. Any other destination is treated as an explicit array.
      PDFObject d = getEntry("Dest");
      if (d != null) {
         if (d instanceof PDFString2 || d instanceof PDFName) {
            Object o = null;
            String dest = d instanceof PDFString2 ? ((PDFString2)d).getContent() : ((PDFName)d).getContent();
            PDFAction oa = (PDFAction)document.getNamedActions().get(dest);
            if (oa != null) {
               setEntry("A", oa);
            } else {
               throw new IllegalStateException("Unknown named action '" + dest + "'");
            }
            removeEntry("Dest");
         } else {
            setEntry("A", new PDFAction((PDFArray)d));
            removeEntry("Dest");
         }
      }
      return (PDFAction)getEntry("A");
   }

   /**
    * Set the name that will be displayed in 
    * the bookmark.
    * @param name the text to use to describe the destination of the bookmark
    */
   public void setName(String name) {
      if (name == null) {
         throw new IllegalArgumentException("Bookmark name must be specified");
      }
      setEntry("Title", new PDFString2(name, true));
   }

   /**
    * Get the name displayed in this bookmark
    * @return the text used to describe the destination of the bookmark
    */
   public String getName() {
      return ((PDFString2)getEntry("Title")).getContent(true);
   }

   /**
    * Rebuilds the First/Last/Prev/Next/Parent links from the live child list on every call,
    * recursing through all descendants. "Count" is positive when the bookmark is open and negative
    * when it is closed. The return value counts this entry plus its visible descendants. For
    * example, an open bookmark with two childless children gets Count 2 and returns 3. If it is
    * closed, it gets Count -2 and returns 1.
    */
   int countVisible() {
      int visible = 0;
      if (children.size() != 0) {
         PDFBookmark[] bookmarks = (PDFBookmark[]) children.toArray(new PDFBookmark[0]);
         setEntry("First", bookmarks[0]);
         setEntry("Last", bookmarks[bookmarks.length - 1]);
         for (int i = 0; i < bookmarks.length; i++) {
            if (i != 0)
               bookmarks[i].setEntry("Prev", bookmarks[i - 1]);
            else
               bookmarks[i].removeEntry("Prev");
            if (i != bookmarks.length - 1)
               bookmarks[i].setEntry("Next", bookmarks[i + 1]);
            else
               bookmarks[i].removeEntry("Next");
            bookmarks[i].setEntry("Parent", this);
            visible += bookmarks[i].countVisible();
         }
         // A bookmark with no children never gets a "Count" entry written here.
         setEntry("Count", new PDFNumber(open ? visible : -visible));
      } else {
         removeEntry("First");
         removeEntry("Last");
         removeEntry("Count");
      }
      return (open ? visible + 1 : 1);
   }
   
   /**
    * The reverse of countVisible. It reads the "First"/"Next" chain into the live list, then
    * strips the link entries so that the list is the only record of structure. "Count" must be
    * read before it is removed. A missing or non-positive Count means closed.
    */
   void loadChildren() {
      PDFBookmark bm = (PDFBookmark)getEntry("First");
      while (bm != null) {
         children.add(bm);
         bm = (PDFBookmark)bm.getEntry("Next");
      }
      open = getEntry("Count") != null && ((PDFNumber)getEntry("Count")).intValue() > 0;
      removeEntry("First");
      removeEntry("Last");
      removeEntry("Count");
      removeEntry("Next");
      removeEntry("Prev");
      for (Iterator i=children.iterator(); i.hasNext(); ) {
         ((PDFBookmark)i.next()).loadChildren();
      }
   }

   /**
    * Calling getAction here may convert a "Dest" entry as a side effect.
    */
   public String toString() {
      String s = "<bookmark name=\""+getName()+"\"";
      if (getAction() != null) {
         s += " action=\"" + getAction() + "\"";
      }
      return s+"/>";
   }
   
   static PDF getDocument(PDFBookmark bm) {
      return bm.document;
   }
   
   static void setDocument(PDFBookmark bm, PDF document) {
      bm.updateDocument(document);
   }

}
