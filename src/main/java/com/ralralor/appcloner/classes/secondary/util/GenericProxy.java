/*
 * Replaces the object held in a static or instance field with a dynamic proxy whose handler is
 * this object, keeping the old value in mOriginalInstance. The overloads only resolve the class
 * and target before calling installField, which reads the field, lets a subclass fill it if null,
 * builds the proxy over getInterfaces() and writes it back. invoke forwards each proxied call to
 * the saved original, so subclasses change behaviour by overriding invoke.
 */
package com.ralralor.appcloner.classes.secondary.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public abstract class GenericProxy implements InvocationHandler {
    //region Constants
    private static final String TAG = GenericProxy.class.getSimpleName();
    //endregion

    //region Fields
    protected Object mOriginalInstance;
    //endregion

    //region Public methods
    public void installStaticField(Object obj, String name) {
        installStaticField(obj.getClass(), name);
    }

    public void installStaticField(String className, String fieldName) {
        try {
            installField(Class.forName(className), fieldName, null);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    public void installStaticField(Class clazz, String fieldName) {
        installField(clazz, fieldName, null);
    }

    public void installMemberField(Object obj, String fieldName) {
        installField(obj.getClass(), fieldName, obj);
    }

    /**
     * getDeclaredField finds only fields declared by clazz itself, not inherited ones, and a null
     * obj means a static field. Failures are logged, not thrown.
     */
    public void installField(Class clazz, String fieldName, Object obj) {
        try {
            final Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);

            mOriginalInstance = field.get(obj);
            if (mOriginalInstance == null) {
                initOriginalInstance(clazz, obj);
                mOriginalInstance = field.get(obj);
            }

            final Class<?>[] interfaces = getInterfaces();
            final Object newInstance = Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, this);
            field.set(obj, newInstance);

            Log.i(TAG, "installField; installed proxy for " + fieldName + "; interfaces: " + Arrays.asList(interfaces));
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }
    //endregion

    //region Protected methods
    protected Class<?>[] getInterfaces() {
        // install with interfaces of the original instance by default
        return mOriginalInstance.getClass().getInterfaces();
    }

    /**
     * Runs only when the field read null, so subclasses can populate it before the second read.
     */
    protected void initOriginalInstance(Class clazz, Object obj) throws Exception {
    }
    //endregion

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(mOriginalInstance, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the original method's own exception.
            throw e.getCause();
        }
    }
}
