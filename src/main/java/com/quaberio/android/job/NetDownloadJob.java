/*
 * Downloads one remote item into the app's download folder as a background job, after skipping
 * items whose stored copy is at least as new. The run registers a cancel receiver, streams the
 * connection's body to a file in 4096-byte chunks, and broadcasts progress on each chunk and
 * completion at the end. It records the HTTP status so that shouldReRunOnThrowable can choose
 * whether to retry and onCancel can choose which failure to broadcast. The cancelled flag is
 * shared between the receiver and the copy loop, and App.treeIdDownloadStatus holds the item's
 * percentage while the copy runs.
 */
package com.quaberio.android.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.StorageUtils;
import com.quaberio.android.network.QuaberioInterface;
import com.quaberio.android.network.model.Metadata;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import retrofit.RetrofitError;

public class NetDownloadJob extends Job {
  /**
   * Stays 0 until the connection answers, so a 0 seen in onCancel means no HTTP status was ever
   * obtained; onRun sets it, and shouldReRunOnThrowable can also fill it from a Retrofit response.
   */
  private int httpStatusCode = 0;
  private static final long serialVersionUID = -6034191884958750036L;
  /**
   * Volatile because the receiver sets it on the thread that delivers local broadcasts, while the
   * copy loop reads it on the job's own thread.
   */
  volatile boolean cancelled = false;
  public static final int PRIORITY = 1;

  private Metadata item;

  BroadcastReceiver brCancelDownload = new BroadcastReceiver() {

    @Override
    public void onReceive(Context ctxt, Intent intent) {
      // Only a cancel whose treeId matches this item stops this job, so several downloads can
      // share the one cancel action.
      if (intent.getStringExtra("treeId").equals(item.treeId)) {
        cancelled = true;
      }
    };
  };

  public NetDownloadJob(Metadata item) {
    // The job is marked as needing network, so the queue holds it back while the device is
    // offline.
    super(new Params(PRIORITY).requireNetwork());
    this.item = item;
  }

  /**
   * Registered here, so a cancel before the first run counts, and again as each run starts, since
   * onRun's outer finally releases it on every path, the early returns included.
   */
  @Override
  public void onAdded() {
    LocalBroadcastManager
        .getInstance(App.getContext())
        .registerReceiver(brCancelDownload, new IntentFilter("DOWNLOAD_CANCELLED"));
  }

