/*
 * Resolves a public method by class name and invokes it; a missing class or method, an access
 * error or an exception from the method itself is printed and becomes null, so null also comes
 * back from void or null-returning methods.
 */
package com.lenovo.utils;

import java.lang.reflect.Method;

/**
 * Calls a method by reflection, so hidden platform calls such as NfcAdapter.getAdapterState
 * compile against the public SDK.
 */
public class LoadMethod {

    /**
     * @param target the object to call on, or null for a static method
     * @param className the class that declares the method
     * @param methodName the method name
     * @param paramTypes the parameter types, or null for none
     * @param args the arguments, or null for none
     * @return the method's result, or null when the reflective call fails
     */
    public static Object MethodInvoke(Object target, String className, String methodName,
            Class<?>[] paramTypes, Object[] args) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, paramTypes);
            // Primitive results come back boxed.
            return method.invoke(target, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
