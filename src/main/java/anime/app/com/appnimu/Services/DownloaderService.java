/*
 * Runs episode downloads through one shared Fetch instance. Each start intent that carries a URL
 * extra becomes a high-priority, Wi-Fi-only request written to the path given in the Folder extra.
 * onCreate builds the static fetch and clears every download Fetch still records, and Android runs
 * it before any start command. Each request gets its own listener, which ignores events for other
 * download ids, updates the static notification builder and sends the
 * com.appnime.com.appnimu.updateprogress broadcast. On completion the anime and episode are
 * recorded in Home's ObjectBox boxes, and the download is removed from Fetch, which drives the
 * listener's onRemoved to post the final notice and detach.
 */
package anime.app.com.appnimu.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import anime.app.com.appnimu.BD.TablaAnimes;
import anime.app.com.appnimu.BD.TablaAnimes_;
import anime.app.com.appnimu.BD.TablaCapitulos;
import anime.app.com.appnimu.BD.TablaCapitulos_;
import anime.app.com.appnimu.TabHolders.Home;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

/**
 * Not bindable, since onBind returns null, so callers reach it only through start intents and hear
 * from it only through its broadcasts.
 */
public class DownloaderService extends Service {
    /**
     * Initial action of the shared intent. Every send in this class first resets the action to
     * com.appnime.com.appnimu.updateprogress, so this value never goes out.
     */
    public static final String BROADCAST_ACTION = "com.anime.app.com.broadcasttest";


