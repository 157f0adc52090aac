package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galteza.graph.output.Output;

/**
 * A Canvas is a collection of other elements to be drawn. It has no
 * Plane of its own.
 * <p>
 * The {@link #scaleTo(BoundingBox) scaleTo} and {@link #slideTo(BoundingBox,int) slideTo} methods
 * move and resize the Canvas by transforming each element it contains.
 */
 
class Canvas extends GraphElement {

  /**
   * Holds only non-Canvas elements that were not null when added, because add() unpacks any Canvas
   * into its children.
   */
  private List children;
  private boolean fixedAspect = false;
  private boolean removeBackface = true;
  
  public Canvas() {
    this.children = new ArrayList();
  }
  
  public boolean getFixedAspect() {
    return fixedAspect;
  }
  
  public boolean getRemoveBackface() {
    return removeBackface;
  }
  
  public void setFixedAspect(boolean fixedAspect) {
    this.fixedAspect = fixedAspect;
  }
  
  public void setRemoveBackface(boolean removeBackface) {
    this.removeBackface = removeBackface;
  }
  
  /**
   * @return true if this Canvas is "null", ie contains nothing
   */
  public boolean isNull() {
    return children.size() == 0;
  }

  /**
   * Add an element to the Canvas. The children of another Canvas are added one by one.
   * @param gpc the element to add
   */
  public void add(GraphElement gpc) {
    // A Canvas is never stored, only its children, so the list stays flat and split() and plane()
    // are never reached on a child. The other Canvas keeps its own list, so both now hold the same
    // elements.
    if (gpc instanceof Canvas) {
      List list = ((Canvas)gpc).children;
      int size = list.size();
      for (int i = 0; i < size; i++) {
        add((GraphElement)list.get(i));
      }
    }
    else {
      // Empty elements are dropped, and added() runs only for elements that are actually stored.
      if (!gpc.isNull()) {
        children.add(gpc);
        gpc.added();
      }
    }
  }
  
    /**
     * Get a Bounding Box containing all the children of this Canvas.
     */
  public BoundingBox getBoundingBox() {
    int size = children.size();
    // With no children this stays null, so paint() and scaleTo() test for emptiness before calling
    // it.
    BoundingBox bb = null;
    for (int i = 0; i < size; i++) {
      GraphElement child = (GraphElement)children.get(i);
      BoundingBox cbb = child.getBoundingBox();
      bb = (bb==null) ? cbb : bb.superset(cbb);
    }
    return bb;
  }
  
  public void transform(Transform tt) {
    int size = children.size();
    for (int i = 0; i < size; i++) {
      ((GraphElement)children.get(i)).transform(tt);
    }
  }
  
  public GraphElement[] split(Plane plane) {
    throw new Error("Internal Error - can't split a canvas, only it's parts");
  }

  public Plane plane() {
    throw new Error("Internal Error - can't get plane for a canvas, only it's parts");
  }

  public void paint(Output out) {
    if (children.size() == 0) return;
    // The view looks along +z. The large magnitude puts the point of view far from the contents
    // once it is added to the centre below.
    Vector3 viewNormal = new Vector3(0, 0, 1000000);
    // Culled children are taken out of the list for good, so later paints, transforms and bounding
    // boxes see only what is left.
    if (removeBackface) {
      for (Iterator i = children.iterator(); i.hasNext(); ) {
        GraphElement child = (GraphElement)i.next();
        /*
         * Allow a bit of leeway beyond 90 degrees
         */
        double ang = viewNormal.angle(child.plane().normal());

        if (ang > 90.05 && (!(child instanceof Face) || ((Face)child).getNumVertices() != 2)) {
          // (two-vertex faces, ie lines, are never removed)
          i.remove();
        }
      }
    }
    // The tree and the bounding box both use only the children that survived culling.
    if (children.size() == 0) return;
    BspTree tree = new BspTree(children);
    Point pointOfView = getBoundingBox().center();
    pointOfView.moveBy(viewNormal);
    tree.render(pointOfView, out);
  }
    
  public void setAspectLock(int aspect, Point centre) {
    for (int i=0;i<children.size();i++) {
      ((GraphElement)children.get(i)).setAspectLock(aspect, centre);
    }
  }

  /**
   * Scale this canvas to fit in the given bounding box, then centre it inside it.
   * If the aspect is fixed, all axes are scaled by the same amount.
   * 
   * @param box The BoundingBox to fit the newly sized Canvas within.
   */

