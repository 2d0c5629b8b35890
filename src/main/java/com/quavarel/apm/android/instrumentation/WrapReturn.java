/*
 * Method-only annotation naming a class, a method and a method descriptor.
 */
package com.quavarel.apm.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface WrapReturn {
    String className();

    String methodName();

    String methodDesc();
}
