package org.galteza.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.galteza.graph.output.Output;

/**
 * Abstract base class for all graphs.
 */
public abstract class Graph {

    protected Canvas canvas;
    protected GraphKey key;

    protected Style keyboxstyle;
    protected Style keystyle;
    protected Style titlestyle;
    protected Style subtitlestyle;

    protected String title;
    protected String subtitle;
    protected int keytype;

    /**
     * The time the license expires, in milliseconds since the epoch.
     */
    private static long licenseExpiry;
    private static boolean unlocked;

    private static StateHolder registry=new StateHolder();

    private Map attributes;

    protected double xrotation,yrotation,zrotation,titlepadding,keypadding;

    private static final int[] blockedLicenseIds={48980};

    /**
     * Key not displayed
     */
    public static final int KEY_NONE=0;

    /**
     * Key displayed in a box below the graph.
     */
    public static final int KEY_BOXED_BOTTOM=128;

    /**
     * Key displayed in a box to the right of the graph.
     */
    public static final int KEY_BOXED_RIGHT=256;

    /**
     * Key displayed in a box to the left of the graph.
     */
    public static final int KEY_BOXED_LEFT=512;

    /**
     * Key displayed in a box above the graph, under the title.
     */
    public static final int KEY_BOXED_TOP=1024;

    protected Graph() {
        if (licenseExpiry<System.currentTimeMillis() && !unlocked) {
            throw new Error(new StringBuffer().append(strings[4]).append(new Date(licenseExpiry)).append(strings[3]).toString());
        }
        if (licenseExpiry-System.currentTimeMillis()<1000l*60*60*24*14 && !unlocked) {
            System.err.println(new StringBuffer().append(strings[5]).append(new Date(licenseExpiry)).toString());
        }
        canvas=new Canvas();
        key=new GraphKey();
        attributes=new HashMap();
        titlepadding=0.05;
        keypadding=0.05;
        optionXRotation(0.0);
        optionYRotation(0.0);
        optionZRotation(0.0);
        optionTitle("");
        optionSubTitle("");
        optionTitleStyle(new Style(Color.black,strings[6],Font.PLAIN,16f));
        optionSubTitleStyle(new Style(Color.black,strings[6],Font.PLAIN,12f));
        optionKeyStyle(new Style(Color.black,strings[6],Font.PLAIN,10f));
        optionDisplayKey(KEY_BOXED_BOTTOM);
        optionKeyBoxStyle(new Style(new Color(255,255,224)));
    }

    protected final void addElement(Element e) {
        canvas.add(e);
    }

    /**
     * Set the default colors to be used when none are specified explicitly.
     * @param paint the Paints to use eg <code>new Paint[] { Color.red, Color.blue, ... }</code>
     */
    public void setDefaultColors(Paint[] paint) {
        key.setDefaultColors(paint);
    }

    /**
     * Add a Title to the Graph.
     */
    public void optionTitle(String title) {
        this.title=title;
    }

    /**
     * Add a subtitle to the Graph.
     */
    public void optionSubTitle(String subtitle) {
        this.subtitle=subtitle;
    }

    /**
     * Set the {@link Style} to be used for the title.
     * If null the title isn't displayed.
     */
    public void optionTitleStyle(Style style) {
        titlestyle=(style==null) ? null : style.forGraph(this);
    }

    /**
     * Set the {@link Style} to be used for the subtitle.
     * If null the subtitle isn't displayed.
     */
    public void optionSubTitleStyle(Style style) {
        subtitlestyle=(style==null) ? null : style.forGraph(this);
    }

    /**
     * Set the rotation of the graph around the X axis.
     * Defaults to 0.
     */
    public void optionXRotation(double degrees) {
        yrotation=degrees;
    }

    /**
     * Set the rotation of the graph around the Y axis.
     * Defaults to 0.
     */
    public void optionYRotation(double degrees) {
        xrotation=degrees;
    }

    /**
     * Set the rotation of the graph around the Z axis.
     * Defaults to 0
     */
    public void optionZRotation(double degrees) {
        zrotation=degrees;
    }

    /**
     * Should the graph key appear, and where? See the KEY_ constants for more information.
     */
    public void optionDisplayKey(int style) {
        keytype=style;
    }

    /**
     * Set the {@link Style} used for the text of the key.
     */
    public void optionKeyStyle(Style style) {    
        keystyle=(style==null) ? null : style.forGraph(this);
    }

    /**
     * Set the {@link Style} of the box drawn around the key.
     */
    public void optionKeyBoxStyle(Style style) {    
        keyboxstyle=(style==null) ? null : style.forGraph(this);
        if (keyboxstyle!=null) {
            keyboxstyle.setAlign(256);
        }
    }

