/*
 * Converts a link string into a PDFAction, returning null when the string is null or nothing can
 * be resolved. A "pdf:playsound(" string becomes a sound action, and any other "pdf:" string
 * becomes a named action. A "#id" string becomes either a registered named action or a jump to the
 * element's page, and anything else becomes a URL action resolved through the document.
 */
package org.galteza.report;

import org.galteza.pdf.PDFAction;
import org.galteza.pdf.PDFSound;
import org.xml.sax.SAXException;

class ActionParser {

    private ActionParser() {}

    /**
     * Points of margin kept around a target block when building jump and fit actions.
     */
    private static final int PADDING = 10;

    /** 
     * Turns an action string ("pdf:...", "#id[?query]" or a URL) into a PDFAction
     */
    public static PDFAction parse(String action, Document document) throws SAXException {
        if(document.debug) 
            document.debugLog("in Action.parse action=\""+action+"\"");
        PDFAction a = null; 
        if (action != null) 
            if(action.startsWith("pdf:")) {
                if(action.startsWith("pdf:playsound(")) {
                    // Cuts the 14-character prefix "pdf:playsound(" and the final character, so
                    // "pdf:playsound(a.wav)" yields "a.wav"; an unknown sound leaves the result
                    // null.
                    PDFSound sound = document.getSoundResource(document.toURL(action.substring(14,action.length()-1)));
                    if(sound!=null)
                        a = PDFAction.playSound(sound);
                } else 
                    a = PDFAction.named(action.substring(4));
            } else if(action.startsWith("#")) {
                String id = action.substring(1);
                // The whole text after '#', query included, is tried first as a registered action
                // name.
                a = (PDFAction) document.getPDF().getNamedActions().get(id);
                if(a==null) {
                    String query = "";
                    // Splits only when '?' is past the first character: "a?zoom=fit" gives id "a"
                    // and query "zoom=fit".
                    if(id.indexOf("?")>0) {
                        query = id.substring(id.indexOf("?")+1);
                        id = id.substring(0,id.indexOf("?"));
                    }
                    if(document.debug)
                        document.debugLog("Searching for node \""+id+"\" (query=\""+query+"\")");
                    AbstractBlock e = (AbstractBlock) document.getNodeByID(id);
                    if(e!=null) {
                        if(query.equals("zoom=fit")) {
                            if(e instanceof Page) {
                                a = PDFAction.goToFit(e.page);
                            } else {
                                // PDF y grows upward, so the rectangle bottom is page height minus
                                // the block's bottom edge: with height 800, y 100 and h 50 it is
                                // 800-160=640, and the box is w+20 by 70.
                                a = PDFAction.goToFitRectangle(e.page, 
                                                               e.x-PADDING, 
                                                               e.page.getHeight()-(e.y+e.h+PADDING), 
                                                               e.w+PADDING+PADDING, 
                                                               e.h+PADDING+PADDING);
                            }
                        } else {
                            if(e instanceof Page) {
                                a = PDFAction.goTo(e.page, 0, e.page.getHeight(), 0);
                            } else {
                                a = PDFAction.goTo(e.page, 0, e.page.getHeight()-e.y+PADDING, 0);
                            }
                        }
                        // Registers the plain action so later plain links to the same id reuse it.
                        if(query.length()==0)
                            document.getPDF().setNamedAction(id, a);
                    } else {
                        document.warning("No element matching href \""+action+"\"");
                    }
                }
            } else             
                a = PDFAction.goToURL(document.toURL(action));
        if(document.debug)
            document.debugLog("out Action.parse action=\""+a+"\"");
        return a;
    }
}
