/*
 * Lays out the block children of a report body onto a growing list of Page objects, then draws
 * those pages through the base Node drawing. draw walks the sibling chain group by group:
 * skipUnsplittable finds the run of blocks that must stay together, measureHeight sizes that run
 * at the current page width, and the run is placed, split or moved to a fresh page depending on
 * the height left. newPage merges the body's attributes with per-page ones, gives each page the
 * running page number and an id, registers it with the document and makes its m current. After
 * layout, kids is replaced by pages before super.draw runs.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

final class Body extends Node {

    private boolean pageStarted;
    /**
     * Pages in creation order, filled only by newPage; draw swaps this list in as kids.
     */
    private List pages;
    /**
     * Number the next newPage call assigns, post-incremented on each call; starts at 1 unless an
     * attribute or a PageBreak sets it.
     */
    private int pageNumber;
    /**
     * Set through setXMP and applied only to the first page draw creates.
     */
    private String xmp;

    private static String[] messageTexts = {decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};

    /**
     * The key removed first is the one newPage later fills with the page id. If the page number
     * attribute is missing or not an integer, parseInt throws before the remove, so the number
     * stays 1 and that attribute stays in place.
     */
    public Body(Map newAtt) throws SAXException {
        super(newAtt);
        pages = new ArrayList();
        getOrigAttributes().remove(messageTexts[3]);
        pageNumber = 1;
        try {
            pageNumber = Integer.parseInt((String)
                    getOrigAttributes().get(messageTexts[1]));
            getOrigAttributes()
                    .remove(messageTexts[1]);
        } catch (Exception e) {
        }
    }

    /**
     * Absolute and non-AbstractBlock children only produce a warning and are dropped, which lets
     * draw cast every kid to AbstractBlock.
     */
    public void addKid(Node n) throws SAXException {
        if (n.isAbsolute()) {
            document.warning("" + getTag() + messageTexts[12] + n);
        } else if (!(n instanceof AbstractBlock)) {
            document.warning("" + getTag() + messageTexts[11]
                    + n);
        } else
            super.addKid(n);
    }

    /**
     * Zero until draw has run, since pages are only created there.
     */
    public int getNumPages() {
        return pages.size();
    }

    public final void draw() throws SAXException {
        if (kids.size() == 0)
            return;
        if (debug)
            debugLog(messageTexts[34]);
        if (debug)
            debugLog(messageTexts[30] + kids.size()
                    + messageTexts[28]);

        // The first page gets no extra attributes and a generated id.
        Page page = newPage(new HashMap(), null);
        page.setXMP(xmp);
        boolean top = true;
        float available = page.getHeight();

        AbstractBlock node = (AbstractBlock) kids.get(0);
        while (node != null) {

            if (debug)
                debugLog(messageTexts[27] + node + messageTexts[32] + page.kids);
            // The group runs from node to lastNode and is measured at this page's width before any
            // placement decision.
            AbstractBlock lastNode = skipUnsplittable(node);
            float actualHeight = measureHeight(node, lastNode, page);

            if (top) { // Drop the top margin of the first block on a page
                actualHeight -= node.mt;
                node.h -= node.mt;
                node.mt = 0;
            }
            if (debug)
                debugLog(messageTexts[13] + node
                        + messageTexts[35] + lastNode + messageTexts[20]
                        + actualHeight + messageTexts[23] + available
                        + messageTexts[15] + lastNode.mb
                        + messageTexts[26] + lastNode.h);

            // The group overflows even without lastNode's bottom margin, yet everything before
            // lastNode fits, so lastNode is split to fill the gap. Example: available 100,
            // actualHeight 130, lastNode.h 50, mb 5 gives 125 > 100 and 80 < 100, so split(20) is
            // called and actualHeight becomes 80 plus the new lastNode.h.
            if (actualHeight - lastNode.mb > available
                    && actualHeight - lastNode.h < available) {
                if (debug)
                    debugLog(messageTexts[17]);
                float lastPageHeight = actualHeight - lastNode.h;
                boolean reverted = lastNode == node;
                // A page-break-inside value equal to messageTexts[31] skips the split; lastNode is
                // unchanged and actualHeight is recomputed to the same value.
                if (!messageTexts[31]
                        .equals(lastNode
                                .getAttribute(Atts.PAGE_BREAK_INSIDE)))
                    lastNode = lastNode.split(available
                            - lastPageHeight);
                actualHeight = lastPageHeight + lastNode.h;
                // When the group was a single node, node must point at the split result too, so
                // the placing loop starts and stops on it.
                if (reverted)
                    node = lastNode;
                if (debug)
                    debugLog(messageTexts[16] + node
                            + messageTexts[35] + lastNode + messageTexts[20]
                            + actualHeight + messageTexts[23] + available
                            + messageTexts[15] + lastNode.mb
                            + messageTexts[26] + lastNode.h);
            }

            // Still too tall on a page that already holds content: close it, open one with the
            // same attributes and retry the same group at the top. On a page where top is true the
            // group is placed anyway, so an oversized block cannot cause an endless run of empty
            // pages.
            if (actualHeight - lastNode.mb > available && !top) {
                if (debug)
                    debugLog(messageTexts[22]);
                page.noop();
                page = newPage(page.getOrigAttributes(), null);
                top = true;
                available = page.getHeight();
                continue;
            }

            // Places node through lastNode on the page; afterwards splitAfterPrevious holds
            // lastNode's canSplitAfter value and nextNode is the sibling after lastNode.
            int splitAfterPrevious = node.canSplitAfter();
            AbstractBlock nextNode = node;
            while (node != null) {
                if (debug)
                    debugLog(messageTexts[19] + node + messageTexts[35] + page + messageTexts[18] + splitAfterPrevious);
                nextNode = (AbstractBlock) node.getNextSibling();
                top = false;
                page.addKidToPage(node);
                if (node == lastNode)
                    break;
                node = nextNode;
                if (node != null)
                    splitAfterPrevious = node.canSplitAfter();
            }
            available = available - actualHeight;

            // A value below 2 with space left keeps filling the same page; any other case opens a
            // new page.
            if (splitAfterPrevious < 2 && available > 0) {
                node = nextNode;
                continue;
            }
            if (debug)
                debugLog(messageTexts[29] + splitAfterPrevious
                        + messageTexts[21]
                        + available + messageTexts[14] + node
                        + messageTexts[25] + nextNode
                        + "");

            // A PageBreak sets the next page number, supplies the new page's attributes, id and
            // XMP, and is itself skipped rather than laid out.
            if (nextNode instanceof PageBreak) {
                try {
                    pageNumber = Integer.parseInt((String) nextNode
                            .getOrigAttributes().get(messageTexts[1]));
                } catch (Exception e) {
                }
                page.noop();
                page = newPage(nextNode.getOrigAttributes(),
                        nextNode.getId());
                page.setXMP(((PageBreak) nextNode).metadata);
                nextNode = (AbstractBlock) nextNode.getNextSibling();
            } else {
                page.noop();
                page = newPage(page.getOrigAttributes(), null);
            }
            // pages.size() already counts the page just opened. With code 4 after one filled page
            // the size is 2, even, so another page is opened and the content starts on the third;
            // with code 3 the same size adds nothing.
            if ((splitAfterPrevious == 3 && (pages.size() % 2) != 0)
                    || (splitAfterPrevious == 4 && (pages.size() % 2) == 0)) {
                page.noop();
                page = newPage(page.getOrigAttributes(), null);
            }
            node = nextNode;
            available = page.getHeight();
            top = true;
            if (node != null)
                node.becomeFirstSibling();

        }

        if (debug)
            debugLog(messageTexts[33]);
        // Pages now stand in for the body's blocks, each page holding the blocks passed to
        // addKidToPage.
        kids = pages;
        super.draw();
        if (debug)
            debugLog(messageTexts[24]);
    }

    /**
     * Returns the last node of a run linked by canSplitAfter() == 1, stopping at the final
     * sibling; returns startNode itself when it allows a split after it.
     */
    private AbstractBlock skipUnsplittable(AbstractBlock startNode)
            throws SAXException {
        float total = 0f;
        AbstractBlock endNode = startNode;
        // Advance while the node must stay together with the following one
        while (endNode.canSplitAfter() == 1 && endNode.getNextSibling() != null)
            endNode = (AbstractBlock) endNode.getNextSibling();
        return endNode;
    }

    /**
     * Gives each node from firstNode to lastNode the page's m and a width of page.w minus
     * page.edgew(), lets it compute h, and sums the h values; lastNode must be reachable through
     * getNextSibling from firstNode.
     */
    private float measureHeight(AbstractBlock firstNode,
            AbstractBlock lastNode, Page page) throws SAXException {
        if (debug)
            debugLog(messageTexts[7] + firstNode
                    + messageTexts[8] + lastNode + messageTexts[9] + page);
        float actualHeight = 0f;
        AbstractBlock currentNode = firstNode;
        while (true) {
            currentNode.setPage(page.m);
            currentNode.setWidth(page.w
                    - page.edgew());
            currentNode.setHeight();
            actualHeight += currentNode.h;
            if (currentNode == lastNode)
                break;
            currentNode = (AbstractBlock) currentNode.getNextSibling();
        }

        if (debug)
            debugLog(messageTexts[10] + actualHeight);
        return actualHeight;
    }

    /**
     * atts override the body's original attributes. Without newID the id is messageTexts[2]
     * followed by the number, and the number is post-incremented, so a body starting at 1 yields
     * pages 1, 2, 3. The previous page's style is passed to the new Page, and the body's m is
     * switched to the new page's m.
     */
    private Page newPage(Map atts, String newID) throws SAXException {
        if (debug)
            debugLog(messageTexts[4]);

        Map pageAtt = new HashMap(getOrigAttributes());
        pageAtt.putAll(atts);
        pageAtt.put(messageTexts[0], this);
        pageAtt.put(messageTexts[6], getTag());
        if (newID == null)
            newID = messageTexts[2] + pageNumber;
        pageAtt.put(messageTexts[1], new Integer(pageNumber++));
        pageAtt.put(messageTexts[3], newID);
        Page page = new Page(pageAtt, pages.isEmpty() ? null : ((Page) pages.get(pages.size() - 1)).m.getStyle());
        pages.add(page);
        document.registerID(newID, page);
        pageStarted = true;
        if (debug)
            debugLog(messageTexts[5]);

        m = page.m;
        return page;
    }
    
    public void setXMP(String newxmp) {
        this.xmp = newxmp;
    }

    /**
     * A one-character string is XORed with a fixed value here before decodeString applies its own
     * pass.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 34;
        return chars;
    }

    /**
     * XORs each character in place with a repeating five-entry key, then interns the resulting
     * string.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, m = chars.length; i < m; i++)
            chars[i] ^= (new int[] { 66, 55, 64, 22, 34, })[i % 5];
        return new String(chars).intern();
    }

}
