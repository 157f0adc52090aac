package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;

/**
 * A Graph class that creates a floating bar chart, where each bar spans
 * a range of values rather than starting at zero.
 * <p>
 * The two bar sections are shown in blue and red by default.
 */
public class FloatingBarGraph extends AbstractBarGraph {

    public FloatingBarGraph() {
        setColor(strings[0],Color.blue);
        setColor(strings[1],Color.red);
        optionDisplayKey(KEY_NONE);
        minz=-1;
    }

    /**
     * Set a data point in the FloatingBarGraph. The three values are sorted,
     * and bars are drawn from the lowest to the middle value and from the
     * middle to the highest value.
     * @throws IllegalArgumentException if the sum of the given values is infinite (as in Double.POSITIVE_INFINITY)
     */
    public void set(String key,double a,double b,double c) {
        if (Double.isInfinite(a+c+b)) {
            throw new IllegalArgumentException(strings[3]);
        }
        if (b!=Math.round(b) || a!=Math.round(a) || c!=Math.round(c)) {
            yfloat=true;
        }
        if (b>c) {
            double t=b;
            b=c;
            c=t;
        }
        if (b<a) {
            double t=a;
            a=b;
            b=t;
        }
        if (b>c) {
            double t=c;
            c=b;
            b=t;
        }
        data.set(xkey.find(key),0,0,a);
        data.set(xkey.find(key),1,0,b);
        data.set(xkey.find(key),2,0,c);
    }

    /**
     * Set the colors used to display the floating bars. The default colors
     * are blue and red. Only the two keys of the bar sections may be used.
     */
    public void setColor(String key,Paint paint) {
        if (!key.equals(strings[0]) && !key.equals(strings[1])) {
            throw new IllegalArgumentException(strings[2]);
        }
        this.key.setKey(key,paint);
    }

    protected void plotBar(int x,int z,int i,double xv) {
        if (z==0) 
            return;
        double xu=0;
        if (z==1 && (xu=data.get(new Double(x),new Double(0),new Double(0)))==xv) 
            return;
        if (z==2) 
            xu=data.get(new Double(x),new Double(1),new Double(0));
        key.needKey(z-1);
        if (Double.isNaN(xv) || Double.isNaN(xu)) 
            return;
        double bwx=x-(barwidth/2.0)+0.5,bwz=-i-(bardepth/2.0)+0.5;
        Point from=new Point(bwx,xu,bwz),to=new Point(bwx+barwidth,xv,bwz-bardepth);
        minx=Math.min(minx,x);
        maxx=Math.max(maxx,x+1);
        minv=Math.min(minv,xu);
        maxv=Math.max(maxv,xv);
        Style style=new Style(key.getColor(z-1));
        style.attachTo(this);
        addElement(getBoxElement(new StringBuffer().append(xkey.getKey(x)).append("").append(key.getKey(z-1)).toString(),from,to,style));
        plotBarValue(from,to,xv); 
    }

	private static String[] strings={decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
 
    private static char[] decodeChars(String s) {
            char[] chars=s.toCharArray();
            if (chars.length == 1) {
                    chars[0]^=49;
            }
            return chars;
    }

    private static String decodeString(char[] chars) {
            for (int i=0, len=chars.length; i<len; i++) {
                    int key;
                    switch (i%5) {
                            case 0: key=84; break;
                            case 1: key=105; break;
                            case 2: key=13; break;
                            case 3: key=127; break;
                            default: key=49; break;
                    }
                    chars[i]^=key;
            }
            return new String(chars).intern();
    }

}
