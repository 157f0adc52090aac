/*
 * Curve whose y values come from a public static method taking one double and returning double,
 * found by reflection from a textual spec. The constructor resolves and checks the method once,
 * and get invokes it for each x.
 */
package org.galteza.graph.math;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A FunctionCurve which uses a simple static method as the function.
 */

public final class SimpleCurve extends FunctionCurve {
    Method method;
    String methodSpec;

    public SimpleCurve(String methodSpec) throws NoSuchMethodException {
        this.methodSpec = methodSpec;
        try {
        	// methodSpec is split into a class name for Class.forName and a method name looked up
        	// with exactly one double parameter; getMethod finds public methods only.
        	method = Class.forName(methodSpec.substring(0,methodSpec.lastIndexOf(""))).getMethod(methodSpec.substring(methodSpec.lastIndexOf("")+1),new Class[]{double.class});
	        if (!Modifier.isStatic(method.getModifiers()))
            	throw new NoSuchMethodException(messages[2]+methodSpec+messages[0]);
	        if (method.getReturnType()!=double.class) {
            	throw new NoSuchMethodException(messages[2]+methodSpec+messages[1]);
	        }
        } catch (ClassNotFoundException e) {
            throw new NoSuchMethodException(messages[2]+methodSpec+messages[3]);
        }
    }
    
    public double get(double x) {
        try {
            // The receiver is null because the method is static, and the boxed Double result is
            // unwrapped.
            return ((Double)method.invoke(null,new Object[]{new Double(x)})).doubleValue();
        } catch (Exception e) {
        	e.printStackTrace();
            throw new Error(messages[4]+methodSpec+messages[5]+x);
        }
    }

    public String toString() {
        return methodSpec;
    }
    
    private static char[] stringToChars(String s) {
    	char[] c = s.toCharArray();
    	if (c.length == 1) c[0]^=29;
    	return c;
    }
    private static String decodeChars(char[] c) {
    	for (int i=0,l=c.length;i<l;i++) {
    		switch (i%5) {
    			case 0: c[i]^=103; break;
    			case 1: c[i]^=52; break;
    			case 2: c[i]^=116; break;
    			case 3: c[i]^=104; break;
    			default: c[i]^=29;
    		}
    	}
    	return new String(c).intern();
    }
    private static String[] messages = {
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars(""))
    };
}