  @Override
  public void onRun() throws Throwable {

    LocalBroadcastManager
        .getInstance(App.getContext())
        .registerReceiver(brCancelDownload, new IntentFilter("DOWNLOAD_CANCELLED"));
    try {
      if (item == null) {
        Log.d("VXA", "Download item is null");
        return;
      }

      String filename = StorageUtils.buildFilename(item);
      long filesize = item.size;
      String treeId = item.treeId;

      Metadata previousDownload = App.localLeaves.get(item.treeId);

      if (previousDownload != null) {
        // Example: a stored copy with modificationTime 1000 and an item with 1000 or less means
        // nothing newer exists, so completion is announced at once without a request.
        if (item.modificationTime <= previousDownload.modificationTime) {
          App.treeIdDownloadStatus.remove(treeId);
          Intent intent = new Intent("DOWNLOAD_COMPLETE");
          intent.putExtra("treeId", treeId);
          intent.putExtra("name", filename);
          LocalBroadcastManager.getInstance(App.getContext())
              .sendBroadcast(intent);
          Log.d("VXA", "Download complete fired (previously downloaded)");
          return;
        }
      }

      // Marks the item as in progress at 0% before connecting, so observers see it during the wait
      // for the server.
      App.treeIdDownloadStatus.put(treeId, 0);

      Intent intent = new Intent("DOWNLOAD_PROGRESS");
      intent.putExtra("progress", 0);
      intent.putExtra("treeId", treeId);

      QuaberioInterface ct = new QuaberioInterface();

      File file = new File(StorageUtils.getDownloadFolder().getAbsolutePath(), filename);
      InputStream input = null;
      FileOutputStream output = null;
      Log.d("VXA", "Getting access Token");
      String accessToken = AuthUtils.getSession().access_token;
      try {
        Log.d("VXA", "Downloading with token");
        HttpURLConnection conn = ct.download(accessToken, treeId);

        // Recorded before getInputStream, which throws for error responses, so the code (for
        // example 404) still reaches the retry decision and onCancel even though the failure
        // arrives as an exception.
        httpStatusCode = conn.getResponseCode();
        Log.d("VXA", "Got response code: " + conn.getResponseCode());

        input = conn.getInputStream();
        output = new FileOutputStream(file);

        byte[] buffer = new byte[4096];
        int lastLength = 0;
        long size = 0;
        // read runs before the cancelled test, so a chunk read after a cancel is dropped without
        // being written.
        while ((lastLength = input.read(buffer)) > 0 && !cancelled) {
          // Worked example: after 8192 of 40960 bytes the progress is 8192*100/40960 = 20. It is
          // computed before the current chunk is added, so each broadcast trails the bytes written
          // by one buffer; the long arithmetic keeps size*100 from overflowing on large files.
          int progress = (int) (size * 100 / filesize);
          App.treeIdDownloadStatus.put(treeId, progress);
          intent = new Intent("DOWNLOAD_PROGRESS");
          intent.putExtra("progress", progress);
          intent.putExtra("treeId", treeId);
          LocalBroadcastManager.getInstance(App.getContext())
              .sendBroadcast(intent);
          output.write(buffer, 0, lastLength);
          size += lastLength;
        }
        output.flush();
        if (!cancelled) {
          // The file takes the server's modificationTime, so its timestamp matches the metadata
          // the item is recorded with.
          file.setLastModified(item.modificationTime);
          item.downloadTime = App.getTimeNow();
          StorageUtils.addDownloadedItem(item);
        }
        // The status is cleared whether or not the copy was cancelled, after a finished copy is
        // recorded as downloaded. A cancelled copy leaves a partial file on disk, unrecorded.
        App.treeIdDownloadStatus.remove(treeId);

        if (!cancelled) {
          Log.d("VXA", "Download complete fired");
          intent = new Intent("DOWNLOAD_COMPLETE");
          intent.putExtra("treeId", treeId);
          intent.putExtra("name", filename);
          LocalBroadcastManager.getInstance(App.getContext())
              .sendBroadcast(intent);
        }

      } catch (Exception e) {
        Log.d("VXA", "Error: " + e.getMessage());
        // Rethrown so the job queue passes the failure to shouldReRunOnThrowable.
        throw e;
      } finally {
        // Output is closed before input; a failure while closing is only printed and does not
        // replace an exception already in flight.
        try {
          if (output != null)
            output.close();
          if (input != null)
            input.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } finally {
      LocalBroadcastManager.getInstance(App.getContext())
          .unregisterReceiver(brCancelDownload);
    }
    Log.d("VXA", "Downloaded job finished successfully");
  }

  /**
   * A failure after the connection answered 503 is retried. Otherwise only a RetrofitError is
   * examined; any other throwable fails the cast and falls through to false, which means no retry.
   */
  @Override
  protected boolean shouldReRunOnThrowable(Throwable e) {

    RetrofitError rerror = null;
    try {
      if (!(e instanceof RetrofitError) && this.httpStatusCode == 503)
        return true;
      rerror = (RetrofitError) e;

      // Network errors carry no response
      Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));

      if (rerror.isNetworkError())
        return true;

      // Fills the status from the Retrofit response only when onRun recorded none, so a code from
      // the connection takes precedence.
      if (this.httpStatusCode == 0)
        this.httpStatusCode = rerror.getResponse().getStatus();

      // 403 and 404 are not retried and 503 is; any other code falls through to the final false.
      switch (this.httpStatusCode) {
      case 403:
      case 404:
        return false;
      case 503:
        return true;
      }

    } catch (Exception ee) {
      e.printStackTrace();
    }

    return false;
  }

  @Override
  protected void onCancel() {
    Intent intent = null;

    // Chosen by the status recorded earlier: 0 is a network failure and 401 starts a session
    // refresh that is handed this job, with no unqueue and no broadcast; every other code removes
    // the item from the download queue and broadcasts a failure keyed by the item's parentTreeId,
    // not its own treeId.
    switch (httpStatusCode) {
    case 0:
      App.unqueueDownload(this.item);
      intent = new Intent("DOWNLOAD_FAILED_NET");
      intent.putExtra("treeId", this.item.parentTreeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    case 401:
      AuthUtils.refreshSession(this);
      break;
    case 403:
      App.unqueueDownload(this.item);
      intent = new Intent("DOWNLOAD_FAILED_PERMISSION");
      intent.putExtra("treeId", this.item.parentTreeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    case 404:
      App.unqueueDownload(this.item);
      intent = new Intent("DOWNLOAD_FAILED_NOT_FOUND");
      intent.putExtra("treeId", this.item.parentTreeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      Log.d("VXA", "404 broadcasted");
      break;
    case 503:
      App.unqueueDownload(this.item);
      intent = new Intent("DOWNLOAD_FAILED_503");
      intent.putExtra("treeId", this.item.parentTreeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      Log.d("VXA", "503 broadcasted");
      break;
    default:
      App.unqueueDownload(this.item);
      intent = new Intent("DOWNLOAD_FAILED_UNKNOWN");
      intent.putExtra("treeId", this.item.parentTreeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    }
  }
}
