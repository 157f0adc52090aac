package org.galteza.graph;

import org.galteza.graph.output.Output;

/** Abstract class for a renderable graphic. */
abstract class GraphElement {
	/** Default normal, 0,0,-1 */
	static final Vector3 DEFAULT_NORMAL=new Vector3(0,0,-1);
	protected Style style;
	protected Point centroid; // For aspect lock
	private int aspectLock;

	public static final int LOCK_NONE = 0;
	/**
	 * Lock flags are bits, so they can be or-ed together when passed to setAspectLock.
	 */
	public static final int LOCK_XTOY = 1;
	public static final int LOCK_XTOZ = 2;
	public static final int LOCK_YTOX = 4;
	public static final int LOCK_YTOZ = 8;
	public static final int LOCK_ZTOX = 16;
	public static final int LOCK_ZTOY = 32;

	public abstract BoundingBox getBoundingBox();
	public abstract void transform(Transform transform);
	protected void added() {};

	public abstract void paint(Output output);

	/**
	 * BspTree reads [0] as the front part and [1] as the back part. Either may be null.
	 */
	public abstract GraphElement[] split(Plane plane); //return the parts in front of and behind the plane
	public abstract Plane plane(); //return Plane of element
	public abstract boolean isNull();

	public Style getStyle() {
		return style;
	}

	/**
	 * The centroid is stored together with the locks it applies to.
	 */
	public void setAspectLock(int locks,Point centroid) {
		this.aspectLock=locks; // bitset
		this.centroid=centroid;
	}

	public int getAspectLock() {
		return aspectLock;
	}

}
