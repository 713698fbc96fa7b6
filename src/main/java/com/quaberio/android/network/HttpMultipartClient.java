/*
 * Uploads one stream as a multipart/form-data request over HttpURLConnection. The caller builds
 * the client, adds headers and calls addFile, then send. send writes the single part, reports
 * percent progress as chunks go out and, on a 2xx reply, keeps the body for getResponseBody. While
 * send runs, a local receiver listens for UPLOAD_CANCELLED, and a matching hashcode sets a flag
 * that the copy loop checks. Only a successful send clears the item's App.bundleUploadStatus entry
 * and broadcasts UPLOAD_COMPLETE; a cancel or failure skips both.
 */
package com.quaberio.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quaberio.android.App;
import com.quaberio.android.R;
import com.quaberio.android.model.UploadBundle;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Posts one file as the multipart part "file" and reports the upload's progress. send() throws an
 * exception whose message is the HTTP status, or 0 when no answer came.
 */
public class HttpMultipartClient {

    private final String url;
    /**
     * Identifies this upload in cancel broadcasts; a cancel carrying any other value is ignored.
     */
    private final int hashcode;
    /**
     * Insertion-ordered; adding the same name again replaces its earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Random for each client, which makes it unlikely that the delimiter appears in the file
     * bytes.
     */
    private final String boundary = "----" + UUID.randomUUID().toString();
    private String requestMethod = "POST";
    private String filename;
    private InputStream in;
    /**
     * Used only for the percentage; zero or less makes every chunk report 100.
     */
    private int length;
    private UploadBundle item;
    private String responseBody;
    /**
     * volatile so that the copy loop sees a write made from the receiver's thread.
     */
    private volatile boolean cancelled = false;

    /**
     * Stops the upload when UPLOAD_CANCELLED carries this client's hashcode.
     */
    private final BroadcastReceiver brCancelUpload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // A broadcast without the extra reads as 0.
            if (intent.getIntExtra("hashcode", 0) == hashcode) {
                cancelled = true;
            }
        }
    };

    public HttpMultipartClient(String host, String path, int port, int hashcode) {
        this.url = (App.company.usesSSL() ? "https" : "http") + "://" + host + ":" + port + path;
        this.hashcode = hashcode;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Must be called before send, which reads and closes in and uses item for progress and
     * completion.
     */
    public void addFile(String filename, InputStream in, int length, UploadBundle item) {
        this.filename = filename;
        this.in = in;
        this.length = length;
        this.item = item;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void send() throws Exception {
        // Registered only for the length of send; finally unregisters it on every exit.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(brCancelUpload, new IntentFilter(App.UPLOAD_CANCELLED));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(requestMethod);
            // The stream's length is only an estimate, so the body is sent in chunks.
            connection.setChunkedStreamingMode(8192);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Applied after Content-Type, so a caller header with that name would replace the
            // multipart one.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            OutputStream out = connection.getOutputStream();
            // The part's field is always named "file"; the filename is put in as given.
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            long sent = 0;
            int lastProgress = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked before each chunk is written, so a cancel that arrives after the last
                // read does not stop the upload.
                if (cancelled) {
                    // The half-sent request is dropped; nothing is reported for it.
                    connection.disconnect();
                    return;
                }
                out.write(buffer, 0, read);
                sent += read;
                // Example with length 20000: after 8192 bytes 40, after 16384 81, after 20000 100.
                // sent is a long, so sent*100 cannot overflow on large files, and min caps any
                // overshoot at 100.
                int progress = length > 0 ? (int) Math.min(100, sent * 100 / length) : 100;
                // Only changes are reported, so a small file in one chunk sends a single update.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    reportProgress(progress);
                }
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            // A non-2xx status becomes an Exception whose message is the code; it is not an
            // IOException, so the catch below lets it through unchanged.
            if (status < 200 || status >= 300) {
                throw new Exception(String.valueOf(status));
            }
            responseBody = readAll(connection.getInputStream());
        } catch (IOException e) {
            // I/O errors while connecting, writing or reading the reply become message "0", with
            // the cause attached.
            throw new Exception("0", e);
        } finally {
            // The input stream is closed on success, failure and cancel alike.
            in.close();
            LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(brCancelUpload);
        }

        // Reached only after a 2xx reply; the key is item.toString(), the same one reportProgress
        // uses.
        App.bundleUploadStatus.remove(item.toString());
        if (item.background) {
            App.updateSystemUploadNotification(item, App.getContext().getResources().getString(R.string.upload_success));
        }
        Intent intent = new Intent(App.UPLOAD_COMPLETE);
        intent.putExtra("item", item.toString());
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }

    private void reportProgress(int progress) {
        // Background uploads show progress only in the system notification; they are neither
        // stored in bundleUploadStatus nor broadcast.
        if (item.background) {
            App.updateSystemUploadNotification(item, progress);
            return;
        }
        App.bundleUploadStatus.put(item.toString(), progress);
        Intent intent = new Intent(App.UPLOAD_PROGRESS);
        intent.putExtra("item", item.toString());
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }

    /**
     * Reads to the end, closes the stream and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
