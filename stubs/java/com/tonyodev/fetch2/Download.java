// Stand-in for Fetch 2's Download: the live state of one enqueued Request.
package com.tonyodev.fetch2;

/**
 * Progress is downloaded*100/total, so 50 of 200 bytes gives 25; total starts at -1, and a
 * COMPLETED status gives 100.
 */
public class Download {
    final Request request;
    volatile Status status = Status.QUEUED;
    volatile Error error;
    volatile long downloaded;
    volatile long total = -1;
    int run;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getUrl() {
        return request.url;
    }

    public String getFile() {
        return request.file;
    }

    public String getTag() {
        return request.tag;
    }

    /** 0 to 100; 0 while the size is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED) return 100;
        return total > 0 ? (int) (downloaded * 100 / total) : 0;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getTotal() {
        return total;
    }

    public Error getError() {
        return error;
    }

    public Status getStatus() {
        return status;
    }
}
