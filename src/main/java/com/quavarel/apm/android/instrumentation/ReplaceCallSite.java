/*
 * Annotation holding a scope string and a static flag, both with defaults.
 */
package com.quavarel.apm.android.instrumentation;

public @interface ReplaceCallSite {
    String  scope() default "";
    boolean isStatic() default false;
}
