// Stand-in for SandHook's annotation of the same name (SandHook is an Android-only native
// library that no registry here serves); only the elements this project uses.
package com.swift.sandhook.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface HookMethodBackup {
    String value();
}