    /**
     * Set whether the graph keeps a fixed aspect ratio on the x,y axis.
     */
    public void optionFixedAspectRatio(boolean on) {
        canvas.setFixedAspect(on);
    }

    /**
     * If true, remove polygons facing away from the viewer from the Canvas.
     */
    protected void optionRemoveBackFace(boolean b) {
        canvas.setRemoveBackface(b);
    }

    /** Build the graph. Called by toCanvas(). */
    protected void complete() {
    }

    /**
     * Called after complete(), before the canvas is transformed and scaled.
     */
    protected void postcomplete() {
    }

    /**
     * Called after the canvas has been transformed and scaled.
     */
    protected void postpostcomplete() {
    }

    /** 
     * Paint the graph to an {@link Output} object.
     */
    public final void toCanvas(final Output out) {
        TextElement.setOutput(out);
        complete();
        postcomplete();
        
        // Work out the boundingbox
        BoundingBox ob=out.getCanvas();
        double minx=ob.getMinX(),maxx=ob.getMaxX(),miny=ob.getMinY(),maxy=ob.getMaxY();

        // Add the title and subtitle (if any)
        Canvas titlecanvas=new Canvas();
        if (title.length()>0 && titlestyle!=null) {
            titlestyle.setAlign(36);
            double dist=new TextElement("",new Point(0,0),titlestyle).getBoundingBox().getHeight();
            titlecanvas.add(new TextElement(title,new Point(0,dist),titlestyle));
        }
        if (subtitlestyle!=null && subtitle.length()>0) {
            subtitlestyle.setAlign(33);
            titlecanvas.add(new TextElement(subtitle,new Point(0,0),subtitlestyle));
        }
        if (titlecanvas.getBoundingBox()!=null) {
            titlecanvas.slideTo(ob,4);
            titlecanvas.paint(out);
            maxy-=titlecanvas.getBoundingBox().getHeight()+ob.getHeight()*titlepadding;
        }

        // Finally add the key, if any.
        BoundingBox box=new BoundingBox(new Point(minx,miny),new Point(maxx,maxy));
        Canvas keycanvas=new Canvas();
        if (keystyle!=null) {
            keystyle.setAlign(24);
        }
        Canvas c;
        if ((keytype&(KEY_BOXED_BOTTOM|KEY_BOXED_RIGHT|KEY_BOXED_LEFT|KEY_BOXED_TOP))==KEY_BOXED_BOTTOM || ((keytype&(KEY_BOXED_BOTTOM|KEY_BOXED_RIGHT|KEY_BOXED_LEFT|KEY_BOXED_TOP))==KEY_BOXED_TOP && keystyle!=null)) {
            if ((c=key.toCanvasHoriz(keystyle,keytype,keyboxstyle,box.getWidth()*0.6,box.getHeight()*0.05,this))!=null && c.getBoundingBox()!=null) {
                if ((keytype&(KEY_BOXED_BOTTOM|KEY_BOXED_RIGHT|KEY_BOXED_LEFT|KEY_BOXED_TOP))==KEY_BOXED_BOTTOM) {
                    c.slideTo(box,1);
                    miny+=c.getBoundingBox().getHeight()+box.getHeight()*keypadding;
                } else {
                    c.slideTo(box,4);
                    maxy-=c.getBoundingBox().getHeight()+box.getHeight()*keypadding;
                }
                c.paint(out);
            }
        } else if ((keytype&(KEY_BOXED_BOTTOM|KEY_BOXED_RIGHT|KEY_BOXED_LEFT|KEY_BOXED_TOP))==KEY_BOXED_RIGHT || ((keytype&(KEY_BOXED_BOTTOM|KEY_BOXED_RIGHT|KEY_BOXED_LEFT|KEY_BOXED_TOP))==KEY_BOXED_LEFT && keystyle!=null)) {
            if ((c=key.toCanvasVert(keystyle,keytype,keyboxstyle,box.getWidth()*0.6,box.getHeight()*0.05,this))!=null && c.getBoundingBox()!=null) {
                if ((keytype&(KEY_BOXED_BOTTOM|KEY_BOXED_RIGHT|KEY_BOXED_LEFT|KEY_BOXED_TOP))==KEY_BOXED_RIGHT) {
                    c.slideTo(new BoundingBox(new Point(minx,miny),new Point(maxx,maxy)),2);
                    maxx-=c.getBoundingBox().getWidth()+box.getWidth()*keypadding;
                } else {
                    c.slideTo(new BoundingBox(new Point(minx,miny),new Point(maxx,maxy)),8);
                    minx+=c.getBoundingBox().getWidth()+box.getWidth()*keypadding;
                }
                c.paint(out);
            }
        }
        box=new BoundingBox(new Point(minx,miny),new Point(maxx,maxy));
        Transform3D t=new Transform3D(xrotation,yrotation,zrotation,1,1,1,0,0,0);
        canvas.transform(t);
        canvas.scaleTo(box);
        postpostcomplete();
        canvas.scaleTo(box);
        if (licenseExpiry==0 && unlocked) {
            Style textstyle=new Style(Color.red,strings[6],Font.PLAIN,20f,48);
            textstyle.attachTo(this);
            canvas.add(new TextElement(strings[7],new Point(out.getCanvas().getMinX()+(out.getCanvas().getMaxX()-out.getCanvas().getMinX())/2,out.getCanvas().getMinY()+(out.getCanvas().getMaxY()-out.getCanvas().getMinY())/2,1000000),textstyle));
        }
        canvas.paint(out);
    }

