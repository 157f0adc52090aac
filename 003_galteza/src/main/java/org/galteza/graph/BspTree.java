package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galteza.graph.output.Output;

/** Class for handling a BSP Tree - Binary Space Partition. */
class BspTree {
	private List coplanar, offPlane;
	private BspTree backTree, frontTree;

	/** Make a new BspTree, from a list of GraphElements. */
	public BspTree(List elements) {
		// Children are only built from non-empty lists, so only the top-level list can be empty
		// here.
		if(elements.size()==0) {
			throw new Error("Trying to make empty BSP!");
		}
		List back=new ArrayList(), front=new ArrayList();
		coplanar=new ArrayList();
		offPlane=new ArrayList();
		GraphElement splitter = chooseSplitter(elements);
		Plane plane = splitter.plane();
		// The splitter must stay first: render takes the node's plane from coplanar.get(0).
		coplanar.add(splitter);
		for(int i=0;i<elements.size();i++) {
			GraphElement ge = (GraphElement)elements.get(i);
			if(ge!=splitter) {
				// The result is read as [front, back]. Null or empty parts are dropped, and
				// elements for which both are null are sorted by angle instead.
				GraphElement sides [] = ge.split(plane);
				if(sides[0]!=null && !sides[0].isNull())
					front.add(sides[0]);
				if(sides[1]!=null && !sides[1].isNull())
					back.add(sides[1]);
				if (sides[0]==null && sides[1]==null) {
					/* Unsplit elements whose plane is at an angle of more than
					  10 to the splitter's plane are kept apart from the coplanar ones */
					double angle=plane.angle(ge.plane());
					if(angle>10.0)
						offPlane.add(ge);
					else
						coplanar.add(ge);
				}
			}
		}
		if(front.size()!=0)
			frontTree = new BspTree(front);
		if(back.size()!=0)
			backTree = new BspTree(back);
	}

	public String toString() {
		return toIndentedString(0);
	}
	
	private String toIndentedString(int indent) {
		// The padding built here is 10·5⁴ = 6250 spaces. An indent larger than that makes
		// substring throw.
		String ss="          ";
		String sm=ss;sm+=ss;sm+=ss;sm+=ss;sm+=ss;
		String sl=sm;sl+=sm;sl+=sm;sl+=sm;sl+=sm;
		String sL=sl;sL+=sl;sL+=sl;sL+=sl;sL+=sl;
		String sh=sL;sh+=sL;sh+=sL;sh+=sL;sh+=sL;

		String s="";
		if(frontTree!=null)
			s+= frontTree.toIndentedString(indent+2);
		s+="[BSP] "+sh.substring(0,indent)+" { ";
		Iterator iter = coplanar.iterator();
		while(iter.hasNext()) {
			s=s+iter.next();
		}
		s+=" } { ";
		iter = offPlane.iterator();
		while(iter.hasNext()) {
			s=s+iter.next();
		}
		s+=" }\n";
		if(backTree!=null)
			s+= backTree.toIndentedString(indent+2);
		return s;
	};

	/**
	 * Scans backwards over at most the last 15 elements and picks the face that splits the fewest
	 * others. On a tie the later element wins. If nothing qualifies, es[0] is returned.
	 */
	private GraphElement chooseSplitter (List elements) {
		GraphElement es [] = (GraphElement[])(elements.toArray(new GraphElement[0]));
		// try to choose splitter such that it does not split others - pick from near the end.
		int bestval=Integer.MAX_VALUE, index=0;
		// Only try to choose from the last fifteen
		int limit=es.length>15 ? es.length-15 : 0;

		for(int i=es.length-1;i>=limit;i--) {
			if(!(es[i] instanceof Face) || ((Face)es[i]).getNumVertices()<3) {
				if(--limit<0) limit=0; // look one element further back for each one skipped
				continue;
			}
			Plane p=es[i].plane();

			int splitCount=0;
			for(int j=0;j<es.length;j++) {
				if (i != j) {
					// 3: the face is split by the plane
					if(es[j] instanceof Face && ((Face)es[j]).side(p)==3)
						 splitCount++;
				}
			}
			if(splitCount < bestval) {
				index = i; 
				bestval = splitCount;
			} 
		}
		return es[index];
	}

	/** Render the tree, given the specified location, and the supplied
Output. */
	public void render (Point viewpoint, Output output) {
		// 2: the viewpoint is in front of the plane
		int front = ((GraphElement)coplanar.get(0)).plane().side(viewpoint) == 2 ? 1 : 0;
		// Painter's order: the side away from the viewer is drawn first, then this node, then the
		// near side. A viewpoint on the plane counts as back.
		if (front != 0) {
			if ( frontTree!=null) frontTree.render ( viewpoint, output);
		} else {
			if ( backTree!=null) backTree.render ( viewpoint, output);
		}
		for (int i = 0; i < coplanar.size(); i++) ((GraphElement)coplanar.get(i)).paint(output);
		// Off-plane elements are painted after the coplanar ones, so they appear over them.
		for (int i = 0; i < offPlane.size(); i++) ((GraphElement)offPlane.get(i)).paint(output);
		if (front != 0) {
			if ( backTree!=null) backTree.render ( viewpoint, output);
		} else {
			if ( frontTree!=null) frontTree.render ( viewpoint, output);
		}
	}
}
