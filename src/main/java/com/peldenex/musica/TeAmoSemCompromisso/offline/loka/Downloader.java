package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Shoutcast stream's figures from its server's status page, scheme://host:port/7.html,
 * whose body is one line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE. The listener hears on the main thread; a cancelled task
 * reports nothing.
 */
public class Downloader extends AsyncWorker<String, Void, ShoutcastInfo> {
    public interface DownloadListener {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * The page gave no figures: code -1 for a reply that is not a status line and -3 for an
         * HTTP error, both with the reply's text; -2 for no reply, with null. onShoutcastInfo
         * follows with ShoutcastInfo.empty().
         */
        void onError(String html, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    // Set on the worker thread when there are no figures, read in onPostExecute.
    private String errorHtml;
    private int errorCode;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        try {
            // The status page keeps the stream's scheme, host and port.
            URL page = new URL(new URL(params[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers send the status page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                boolean failed = connection.getResponseCode() >= 400;
                String html = read(failed ? connection.getErrorStream() : connection.getInputStream());
                ShoutcastInfo info = failed ? null : parse(html);
                if (info == null) {
                    errorHtml = html;
                    errorCode = failed ? -3 : -1;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorHtml = null;
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(errorHtml, errorCode);
            // The screens close the progress dialog on the info that follows.
            info = ShoutcastInfo.empty();
        }
        listener.onShoutcastInfo(info);
    }

    /** The figures of the status line inside the page's body, or null when it holds none. */
    private static ShoutcastInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The song title is the rest of the line, commas and all.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The whole text of a reply; an error reply may have no body at all. */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return out.toString("UTF-8");
    }
}
