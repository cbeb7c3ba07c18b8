// Stand-in for the Fetch 2 download manager: downloads each Request's URL into its file on a
// fixed pool of threads and reports to the listeners on the main thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class Fetch {
    private final OkHttpDownloader downloader;
    private final ExecutorService executor;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Downloads live only in this map and are lost with the instance, unlike Fetch 2, which keeps
     * its downloads in a database.
     */
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();

    private interface Event {
        void on(FetchListener listener);
    }

    Fetch(FetchConfiguration configuration) {
        downloader = configuration.downloader;
        executor = Executors.newFixedThreadPool(configuration.limit, r -> {
            Thread t = new Thread(r, "fetch");
            t.setDaemon(true);
            return t;
        });
    }

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    /** A copy of the current downloads, handed over later on the main thread. */
    public void getDownloads(Func<? super List<Download>> func) {
        List<Download> list;
        synchronized (this) {
            list = new ArrayList<>(downloads.values());
        }
        main.post(() -> func.call(list));
    }

    public synchronized void enqueue(Request request, Func<Request> func, Func<Error> onError) {
        Download old = downloads.get(request.getId());
        if (old != null) old.status = Status.REMOVED;
        Download d = new Download(request);
        downloads.put(request.getId(), d);
        start(d);
        main.post(() -> func.call(request));
        tell(l -> l.onAdded(d));
        tell(l -> l.onQueued(d, false));
    }

    public synchronized void pause(int id) {
        Download d = downloads.get(id);
        if (d == null || (d.status != Status.QUEUED && d.status != Status.DOWNLOADING)) return;
        d.status = Status.PAUSED;
        tell(l -> l.onPaused(d));
    }

    /** Starts a paused download again from its first byte. */
    public synchronized void resume(int id) {
        Download d = downloads.get(id);
        if (d == null || d.status != Status.PAUSED) return;
        start(d);
        tell(l -> l.onResumed(d));
    }

    public synchronized void retry(int id) {
        Download d = downloads.get(id);
        if (d == null || (d.status != Status.FAILED && d.status != Status.CANCELLED)) return;
        start(d);
        tell(l -> l.onQueued(d, false));
    }

    public synchronized void cancel(int id) {
        Download d = downloads.get(id);
        if (d == null || d.status == Status.COMPLETED || d.status == Status.CANCELLED) return;
        d.status = Status.CANCELLED;
        tell(l -> l.onCancelled(d));
    }

    /** Drops the record, keeps the file. */
    public synchronized void remove(int id) {
        Download d = downloads.remove(id);
        if (d == null) return;
        d.status = Status.REMOVED;
        tell(l -> l.onRemoved(d));
    }

    /** Drops the record and deletes the file. */
    public synchronized void delete(int id) {
        Download d = downloads.remove(id);
        if (d == null) return;
        d.status = Status.DELETED;
        new File(d.request.file).delete();
        tell(l -> l.onDeleted(d));
    }

    public synchronized void removeAll() {
        for (Integer id : new ArrayList<>(downloads.keySet())) remove(id);
    }

    /** Reaches the listeners registered when the event happens. */
    private void tell(Event event) {
        List<FetchListener> now = new ArrayList<>(listeners);
        main.post(() -> {
            for (FetchListener l : now) event.on(l);
        });
    }

    private void start(Download d) {
        d.status = Status.QUEUED;
        d.downloaded = 0;
        d.total = -1;
        int run = ++d.run;
        executor.execute(() -> transfer(d, run));
    }

    private synchronized boolean current(Download d, int run, Status status) {
        return d.run == run && d.status == status;
    }

    private void transfer(Download d, int run) {
        synchronized (this) {
            if (!current(d, run, Status.QUEUED)) return;
            d.status = Status.DOWNLOADING;
        }
        tell(l -> l.onStarted(d, Collections.<DownloadBlock>emptyList(), 1));
        Response response = null;
        try {
            response = downloader.execute(d.request.url, d.request.headers);
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + d.request.url);
            ResponseBody body = response.body();
            d.total = body.contentLength();
            File file = new File(d.request.file);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            long begin = System.currentTimeMillis();
            int shown = -10;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (!current(d, run, Status.DOWNLOADING)) return;
                    out.write(buf, 0, n);
                    d.downloaded += n;
                    // Progress is reported each time it grows by ten points, not on Fetch 2's
                    // timed reporting interval.
                    if (d.getProgress() >= shown + 10) {
                        shown = d.getProgress();
                        long speed = d.downloaded * 1000 / Math.max(1, System.currentTimeMillis() - begin);
                        long eta = d.total > 0 && speed > 0 ? (d.total - d.downloaded) * 1000 / speed : -1;
                        tell(l -> l.onProgress(d, eta, speed));
                    }
                }
            }
            synchronized (this) {
                if (!current(d, run, Status.DOWNLOADING)) return;
                d.total = d.downloaded;
                d.status = Status.COMPLETED;
            }
            tell(l -> l.onCompleted(d));
        } catch (Exception e) {
            synchronized (this) {
                if (!current(d, run, Status.DOWNLOADING)) return;
                // Every failure, including an HTTP error status, becomes Error.UNKNOWN, where
                // Fetch 2 chooses a specific Error value.
                Error.UNKNOWN.throwable = e;
                d.error = Error.UNKNOWN;
                d.status = Status.FAILED;
            }
            tell(l -> l.onError(d, Error.UNKNOWN, e));
        } finally {
            if (response != null) response.close();
            synchronized (this) {
                // A new download of the same id may be writing the file by now.
                if (d.status == Status.DELETED && !downloads.containsKey(d.request.getId())) new File(d.request.file).delete();
            }
        }
    }
}
