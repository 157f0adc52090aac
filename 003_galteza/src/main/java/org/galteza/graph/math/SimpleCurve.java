package org.galteza.graph.math;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A Curve object which calls a static java method on every coordinate.
 * The method is given by its fully qualified class name followed by the method name,
 * and the class is loaded at runtime.
 */

public final class SimpleCurve extends FunctionCurve {
    Method method;
    String name;

    /**
     * Create a new SimpleCurve using the given method name.
     */
    public SimpleCurve(String name) throws NoSuchMethodException {
        this.name = name;
        try {
            Class[] argtypes = new Class[1];
            argtypes[0] = double.class;
            // The name splits at its last dot: "java.lang.Math.sin" gives class java.lang.Math and
            // method sin. getMethod finds only public methods taking a single double. A name with
            // no dot makes substring throw StringIndexOutOfBoundsException.
            this.method = Class.forName(name.substring(0,name.lastIndexOf("."))).getMethod(name.substring(name.lastIndexOf(".")+1),argtypes);
            // Must be static, because get() invokes it with a null receiver.
            if( ! Modifier.isStatic(this.method.getModifiers()) ) {
                throw new NoSuchMethodException("Method '"+name+"' is instance method");
            }
            // A primitive double return comes back boxed as Double, which get() casts.
            if(this.method.getReturnType()!=double.class) {
                throw new NoSuchMethodException("Method '"+name+"' doesn't return double");
            }
        }
        catch(ClassNotFoundException e) {
            throw new NoSuchMethodException("Method '"+name+"' doesn't exist: No such class");
        }
    }

    public double get(double x) {
        try {
            Double[] args = new Double[1];
            args[0] = new Double(x);
            return ((Double)this.method.invoke(null,args)).doubleValue();
        }
        catch(Exception e) {
            e.printStackTrace();
            // Any invocation failure becomes an Error, so callers see no checked exception.
            throw new Error("Function "+name+" threw exception on "+x);
        }
    }
    
    public String toString() {
        return name;
    }
}
