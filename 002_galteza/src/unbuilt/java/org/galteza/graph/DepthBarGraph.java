package org.galteza.graph;

import java.awt.Paint;

/**
 * A Graph class that creates a three-dimensional bar chart, with the bars
 * arranged in a grid along the X and Z axes.
 */
public class DepthBarGraph extends AbstractBarGraph {
    private boolean keyOnX;
    public DepthBarGraph() {
        zkey=key;
        optionDisplayKey(KEY_NONE);
        optionKeyOnX(false);
    }

    /**
     * Controls whether the key describes the bars along the X axis,
     * or (the default) the bars along the Z axis.
     */
    public void optionKeyOnX(boolean keyOnX) {
        this.keyOnX=keyOnX;
    }


    /**
     * Set the color used for the given key.
     */
    public void setColor(String name,Paint paint) {
        key.setKey(name,paint);
    }

    /**
     * Add a value to the graph at the intersection of the given key
     * and the key on the Z axis.
     * @throws IllegalArgumentException if the given value is infinite
     */
    public void set(String key,String key2,double value) {
        if (Double.isInfinite(value)) {
            throw new IllegalArgumentException(strings[1]);
        }
        if (value!=Math.round(value)) {
            yfloat=true;
        }
        if (keyOnX) {
            data.set(this.key.find(key),0,zkey.find(key2),value);
        } else {
            data.set(xkey.find(key),0,this.key.find(key2),value);
        }
    }

    protected void plotBar(int x,int y,int z,double value) {
        double base=Math.max(absoluteminy,0);
        double xoff=x+0.5,yoff=base,zoff=-z-0.5;
        key.needKey(keyOnX ? x : z);
        if (Double.isNaN(value)) {
            return;
        }
        minx=Math.min(minx,xoff-0.5);
        maxx=Math.max(maxx,xoff+0.5);
        minz=Math.min(minz,zoff-0.5);
        maxz=Math.max(maxz,zoff+0.5);
        minv=Math.min(minv,Math.min(value,base));
        maxv=Math.max(maxv,Math.max(value,base));
        Point from=new Point(xoff-(barwidth/2.0),base,zoff+(bardepth/2.0));
        Point to=new Point(xoff+(barwidth/2.0),value,zoff-(bardepth/2.0));
        Style style=new Style(key.getColor(keyOnX ? x : z));
        style.attachTo(this);
        addElement(getBoxElement(new StringBuffer().append(strings[0]).append(x).append("").append(z).toString(),from,to,style));
        plotBarValue(from,to,value);
    }

	private static String[] strings={decodeString(decodeChars("")), decodeString(decodeChars(""))};
 
    private static char[] decodeChars(String s) {
            char[] chars=s.toCharArray();
            if (chars.length == 1) {
                    chars[0]^=59;
            }
            return chars;
    }

    private static String decodeString(char[] chars) {
            for (int i=0, len=chars.length; i<len; i++) {
                    int key;
                    switch (i%5) {
                            case 0: key=108; break;
                            case 1: key=127; break;
                            case 2: key=66; break;
                            case 3: key=56; break;
                            default: key=59; break;
                    }
                    chars[i]^=key;
            }
            return new String(chars).intern();
    }

}