  public void scaleTo(BoundingBox box) {
    if (children.size() == 0) {
      return;
    }
    BoundingBox cbox = getBoundingBox();
    // True when either box has zero depth. Z is then scaled by the mean of the x and y factors and
    // is not centred.
    boolean linear = box.getDepth()*cbox.getDepth() == 0;
    double scalex = box.getWidth() / cbox.getWidth();
    double scaley = box.getHeight() / cbox.getHeight();
    double scalez = (linear) ? (scalex + scaley)/2 : box.getDepth() / cbox.getDepth();
    // When one of these is 0, don't bother trying to centre
      
    if (fixedAspect) {
      // The smallest factor is used so the contents fit on every axis. Box 200x100 with contents
      // 50x50 gives 4 and 2, so all axes use 2.
      if (linear)
        scalex = scaley = scalez = Math.min(scalex, scaley);
      else
        scalex = scaley = scalez = Math.min(Math.min(scalex, scaley), scalez);
    }
    // Repeat the scaling until the contents fit closely enough, at most 10 passes.
    int runs = 0;
    // Stops once every factor is within 0.99 to 1.0001 of the remeasured box, or after 10 passes.
    while (( scalex > 1.0001 || scaley > 1.0001 || scalez > 1.0001 || scalez < 0.99 || scalex < 0.99 || scaley < 0.99 ) && runs < 10) {
      runs++;
      transform(new Transform(0, 0, 0, scalex, scaley, scalez, 0, 0, 0));
    // try again with the new bounding box.
      cbox = getBoundingBox();
      
      scalex = box.getWidth() / cbox.getWidth();
      scaley = box.getHeight() / cbox.getHeight();
      scalez = (linear) ? (scalex + scaley)/2 : box.getDepth() / cbox.getDepth();
      
      if (fixedAspect) {
        if (linear)
          scalex = scaley = scalez = Math.min(scalex, scaley);
        else
          scalex = scaley = scalez = Math.min(Math.min(scalex, scaley), scalez);
      }
    }
    // OK. We have made it fit within our limits, and now we can just centre it inside.
    double xcentre = ((box.getMinX() - cbox.getMinX()) + (box.getMaxX() - cbox.getMaxX())) / 2;
    // Each axis moves by the mean of the min and max gaps, which lines up the centres. Box y
    // 0..100 with contents 10..50 gives (-10+50)/2 = 20, so the contents end up at 30..70.
    double ycentre = (box.getMinY() - cbox.getMinY() + box.getMaxY() - cbox.getMaxY()) / 2;
    double zcentre = (linear) ? 0 : ( (box.getMinZ() - cbox.getMinZ() + box.getMaxZ() - cbox.getMaxZ()) / 2);
    
    transform(new Transform(0, 0, 0, 1, 1, 1, xcentre, ycentre, zcentre));
  }
  
  /**
   * Slide the BoundingBox of this Canvas into the specified BoundingBox.
   * <p>
   * @param box The BoundingBox to align this Canvas within.
   * @param alignment bit flags: 8 aligns to the minimum x, 2 to the maximum x,
   * 1 to the minimum y, 4 to the maximum y; otherwise the Canvas is centred.
   */
  
  public void slideTo(BoundingBox box, int alignment) {
    double slidex;
    double slidey;
    double slidez;
    if (children.size() == 0) {
      return;
    }
    BoundingBox cbox = getBoundingBox();
    
    // Bit 8 wins over 2 when both are set, and bit 1 wins over 4.
    if ((alignment & 8) == 8)
      slidex = box.getMinX() - cbox.getMinX();
    else if ((alignment & 2) == 2)
      slidex = box.getMaxX() - cbox.getMaxX();
    else
      slidex = ((box.getMinX() - cbox.getMinX()) + (box.getMaxX() - cbox.getMaxX())) / 2;
      
    if ((alignment & 1) == 1)
      slidey = box.getMinY() - cbox.getMinY();
    else if ((alignment & 4) == 4)
      slidey = box.getMaxY() - cbox.getMaxY();
    else
      slidey = ((box.getMinY() - cbox.getMinY()) + (box.getMaxY() - cbox.getMaxY())) / 2;
    
    // The Canvas is not moved along the z axis.
    slidez = 0;

    transform(new Transform(0, 0, 0, 1, 1, 1, slidex, slidey, slidez));
  }

}
