// Stand-in for Fetch 2's callback type (com.tonyodev.fetch2core.Func).
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
