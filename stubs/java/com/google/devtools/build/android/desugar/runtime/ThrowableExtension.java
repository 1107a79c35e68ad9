/*
 * Stand-in for the desugar runtime's ThrowableExtension (a build tool's class, not served as a
 * library): it prints the stack trace.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
