/*
 * Finds a field by name and makes it accessible, walking up the class hierarchy; null means not
 * found.
 */
package com.ralralor.appcloner.classes.secondary.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    private static final String TAG = ReflectionUtils.class.getSimpleName();

    public static Field findAccessibleField(String className, String name) {
        try {
            return findAccessibleField(Class.forName(className), name);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    public static Field findAccessibleField(Object o, String name) {
        return findAccessibleField(o.getClass(), name);
    }

    /**
     * Tries public fields first, inherited ones included, then any field declared on this class,
     * then repeats on the superclass. Example: a private field of a parent class is missed on the
     * child and found on the recursive call; past Object, null is returned.
     */
    public static Field findAccessibleField(Class clazz, String name) {
        try {
            return clazz.getField(name);
        } catch (NoSuchFieldException e) {
            try {
                Field f = clazz.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e1) {
                Class superclass = clazz.getSuperclass();
                if (superclass == null) {
                    Log.w(TAG, e1);
                    return null;
                }
                return findAccessibleField(superclass, name);
            }
        }
    }
}
