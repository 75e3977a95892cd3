/*
 * Wraps an Android Cursor in a dynamic proxy that implements AutoCloseableCursor, so the cursor
 * can be closed by try-with-resources. Every method call on the proxy, including close and Object
 * methods such as equals and toString, is forwarded reflectively to the wrapped cursor.
 */
package com.dalmetor.hobo;

import android.database.Cursor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// Wraps a cursor in a proxy that also implements AutoCloseable
public class AutoCloseableCursorFactory {
    public static AutoCloseableCursor create(Cursor wrapped) {
        return (AutoCloseableCursor) Proxy.newProxyInstance(
                AutoCloseableCursorFactory.class.getClassLoader(),
                new Class[] { AutoCloseableCursor.class },
                new Wrapper(wrapped));
    }

    private static final class Wrapper implements InvocationHandler {
        private final Cursor wrapped;

        private Wrapper(Cursor wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(wrapped, args);
            } catch (InvocationTargetException e) {
                // Rethrows the cursor's own exception instead of the reflection wrapper, so
                // callers see the same exception type as calling the cursor directly.
                throw e.getCause();
            }
        }
    }
}
