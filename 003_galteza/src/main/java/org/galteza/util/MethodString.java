/*
 * Builds an object from text of the form "ClassName(arg,arg,...)", optionally prefixed by "new ".
 * parseConstructor loads the class, then tries each public constructor in the order reflection
 * reports them, converting the comma-separated arguments to that constructor's parameter types. A
 * NumberFormatException marks a constructor that does not fit, and the search moves on to the next
 * one. The first constructor that fits and succeeds gives the result. The static Class fields
 * cache the wrapper and String classes, filled lazily through classForName the first time each
 * comparison is reached.
 */
package org.galteza.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
  * Converts a specially formatted String into a Java Object. For example,
  * calling <code>MethodString.parseConstructor("MyClass(3,\"string\",true)")</code>
  * will return an instance of MyClass created by passing the three parameters it
  * contains in to the MyClass constructor. If the class can't be found or a
  * constructor fails, an appropriate Exception will be thrown; if no constructor
  * accepts the arguments, null is returned.
  **/
public class MethodString {
    
    /**
     * Throws ClassNotFoundException from Class.forName when the name doesn't resolve, and returns
     * null only when no constructor fit and none failed.
     */
    public static Object parseConstructor(String value) throws Exception {
        Object result = null;
        Exception error = null;
        if (value.startsWith("new ")) {
            value = value.substring(4);
        }
        Class cl;
        String argList;
        int start = value.indexOf('(');
        // Arguments are used only when the text both contains '(' and ends with ')'; otherwise the
        // whole text is taken as a class name and only no-argument constructors can fit.
        if (start>=0 && value.charAt(value.length()-1)==')') {
            cl = Class.forName(value.substring(0, start));
            argList = value.substring(start+1, value.length()-1);
        } else {
            cl = Class.forName(value);
            argList = "";
        }
        // Example: "java.lang.Integer(42)" fits both Integer(int), through parseInt, and
        // Integer(String), which receives the text 42; whichever constructor getConstructors lists
        // first is used.
        Constructor[] c = cl.getConstructors();
        for (int i=0;i<c.length;i++) {
            Class[] req = c[i].getParameterTypes();
            try {
                List params = new ArrayList();
                int pos = 0;
                // StringTokenizer splits on every comma, including ones inside quotes, and skips
                // empty fields, so "a,,b" yields two tokens.
                StringTokenizer st = new StringTokenizer(argList, ",");
                for (; st.hasMoreTokens() && pos<req.length; pos++) {
                    String p = st.nextToken().trim();
                    if (req[pos] == (stringClass==null ? stringClass = classForName("java.lang.String") : stringClass)) {
                        if (p.length()==0) {
                            throw new NumberFormatException();
                        } else if (p.charAt(0)=='"') {
                            // The first and last characters are dropped, so "\"hi\"" becomes hi;
                            // the word null becomes a null reference, and any other text is passed
                            // as written.
                            p = p.substring(1,p.length()-1);
                        } else if (p.equals("null")) {
                            p = null;
                        }
                        params.add(p);
                    } else if (((req[pos] == char.class || (req[pos] == (characterClass==null ? characterClass = classForName("java.lang.Character") : characterClass)))
                               && (p.length()==1 || (p.length()==3 && p.charAt(0)=='\'' && p.charAt(2)=='\'')))) {
                        // A char or Character parameter takes a single character or one wrapped in
                        // single quotes, such as x or 'x'; other text falls through to the later
                        // checks and ends as a mismatch.
                        if (p.charAt(0)=='\'') {
                            p = p.substring(1,p.length()-1);
                        }
                        params.add(new Character(p.charAt(0)));
                    } else if (((req[pos] == boolean.class) || (req[pos] == (booleanClass==null ? booleanClass = classForName("java.lang.Boolean") : booleanClass)))
                        && (p.equals("true") || p.equals("false"))) {
                        // Only the exact words true and false fit; anything else falls through to
                        // the final else and rejects this constructor.
                        params.add(new Boolean(p.equals("true")));
                    } else if ((req[pos] == byte.class) || (req[pos] == (byteClass==null ? byteClass = classForName("java.lang.Byte") : byteClass))) {
                        // Numeric parameters rely on the parse methods throwing
                        // NumberFormatException for text that doesn't fit, which the catch below
                        // treats as a mismatch.
                        params.add(new Byte(Byte.parseByte(p)));
                    } else if ((req[pos] == short.class) || (req[pos] == (shortClass==null ? shortClass = classForName("java.lang.Short") : shortClass))) {
                        params.add(new Short(Short.parseShort(p)));
                    } else if ((req[pos] == int.class) || (req[pos] == (integerClass==null ? integerClass = classForName("java.lang.Integer") : integerClass))) {
                        params.add(new Integer(Integer.parseInt(p)));
                    } else if ((req[pos] == long.class) || (req[pos] == (longClass==null ? longClass = classForName("java.lang.Long") : longClass))) {
                        params.add(new Long(Long.parseLong(p)));
                    } else if ((req[pos] == float.class) || (req[pos] == (floatClass==null ? floatClass = classForName("java.lang.Float") : floatClass))) {
                        params.add(new Float(Float.parseFloat(p)));
                    } else if ((req[pos] == double.class) || (req[pos] == (doubleClass==null ? doubleClass = classForName("java.lang.Double") : doubleClass))) {
                        params.add(new Double(Double.parseDouble(p)));
                    } else {
                        // Parameters of any other type can't be built from text, so this
                        // constructor is skipped.
                        throw new NumberFormatException();
                    }
                }
                // Leftover tokens or unfilled parameters mean the argument count differs from the
                // parameter count.
                if (st.hasMoreTokens() || pos<req.length) {
                    throw new NumberFormatException("");
                }
                try { result = c[i].newInstance(params.toArray(new Object[0])); break; }
                 catch (InvocationTargetException ite) {
                    // Exceptions thrown by the constructor are unwrapped; one other than
                    // NumberFormatException is recorded by the outer catch and the search
                    // continues, while an Error leaves the method at once.
                    Throwable t = ite.getTargetException();
                    if (t instanceof Exception) { throw (Exception)t; }
                    throw (Error)t;
                 }
            } catch (NumberFormatException nfe) {
                // This constructor doesn't fit - go on to the next one
            } catch (Exception nsme) {
                // Only the most recent failure is kept, and it is thrown only if no later
                // constructor succeeds.
                error = nsme;
            }
        }
        if (result==null && error!=null) {
            throw error;
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        // Needs one argument, which it parses, and prints the resulting object's toString.
        Object o = parseConstructor(args[0]);
        System.out.println(o);
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so it can be
     * used inside the inline cache expressions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Lazily filled caches for the class comparisons in parseConstructor; each starts null and is
     * set the first time its test is reached.
     */
    static Class stringClass;
    static Class characterClass;
    static Class booleanClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
}
