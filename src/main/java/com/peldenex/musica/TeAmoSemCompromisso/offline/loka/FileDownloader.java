package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URI over HTTP to the path AudioCacheService chose and reports each step by local
 * broadcast. Every broadcast carries all extras of its request, so the service finds the URI, the
 * path, the cache filename and the autoplay extras in each. This is not an IntentService: a CANCEL
 * has to reach the download that is running, so it is handled in onStartCommand and not queued
 * behind that download.
 */
public class FileDownloader extends Service {
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";
    private static final String EXTRA = P + "extra.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";

    /**
     * One download at a time, in the order they were asked for. The others wait, and the service
     * shows them as QUEUED until their DOWNLOADING broadcast.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The latest cancel time per URI. A download asked for before that time is stopped, or
     * skipped when its turn comes, while a later request for the same URI goes ahead.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /** The running download's connection, which a CANCEL for its URI disconnects. */
    private volatile HttpURLConnection connection;
    private volatile Intent running;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = ACTION_CANCEL.equals(intent.getAction());

        if (cancel) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            // Read in this order, the request is never older than the connection. The worker sets
            // them the other way round and checks the cancel times after, so one side sees the
            // other.
            final HttpURLConnection current = connection;
            Intent request = running;

            if (current != null && request != null && isCancelled(request)) {
                // disconnect can wait for a read that is in progress, so it runs on a thread of its
                // own. The blocked read then ends and the worker finds the download cancelled.
                new Thread() {
                    @Override
                    public void run() {
                        current.disconnect();
                    }
                }.start();
            }
        }

        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    download(intent);
                }

                // Stops the service only when no request came after this one.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void download(Intent request) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));

        if (isCancelled(request)) {
            send(BROADCAST + "CANCELLED", request);
            return;
        }

        // Without OVERWRITE a file already at the path is kept as the result.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(BROADCAST + "DOWNLOADED", request);
            return;
        }

        running = request;
        send(BROADCAST + "DOWNLOADING", request);
        String errorMessage = null;
        boolean complete = false;

        try {
            complete = fetch(request, file);
        } catch (IOException | RuntimeException e) {
            errorMessage = e.getMessage();
        } finally {
            connection = null;
            running = null;
        }

        if (complete) {
            send(BROADCAST + "DOWNLOADED", request);
            return;
        }

        // A part of a file is never left behind, so the path stays free for the next try.
        file.delete();

        if (isCancelled(request)) {
            send(BROADCAST + "CANCELLED", request);
        }
        else {
            Intent intent = new Intent(BROADCAST + "ERROR");
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
            send(intent, request);
        }
    }

    /**
     * Writes the reply's body to the file. Returns false when a cancel stopped it, and throws with
     * a message when the server fails or sends a refused type, before the file is created.
     */
    private boolean fetch(Intent request, File file) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        http.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        connection = http;

        try {
            if (isCancelled(request)) {
                return false;
            }

            int code = http.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = http.getContentType();
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Refused content type " + mimeType);
            }

            long total = http.getContentLength();
            long bytes = 0;
            long reportTime = 0;
            byte[] buffer = new byte[8192];

            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;

                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(request)) {
                        return false;
                    }

                    out.write(buffer, 0, count);
                    bytes += count;

                    // At most two progress broadcasts a second, as each one updates the
                    // notification.
                    long now = System.currentTimeMillis();

                    if (now - reportTime >= 500) {
                        reportTime = now;
                        Intent intent = new Intent(BROADCAST + "PROGRESS");
                        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(intent, request);
                    }
                }
            }

            return true;
        } finally {
            http.disconnect();
        }
    }

    private void send(String action, Intent request) {
        send(new Intent(action), request);
    }

    private void send(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
