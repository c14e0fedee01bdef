package com.ralralor.appcloner.hooking;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.swift.sandhook.SandHook;
import com.swift.sandhook.annotation.HookClass;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;
import com.swift.sandhook.annotation.MethodReflectParams;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a hook class's annotations: finds the target class and methods, fills the backup fields
 * with the target methods, so calling a backup runs the original code, and hands each target/hook
 * pair to the engine.
 */
public class Hooking {
    private static final String TAG = Hooking.class.getSimpleName();

    /**
     * getParamType matches these by their names ("int", "long" and so on). void is absent because
     * no parameter can have it.
     */
    private static final Class<?>[] PRIMITIVE_TYPES = {boolean.class, byte.class, char.class, short.class,
            int.class, long.class, float.class, double.class};

    private static boolean sInitialized;

    /**
     * Only the first call logs; later calls return without doing anything.
     */
    public static synchronized void initHooking(Context context) {
        if (!sInitialized) {
            sInitialized = true;
            Log.i(TAG, "initHooking; context: " + context);
        }
    }

    /**
     * Never throws: a hook class whose target class or methods are missing (a library the app
     * doesn't ship) is logged and skipped as a whole.
     */
    public static synchronized void addHookClass(Class<?> hookClass) {
        try {
            Class<?> targetClass = getTargetClass(hookClass);

            // Everything is resolved before any field is filled or any pair handed over, so a
            // missing method leaves nothing half done.
            Map<Field, Method> backups = new LinkedHashMap<>();
            for (Field field : hookClass.getDeclaredFields()) {
                HookMethodBackup backup = field.getAnnotation(HookMethodBackup.class);
                if (backup != null) {
                    // getDeclaredMethod sees only methods declared on the target class itself, not
                    // inherited ones. A method found only in a superclass therefore throws here
                    // and skips the whole hook class.
                    backups.put(field, getTargetMethod(targetClass, backup.value(), field, hookClass.getClassLoader()));
                }
            }
            Map<Method, Method> hooks = new LinkedHashMap<>();
            for (Method method : hookClass.getDeclaredMethods()) {
                HookMethod hookMethod = method.getAnnotation(HookMethod.class);
                if (hookMethod != null) {
                    hooks.put(method, getTargetMethod(targetClass, hookMethod.value(), method, hookClass.getClassLoader()));
                }
            }

            for (Map.Entry<Field, Method> entry : backups.entrySet()) {
                // The field is set with a null target, so every backup field must be static. An
                // instance field throws here, and the class is skipped.
                entry.getKey().setAccessible(true);
                entry.getKey().set(null, entry.getValue());
            }
            for (Map.Entry<Method, Method> entry : hooks.entrySet()) {
                // Hooks are handed to the engine only after every backup field holds its target
                // method.
                SandHook.hook(entry.getValue(), entry.getKey());
            }
            Log.i(TAG, "addHookClass; hookClass: " + hookClass.getName() + ", targetClass: " + targetClass.getName()
                    + ", hooks: " + hooks.size() + ", backups: " + backups.size());
        } catch (Throwable t) {
            // Throwable is caught, not just Exception, so linkage errors raised while resolving
            // classes also only skip this hook class.
            Log.w(TAG, "addHookClass; skipped hookClass: " + hookClass.getName() + ", " + t);
        }
    }

    public static Object callInstanceOrigin(Method backup, Object thiz, Object... args) throws Throwable {
        try {
            // thiz is null for a static target. args must match the target's parameter types after
            // unboxing.
            return backup.invoke(thiz, args);
        } catch (InvocationTargetException e) {
            // The caller sees what the original threw, not the reflection wrapper.
            throw e.getCause();
        }
    }

    public static Object callStaticOrigin(Method backup, Object... args) throws Throwable {
        return callInstanceOrigin(backup, null, args);
    }

    private static Class<?> getTargetClass(Class<?> hookClass) throws Exception {
        HookClass hookClassAnnotation = hookClass.getAnnotation(HookClass.class);
        if (hookClassAnnotation != null) {
            return hookClassAnnotation.value();
        }
        // A hook class without @HookClass must carry @HookReflectClass. If it has neither, the
        // NullPointerException is caught in addHookClass and the class is skipped.
        String name = hookClass.getAnnotation(HookReflectClass.class).value();
        // An empty name means the target is only known at run time; the hook class says which.
        if (name.isEmpty()) {
            // getHookClass must be public, because getMethod finds only public methods. It must
            // also be static, since it is invoked on null.
            return (Class<?>) hookClass.getMethod("getHookClass").invoke(null);
        }
        // Passing false loads the target class without running its static initializers.
        return Class.forName(name, false, hookClass.getClassLoader());
    }

    /**
     * The parameter types come from @MethodParams or @MethodReflectParams on the hook method or
     * backup field; without either the target takes no arguments.
     */
    private static Method getTargetMethod(Class<?> targetClass, String name, AnnotatedElement element, ClassLoader classLoader) throws Exception {
        // If both annotations are present, @MethodParams wins.
        Class<?>[] paramTypes = new Class<?>[0];
        MethodParams methodParams = element.getAnnotation(MethodParams.class);
        MethodReflectParams methodReflectParams = element.getAnnotation(MethodReflectParams.class);
        if (methodParams != null) {
            paramTypes = methodParams.value();
        } else if (methodReflectParams != null) {
            String[] names = methodReflectParams.value();
            paramTypes = new Class<?>[names.length];
            for (int i = 0; i < names.length; i++) {
                paramTypes[i] = getParamType(names[i], classLoader);
            }
        }
        Method method = targetClass.getDeclaredMethod(name, paramTypes);
        method.setAccessible(true);
        return method;
    }

    private static Class<?> getParamType(String name, ClassLoader classLoader) throws ClassNotFoundException {
        for (Class<?> primitiveType : PRIMITIVE_TYPES) {
            if (primitiveType.getName().equals(name)) {
                return primitiveType;
            }
        }
        // "a.B[]" names an array of a.B; JVM names such as "[I" are found by Class.forName.
        if (name.endsWith("[]")) {
            // Recursion handles nesting: "int[][]" becomes int[], which becomes int. The
            // zero-length array exists only to supply its array class.
            return Array.newInstance(getParamType(name.substring(0, name.length() - 2), classLoader), 0).getClass();
        }
        return Class.forName(name, false, classLoader);
    }
}
