package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Implements a &lt;head&gt; tag and the lists within it.
<br/>
<br/>
 * The &lt;head&gt; tag itself can contain &lt;style&gt;, &lt;macrolist&gt;, &lt;meta&gt; and &lt;bookmarklist&gt; tags,
 * a &lt;bookmarklist&gt; can contain &lt;bookmark&gt; tags and a &lt;macrolist&gt; can contain &lt;macro&gt; tags.
 * Any other child tags are ignored with a warning.
 *
 */
class HeadContainer extends Node {
  public HeadContainer(Map atts) throws SAXException {
    super(atts);
  }
  /**
   * The same class serves <head>, <bookmarklist> and <macrolist>. Which children are allowed
   * depends on this node's own tag. Any other pairing is warned about and dropped.
   */
  public void addKid(Node kid) throws SAXException {
    String tag = kid.getTag();
    boolean ok = ((getTag().equals("head") 
                       && (tag.equals("style") 
                           || tag.equals("macrolist") 
                           || tag.equals("meta") 
                           || tag.equals("bookmarklist")
                          )
                      ) || (getTag().equals("bookmarklist") && (tag.equals("bookmark"))
                      ) || (getTag().equals("macrolist") && tag.equals("macro")));
    if (ok) {
      super.addKid(kid);
    } else {
      document.warning(("<" + getTag() + "> kid is <" + tag + ">: ignoring"));
    }
  }
}
