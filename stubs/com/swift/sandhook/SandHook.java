// Stand-in for SandHook's ART method-replacement engine (an Android-only native library that no
// registry here serves). On a JVM no method's code can be replaced, so this only records each
// target/hook pair that Hooking hands over; a hook body runs only when it is called directly.
package com.swift.sandhook;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SandHook {
    /**
     * Each entry is {target, hook}, in the order the pairs were handed over.
     */
    public static final List<Method[]> sHookedMethods = new ArrayList<>();

    public static synchronized void hook(Method target, Method hook) {
        sHookedMethods.add(new Method[]{target, hook});
    }
}