    boolean hasNoRotation() {
        return xrotation==0 && yrotation==0;
    }

    void putAttribute(Object key,Object value) {
        attributes.put(key,value);
    }

    Object getAttribute(Object key) {
        return attributes.get(key);
    }

    /**
     * Set the license key
     */
    public static void setLicenseKey(String s) {
        String suffix=strings[1];
        licenseExpiry=0;
        if (s.equals(strings[0])) {
            unlocked=true;
            return;
        }
        try {
            long key=Long.parseLong(s,18);
            CRC32 crc=new CRC32();
            try {
                crc.update(suffix.getBytes(strings[2]));
            } catch (IOException e) {}
            key^=crc.getValue(); // XOR the key with the CRC of the suffix
            long checksum=key&0xffffffffl;
            if (checksum!=(key>>32)) {
                return;
            }
            int id=(int)(checksum&0xffff);
            licenseExpiry=((checksum>>16)+10000)*86400000l;
            for (int i=0;i<blockedLicenseIds.length;i++) {
                if (id==blockedLicenseIds[i]) {
                    licenseExpiry=0;
                }
            }
        } catch (Exception e) {};
    }

    private double fontScale=Style.defaultFontScale;

    /**
     * Set the factor used to scale text when the graph is resized.
     */
    public void setFontScale(double fontScale) {
        this.fontScale=fontScale;
    }

    /**
     * Return the value set by {@link #setFontScale}
     */
    public double getFontScale() {
        return fontScale;
    }

    private double lineThickness=Style.defaultLineThickness;

    /**
     * Set the default line thickness used for borders around shapes and points.
     */
    public void setDefaultLineThickness(double lineThickness) {
        this.lineThickness=lineThickness;
    }

    /**
     * Return the value set by {@link #setDefaultLineThickness(double)}
     */
    double getDefaultLineThickness() {
        return lineThickness;
    }

    private double pieEdgeDegrees=Style.defaultPieEdgeDegrees;

    /**
     * Return the value passed to {@link #setPieEdgeDegrees}, or the default if none.
     */
    double getPieEdgeDegrees() {
        return pieEdgeDegrees;
    }
    /**
     * Set the angle, in degrees, between the points used to draw the edge of a pie.
     */
    public void setPieEdgeDegrees(double pieEdgeDegrees) {
        this.pieEdgeDegrees=pieEdgeDegrees;
    }
 
    private int lightLevel=Style.defaultLightLevel;
 
    /**
     * Set the "light level" used for lightening an object, from 0 to 100.
     */
	public void setLightLevel(int lightLevel) {
		this.lightLevel=Math.min(Math.max(0,lightLevel),100);
	}

    /**
     * Return the value set by {@link #setLightLevel(int)}.
     */
	int getLightLevel() {
		return lightLevel;
	}

	private Vector3D lightVector=Style.defaultLightVector;

	/**
	* Change the "light vector" used to shade objects displayed in 3D.
	*/
	public void setLightVector(int x,int y,int z) {
		lightVector=new Vector3D(x,y,z);
	}

	/**
	* Return the value of the light vector (x,y,z).
	* @see #setLightVector
	*/
	Vector3D getLightVector() {
		return lightVector;
	}

	private Color borderColor=Style.defaultBorderColor;

	/**
	 * Set the default border color for bars.
	 */
	public void setDefaultBorderColor(Color color) {
		borderColor=color;
	}

	/**
	 * Return the default border color.
	 * @see #setDefaultBorderColor
	 */
	public Color getDefaultBorderColor() {
		return borderColor;
	}
 
	private static String[] strings={decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};
 
    private static char[] decodeChars(String s) {
            char[] chars=s.toCharArray();
            if (chars.length == 1) {
                    chars[0]^=41;
            }
            return chars;
    }

    private static String decodeString(char[] chars) {
            for (int i=0, len=chars.length; i<len; i++) {
                    int key;
                    switch (i%5) {
                            case 0: key=92; break;
                            case 1: key=99; break;
                            case 2: key=77; break;
                            case 3: key=7; break;
                            default: key=41; break;
                    }
                    chars[i]^=key;
            }
            return new String(chars).intern();
    }

}
