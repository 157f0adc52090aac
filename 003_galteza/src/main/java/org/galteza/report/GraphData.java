package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Implements the data element of a graph. It can have no child nodes.
 */
class GraphData extends Node {
  public GraphData(Map atts) throws SAXException {
    super(atts);
  }
  /**
   * Any child is a hard InternalError here, not a warning.
   */
  public void addKid(Node kid) {
    throw new InternalError(("<" + getTag() + "> can have no children"));
  }
}
