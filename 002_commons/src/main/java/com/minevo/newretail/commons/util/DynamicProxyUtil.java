/*
 * Creates a JDK proxy for an interface that forwards every call to whatever object a DynamicTarget
 * supplies at that moment, so the target can change between calls.
 */
package com.minevo.newretail.commons.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import lombok.NonNull;

public abstract class DynamicProxyUtil {
    public static <T> T getServiceProxy(@NonNull Class<T> interfaceClass, @NonNull DynamicTarget<T> dynamicTarget) {
        Object proxy = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[]{interfaceClass}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                T target = dynamicTarget.getProxyTarget();
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so callers see the exception the target
                    // threw, not InvocationTargetException.
                    throw e.getTargetException() == null ? e : e.getTargetException();
                }
            }
        });
        return (T) proxy;
    }

    /**
     * Called once per proxied method call; it must return an instance of the interface.
     */
    public static interface DynamicTarget<T> {
        T getProxyTarget();
    }
}