    private LocalBroadcastManager broadcastManager;
    /**
     * Static and replaced by each successful enqueue. Status updates of every running download
     * therefore go through the builder of the most recently queued one, posted under each
     * download's own id.
     */
    public static NotificationCompat.Builder notificationBuilder;
    public static NotificationManager mNotifyManager;
    /**
     * Replaced each time onCreate runs. Android runs onCreate before onStartCommand, so it is set
     * before initDownload and the listeners use it.
     */
    public static Fetch fetch;
    public static FetchListener fetchListener;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * One Intent reused for every broadcast. Extras stay on it between sends, so after the first
     * progress event later broadcasts carry both FinishedNotify and UpdateNotify.
     */
    private Intent intent;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

        }
    }

    @Override
    public void onCreate() {

        broadcastManager = LocalBroadcastManager.getInstance(this);
        intent = new Intent(BROADCAST_ACTION);

        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        // Up to 24 downloads run at once over OkHttp. Retry on network gain lets downloads held
        // back by a lost connection start again when it returns.
        final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(24)
                .setHttpDownloader(new OkHttpDownloader(okHttpClient))
                .enableRetryOnNetworkGain(true)
                .enableLogging(true)
                .build();
        fetch = Fetch.Impl.getInstance(fetchConfiguration);

        // Clears Fetch's record of every download left from earlier runs. remove keeps the files
        // on disk, unlike delete. No per-download listener is attached yet, so none of them
        // reacts.
        fetch.removeAll();

        intent.setAction("com.appnime.com.appnimu.updateprogress");
        intent.putExtra("FinishedNotify", "Update");
        // Announces the emptied queue with the same broadcast the listeners send after state
        // changes.
        sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The previous start's looper is quit, so one such thread is left at a time.
        if (mServiceLooper != null) mServiceLooper.quit();
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Only intents with a URL extra start a download; a null intent or one without it just
        // replaces the thread. Extras are cast to String, so a non-String value throws
        // ClassCastException.
        if (intent != null && intent.hasExtra("URL")) {
            Bundle mBundle = intent.getExtras();
            String title = (String) mBundle.get("Titulo");
            String mFolderDO = (String) mBundle.get("Folder");
            // Titulo goes into the parameter named Capitulo, the Capitulo extra into Episodio, and
            // Folder becomes the destination file path.
            initDownload((String) mBundle.get("URL"), mFolderDO, title, (String) mBundle.get("Anime"),(String) mBundle.get("Capitulo"),(String) mBundle.get("TitleAnime"));


        }

        // With START_NOT_STICKY, if the process is killed the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Returns the first app-specific external files directory when external storage reports
     * mounted, otherwise the internal files directory.
     */
    public String getRootDirPath(Context context) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File file = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0];
            return file.getAbsolutePath();
        } else {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
    }

    /**
     * Converts bytes to megabytes in binary units with two decimals. For example, 5,242,880 /
     * 1,048,576 = 5.00 gives "5.00Mb". Locale.ENGLISH keeps the dot as the decimal mark.
     */
    private static String getBytesToMBString(long bytes) {
        return String.format(Locale.ENGLISH, "%.2fMb", bytes / (1024.00 * 1024.00));
    }

    /**
     * Anonymous List that keeps nothing. add returns false without storing, size is always 0, and
     * get, iterator and subList return null.
     */
    final List<Request> requestList = new List<Request>() {
        @Override
        public void add(int index, Request element) {

        }

        @Override
        public boolean add(Request request) {
            return false;
        }

        @Override
        public boolean addAll(int index, @NonNull Collection<? extends Request> c) {
            return false;
        }

        @Override
        public boolean addAll(@NonNull Collection<? extends Request> c) {
            return false;
        }

        @Override
        public void clear() {

        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        @Override
        public boolean containsAll(@NonNull Collection<?> c) {
            return false;
        }

        @Override
        public Request get(int index) {
            return null;
        }

        @Override
        public int indexOf(Object o) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @NonNull
        @Override
        public Iterator<Request> iterator() {
            return null;
        }

        @Override
        public int lastIndexOf(Object o) {
            return 0;
        }

        @NonNull
        @Override
        public ListIterator<Request> listIterator() {
            return null;
        }

        @NonNull
        @Override
        public ListIterator<Request> listIterator(int index) {
            return null;
        }

        @Override
        public Request remove(int index) {
            return null;
        }

        @Override
        public boolean remove(Object o) {
            return false;
        }

        @Override
        public boolean removeAll(@NonNull Collection<?> c) {
            return false;
        }

        @Override
        public boolean retainAll(@NonNull Collection<?> c) {
            return false;
        }

        @Override
        public Request set(int index, Request element) {
            return null;
        }

        @Override
        public int size() {
            return 0;
        }

        @NonNull
        @Override
        public List<Request> subList(int fromIndex, int toIndex) {
            return null;
        }

        @NonNull
        @Override
        public Object[] toArray() {
            return new Object[0];
        }

        @NonNull
        @Override
        public <T> T[] toArray(@NonNull T[] a) {
            return null;
        }
    };


    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    /**
     * Builds the request and its listener, then asks Fetch asynchronously for its downloads. Only
     * inside that callback does it clear an earlier download with the same id, register the
     * listener and enqueue.
     */
    private void initDownload(final String mURL, final String mFolder, final String Capitulo, final String Anime, final String Episodio, final String titleAnime) {

        getRootDirPath(getApplicationContext());
        Log.e("IN DESCARGA URL:", mURL);
        // The second argument is the destination file. Fetch derives the request id from the URL
        // and file, so repeating both gives the same id, which the duplicate check and every
        // listener filter rely on.
        final Request request = new Request(mURL, mFolder);
        request.setPriority(Priority.HIGH);
        // Off Wi-Fi the download stays queued and waits for the network. onQueued still
        // broadcasts, while onWaitingNetwork does nothing.
        request.setNetworkType(NetworkType.WIFI_ONLY);
        request.addHeader("clientKey", "YOUR_CLIENT_KEY");
        // For example, Episodio "7" and titleAnime "Title" give the tag "C. 7 - Title", which
        // onProgress later shows as the notification title.
        request.setTag("C. " + Episodio + " - " + titleAnime);

        final FetchListener listener = new FetchListener() {
            @Override
            public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @org.jetbrains.annotations.Nullable Throwable throwable) {
                // Each listener answers only for its own download.
                if (request.getId() != download.getId()) return;

                Log.d("Fetch", "Throwable error", download.getError().getThrowable());

                if (error == com.tonyodev.fetch2.Error.UNKNOWN && throwable != null) {
                    Log.d("Fetch", "Throwable error", throwable);
                }

                // Re-queues the failed download by id. The listener stays attached, so a later
                // success still reaches onCompleted. No counter limits how often this repeats.
                fetch.retry(download.getId());
            }

            @Override
            public void onAdded(@NotNull Download download) {

            }

            @Override
            public void onQueued(@NotNull com.tonyodev.fetch2.Download download, boolean waitingOnNetwork) {
                // Broadcasts whether or not the download is waiting on the network.
                if (request.getId() != download.getId()) return;

                intent.setAction("com.appnime.com.appnimu.updateprogress");
                intent.putExtra("FinishedNotify", "Update");
                sendBroadcast(intent);
            }

            @Override
            public void onWaitingNetwork(@NotNull Download download) {

            }

            @Override
            public void onCompleted(@NotNull Download download) {

                if (request.getId() == download.getId()) {
                    // Checks whether the anime already has a row, matched by nombreid equal to
                    // Anime.
                    List<TablaAnimes> tAnimes = Home.boxTAnime.query().equal(TablaAnimes_.nombreid, Anime).build().setParameter(TablaAnimes_.nombreid, Anime).find();
                    Log.e("tabla:", titleAnime);
                    if (tAnimes.size() > 0) {

                        // As in the deletion query below, the empty nombre placeholder is replaced
                        // by Episodio through setParameter.
                        List<TablaCapitulos> tCaps = Home.boxTCaps.query().equal(TablaCapitulos_.nombre, "").equal(TablaCapitulos_.idanime, tAnimes.get(0).getId()).build().setParameter(TablaCapitulos_.nombre, Episodio).find();
                        // Episodes are matched by nombre within this anime, so a name that it
                        // already has is never stored twice.
                        if (tCaps.size() == 0) {
                            // New episode row built from Episodio, the file path mFolder and the
                            // id of the anime found above.
                            TablaCapitulos tC = new TablaCapitulos(0, Episodio, mFolder, tAnimes.get(0).getId(), 0, 0);
                            Home.boxTCaps.put(tC);
                        }

                    } else {

                        // No anime row exists yet, so one is put from titleAnime and Anime before
                        // an episode can refer to it.
                        TablaAnimes tA = new TablaAnimes(0, titleAnime, Anime);
                        Home.boxTAnime.put(tA);

                        // Reads the new row back by nombreid to learn the id it received, which
                        // the episode row needs.
                        List<TablaAnimes> tAnime = Home.boxTAnime.query().equal(TablaAnimes_.nombreid, Anime).build().setParameter(TablaAnimes_.nombreid, Anime).find();

                        // Here Episodio is passed to equal directly, so setParameter only sets the
                        // same value again.
                        List<TablaCapitulos> tCaps = Home.boxTCaps.query().equal(TablaCapitulos_.nombre, Episodio).equal(TablaCapitulos_.idanime, tAnime.get(0).getId()).build().setParameter(TablaCapitulos_.nombre, Episodio).find();
                        if (tCaps.size() == 0) {
                            TablaCapitulos tC = new TablaCapitulos(0, Episodio, mFolder, tAnime.get(0).getId(), 0, 0);
                            Home.boxTCaps.put(tC);
                        }
                    }


                    // remove drops the finished download from Fetch's records but keeps the file.
                    // It triggers this listener's onRemoved, which posts the final notice and
                    // detaches the listener.
                    fetch.remove(download.getId());

                    intent.setAction("com.appnime.com.appnimu.updateprogress");
                    intent.putExtra("FinishedNotify", "Update");
                    sendBroadcast(intent);

                }

            }

            @Override
            public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                if (request.getId() != download.getId()) return;

                // The builder exists only after some enqueue has succeeded. Until then the notice
                // is skipped, but the broadcast below still goes out.
                if (notificationBuilder != null) {
                    Log.e("DESCARGANDO", "Progreso: " + download.getProgress());

                    // For example, half of a 10,485,760-byte file reads "50% - 5.00Mb/10.00Mb".
                    final String progressText = download.getProgress() + "% - " + getBytesToMBString(download.getDownloaded()) + "/" + getBytesToMBString(download.getTotal());
                    notificationBuilder.setContentTitle(download.getTag());
                    notificationBuilder.setContentText(progressText);
                    // Total and downloaded bytes are cast to int for the bar, so they stay exact
                    // only below 2^31 bytes, about 2 GiB.
                    notificationBuilder.setProgress((int) download.getTotal(), (int) download.getDownloaded(), false);
                    // The builder was created ongoing; from the first progress tick on, the user
                    // can swipe the notice away.
                    notificationBuilder.setOngoing(false);

                    // This local intent only targets Home for the tap action. Past this block,
                    // intent again means the shared broadcast field.
                    Intent intent = new Intent(getApplicationContext(), Home.class);
                    // Request code 0 means every notification shares one PendingIntent that opens
                    // Home; flags 0 keep it instead of cancelling it on each update.
                    PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                    notificationBuilder.setContentIntent(pIntent);

                    // Using the download id as the notification id keeps one notice per download,
                    // updated in place.
                    mNotifyManager.notify(download.getId(), notificationBuilder.build());
                }
                intent.setAction("com.appnime.com.appnimu.updateprogress");
                // Progress is the only event that puts UpdateNotify; every other broadcast here
                // puts FinishedNotify.
                intent.putExtra("UpdateNotify", "Update");
                sendBroadcast(intent);

            }

            @Override
            public void onPaused(@NotNull Download download) {
                if (request.getId() != download.getId()) return;

                if (notificationBuilder != null) {
                    // Max 0 with progress 0 and not indeterminate removes the progress bar,
                    // leaving only the status text.
                    notificationBuilder
                            .setContentText("Descarga pausada")
                            .setProgress(0, 0, false);

                    mNotifyManager.notify(download.getId(), notificationBuilder.build());
                }

                intent.setAction("com.appnime.com.appnimu.updateprogress");
                intent.putExtra("FinishedNotify", "Update");
                sendBroadcast(intent);
            }

            @Override
            public void onResumed(@NotNull Download download) {
                if (request.getId() != download.getId()) return;
                intent.setAction("com.appnime.com.appnimu.updateprogress");
                intent.putExtra("FinishedNotify", "Update");
                sendBroadcast(intent);
            }

            @Override
            public void onCancelled(@NotNull Download download) {
                if (request.getId() != download.getId()) return;
                if (notificationBuilder != null) {
                    notificationBuilder
                            .setContentText("Descarga cancelada")
                            .setProgress(0, 0, false);

                    mNotifyManager.notify(download.getId(), notificationBuilder.build());
                }

                intent.setAction("com.appnime.com.appnimu.updateprogress");
                intent.putExtra("FinishedNotify", "Update");
                sendBroadcast(intent);
            }

            @Override
            public void onRemoved(@NotNull Download download) {
                if (request.getId() != download.getId()) return;
                // In this class, remove on a download with a live listener is called from
                // onCompleted, hence the completed text.
                if (notificationBuilder != null) {
                    notificationBuilder
                            .setContentText("Descarga completada")
                            .setProgress(0, 0, false);

                    mNotifyManager.notify(download.getId(), notificationBuilder.build());
                }

                intent.setAction("com.appnime.com.appnimu.updateprogress");
                intent.putExtra("FinishedNotify", "Update");
                sendBroadcast(intent);
                // The download is gone from Fetch, so its listener goes too.
                fetch.removeListener(this);
            }

            @Override
            public void onDeleted(@NotNull Download download) {
                if (request.getId() != download.getId()) return;
                if (notificationBuilder != null) {
                    notificationBuilder
                            .setContentText("Descarga eliminada")
                            .setProgress(0, 0, false);

                    mNotifyManager.notify(download.getId(), notificationBuilder.build());
                }

                intent.setAction("com.appnime.com.appnimu.updateprogress");
                intent.putExtra("FinishedNotify", "Update");
                sendBroadcast(intent);
                // Detaches as onRemoved does, since a deleted download leaves nothing for this
                // listener to track.
                fetch.removeListener(this);
            }


            @Override
            public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {

            }

            @Override
            public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int i) {

            }
        };

        // Drop any previous download with the same id, together with its episode entry
        fetch.getDownloads(new Func<List<Download>>() {
            @Override
            public void call(@NotNull List<Download> result) {
                for (int i = 0; i < result.size(); i++) {
                    if (result.get(i).getId() == request.getId()) {
                        // fetch.delete drops the record and its file. The check below removes a
                        // file that is still on disk afterwards.
                        fetch.delete(request.getId());

                        // request.getFile() is mFolder, the same path the episode row stores as
                        // ruta, which the query below matches on.
                        File fdelete = new File(request.getFile());
                        if (fdelete.exists()) {
                            fdelete.delete();
                        }


                        // ObjectBox binds the empty placeholder and then setParameter replaces it,
                        // so this matches the row of this file whose nombre equals Episodio; only
                        // the first match is removed.
                        List<TablaCapitulos> tCaps = Home.boxTCaps.query().equal(TablaCapitulos_.nombre, "").equal(TablaCapitulos_.ruta, mFolder).build().setParameter(TablaCapitulos_.nombre, Episodio).find();
                        if (tCaps.size() > 0) {
                            Home.boxTCaps.remove(tCaps.get(0));
                        }
                    }
                }

                // The listener goes in before the request, so it hears this download from its start
                fetch.addListener(listener);
                // The success callback sets up the notification; the failure callback only reports
                // the error.
                fetch.enqueue(request, new Func<Request>() {
                    @Override
                    public void call(Request result) {

                        Toast.makeText(getApplicationContext(), "Descarga agregada a la cola de descargas, puede consultarla en el menú de descargas o deslizando hacia abajo para ver las notificaciones, por favor no cierre la app.", Toast.LENGTH_LONG).show();


                        // The manager and builder are set only once Fetch accepts a request, which
                        // is why every listener checks notificationBuilder for null.
                        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), String.valueOf(result.getId())); // One channel per download id

                        notificationBuilder
                                .setContentTitle("C. " + Episodio + " - " + titleAnime)
                                .setContentText("Comenzando descarga..")
                                .setVibrate(null)
                                .setSmallIcon(anime.app.com.appnimu.R.drawable.ic_download)
                                .setOngoing(true);

                        NotificationChannel notificationChannel = null;
                        // Notification channels exist only from API 26 (O). Below it, the channel
                        // id given to the builder is ignored. IMPORTANCE_MIN keeps the notice
                        // silent.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            notificationChannel = new NotificationChannel(String.valueOf(result.getId()), "C. " + Episodio + " - " + titleAnime, NotificationManager.IMPORTANCE_MIN);
                        }

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            mNotifyManager.createNotificationChannel(notificationChannel);
                        }
                    }
                }, new Func<com.tonyodev.fetch2.Error>() {
                    @Override
                    public void call(com.tonyodev.fetch2.Error result) {
                        // On failure the user sees a retry toast. The listener added before
                        // enqueue stays registered.
                        result.getThrowable().printStackTrace();
                        Toast.makeText(getApplicationContext(), "No se pudo agregar la descarga, intenta de nuevo.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }

    private void sendNotification(Download download, int acProg) {
    }

    private void sendIntent(Download download, int acProg) {
    }

}
