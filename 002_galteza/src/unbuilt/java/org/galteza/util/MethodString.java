package org.galteza.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A utility class for creating objects from constructor Strings, eg: <code>java.awt.Rectangle(1,2,3,4)</code>.
 * <p>
 * Each public constructor of the named class is tried in turn, converting every argument to the
 * type of the matching parameter. The first constructor that can be invoked is used.
 * String arguments can be quoted in double-quotes or unquoted, char arguments can be quoted in
 * single-quotes, and surrounding whitespace is trimmed from each argument.
 */
public class MethodString { 

    /**
     * Use reflection to create an instance of the class described by the supplied constructor String.
     * Constructors whose parameters can't be matched to the arguments are skipped. If a constructor
     * throws any other exception and no constructor succeeds, the last such exception is thrown.
     * @return an instance, or null if none of the constructors matched the arguments.
     */
    public static Object parseConstructor(String str) throws Exception {
        Constructor[] cons;
        int paren;
        // Optional prefix before the class name
        if (str.startsWith(encodedStrings[7])) {
            str=str.substring(4);
        }
        if ((paren=str.indexOf('(')) >= 0 && str.charAt(str.length()-1)==')') {
            Class cl=Class.forName(str.substring(0,paren));
            str=str.substring(paren+1,str.length()-1);
            cons=cl.getConstructors();
        } else {
            Class cl=Class.forName(str);
            str="";
            cons=cl.getConstructors();
        }
        Object ret=null;
        Exception throwable=null;
        for (int c=0; c < cons.length; c++) {
            Class[] cla=cons[c].getParameterTypes();
            try {
                List args=new ArrayList();
                int a=0;
                StringTokenizer st=new StringTokenizer(str,"");
                while (st.hasMoreTokens() && a < cla.length) {
                    String next=st.nextToken().trim();
                    if (cla[a]==(stringClass==null?(stringClass=classForName(encodedStrings[11])):stringClass)) {
                        if (next.charAt(0)=='\"')
                            next=next.substring(1,next.length()-1);
                        else if (next.equals(encodedStrings[12]))
                            next=null;
                        args.add(next);
                    } else if ((cla[a]==char.class || cla[a]==(characterClass==null?(characterClass=classForName(encodedStrings[5])):characterClass)) && (next.length() == 1 || (next.length()==3 && next.charAt(0)=='\'' && next.charAt(2)=='\''))) {
                        if (next.charAt(0)=='\'')
                            next=next.substring(1,next.length()-1);
                        args.add(new Character(next.charAt(0)));
                    } else if ((cla[a]==boolean.class || cla[a]==(booleanClass==null?(booleanClass=classForName(encodedStrings[9])):booleanClass)) && (next.equals(encodedStrings[1]) || next.equals(encodedStrings[3]))) {
                        args.add(new Boolean(next.equals(encodedStrings[1])));
                    } else if (cla[a]==byte.class || cla[a]==(byteClass==null?(byteClass=classForName(encodedStrings[4])):byteClass)) {
                        args.add(new Byte(Byte.parseByte(next)));
                    } else if (cla[a]==short.class || cla[a]==(shortClass==null?(shortClass=classForName(encodedStrings[0])):shortClass)) {
                        args.add(new Short(Short.parseShort(next)));
                    } else if (cla[a]==int.class || cla[a]==(integerClass==null?(integerClass=classForName(encodedStrings[6])):integerClass)) {
                        args.add(new Integer(Integer.parseInt(next)));
                    } else if (cla[a]==long.class || cla[a]==(longClass==null?(longClass=classForName(encodedStrings[10])):longClass)) {
                        args.add(new Long(Long.parseLong(next)));
                    } else if (cla[a]==float.class || cla[a]==(floatClass==null?(floatClass=classForName(encodedStrings[2])):floatClass)) {
                        args.add(new Float(Float.parseFloat(next)));
                    } else if (cla[a]==double.class || cla[a]==(doubleClass==null?(doubleClass=classForName(encodedStrings[8])):doubleClass)) {
                        args.add(new Double(Double.parseDouble(next)));
                    } else {
                        throw new NumberFormatException(); // Try another constructor
                    }
                    a++;                    
                }
                if (st.hasMoreTokens() || a != cla.length) {
                    throw new NumberFormatException("");
                }
                try {
                    ret=cons[c].newInstance(args.toArray(new Object[0]));
                    break;
                } catch (InvocationTargetException e) {
                    Throwable t=e.getTargetException();
                    if (t instanceof Exception) throw (Exception)t;
                    throw (Error)t;
                }
            } catch (NumberFormatException e) {
                continue;
            } catch (Exception e) {
                throwable=e; // Retained
            }
        }
        if (ret==null && throwable!=null)
            throw throwable;
        return ret;
    }
    
    public static void main(String[] a) throws Exception {
        Object s=parseConstructor(a[0]);
        System.out.println(s);
    }

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class stringClass;
    static Class characterClass;
    static Class booleanClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    
    private static char[] encodeChars(String s) {
        char[] chars=s.toCharArray();
        if (chars.length == 1) chars[0]^=0x30;
        return chars;
    }
    
    private static String decodeString(char[] chars) {
        for (int i=0,len=chars.length;i<len;i++) {
            chars[i]^=(((i%5)==0)?116:
                       ((i%5)==1)?94:
                       ((i%5)==2)?10:
                       ((i%5)==3)?53:
                       48);
        }
        return new String(chars).intern();
    }
    private static String[] encodedStrings={
        decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    };
}
