// Stand-in for Fetch 2's download Status with its numeric values.
package com.tonyodev.fetch2;

public enum Status {
    QUEUED(1), DOWNLOADING(2), PAUSED(3), COMPLETED(4), CANCELLED(5), FAILED(6), REMOVED(7), DELETED(8);

    private final int value;

    Status(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
