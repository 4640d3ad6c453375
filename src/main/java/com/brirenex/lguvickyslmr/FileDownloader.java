/*
 * Handles one request at a time on the IntentService worker thread and streams the HTTP response
 * body into the target file. Every reply is built by reply, which copies all request extras so a
 * receiver can tell which request it answers. stopped, set in onDestroy, is checked before each
 * read, so a running download ends early.
 */
package com.brirenex.lguvickyslmr;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED, each with the extras of the request.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.brirenex.lguvickyslmr.extra.";
    private static final String BROADCAST = "com.brirenex.lguvickyslmr.FileDownloader.broadcast.";
    private volatile boolean stopped;

    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    private Intent reply(final Intent request, final String name)
    {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(final Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing file counts as already downloaded: DOWNLOADED is sent
        // with no network request and no DOWNLOADING.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only the media type is compared: "audio/mpeg; charset=x" becomes "audio/mpeg", and a
            // missing header gives an empty type.
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299 fails, for example "HTTP 404 Not Found"; the file is
            // not touched on this path.
            if (code < 200 || code >= 300) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (badTypes != null && badTypes.contains(type)) {
                error = "Unacceptable MIME type " + type;
            } else {
                // getContentLengthLong gives -1 when the length is unknown, so TOTAL_BYTES can be
                // -1.
                long total = connection.getContentLengthLong();
                long count = 0;
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                int read;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    while (!stopped && (read = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                        count += read;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always sends PROGRESS;
                        // after that, at most one is sent every 500 ms.
                        if (now - lastProgress >= 500) {
                            lastProgress = now;
                            send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", count).putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
                // A cancelled download's partial file is deleted, so the existence check above
                // cannot later take it for a finished one.
                if (stopped) {
                    file.delete();
                    send(reply(intent, "CANCELLED"));
                } else {
                    send(reply(intent, "DOWNLOADED"));
                }
                // Returning inside try still runs the finally block, so the connection is
                // disconnected on every path.
                return;
            }
        } catch (IOException | RuntimeException e) {
            // Whatever is at TO_PATH is deleted on any failure, so no partial download stays
            // behind.
            file.delete();
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only from the HTTP status, MIME type and exception paths, each of which has set
        // error.
        send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
    }
}
