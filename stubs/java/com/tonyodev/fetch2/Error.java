// Stand-in for Fetch 2's Error; UNKNOWN keeps the throwable of the last failure.
package com.tonyodev.fetch2;

public enum Error {
    UNKNOWN;

    volatile Throwable throwable;

    public Throwable getThrowable() {
        return throwable;
    }
}
