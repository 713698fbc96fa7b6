/*
 * Uploads one file, read from a content Uri, as a multipart POST to the company server under a
 * parent tree. It broadcasts progress 0 when it starts and, on success, queues an enumeration of
 * the parent tree. A local receiver registered in onAdded, and unregistered in onRun's finally
 * block, listens for cancellations matched by the bundle's hash. httpStatusCode is set step by
 * step in onRun and then from the exception message in shouldReRunOnThrowable. onCancel maps it to
 * either a system notification (background uploads) or a local broadcast keyed by item.toString()
 * (foreground uploads).
 */
package com.quaberio.android.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.R;
import com.quaberio.android.model.UploadBundle;
import com.quaberio.android.network.QuaberioInterface;
import com.quaberio.android.network.HttpMultipartClient;
import com.quaberio.android.network.model.Session;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.InputStream;

public class NetUploadJob extends Job
{
  public static final int PRIORITY = 1;
  private static final long serialVersionUID = -6034191884958750036L;
  /**
   * Stored before the file is opened, so a failure while opening or attaching the file keeps this
   * value unless the exception message parses as a number.
   */
  public static final int CANNOT_READ_FILE = -1;
  private int httpStatusCode;
  private UploadBundle item;
  boolean cancelled = false;
  BroadcastReceiver brCancelUpload = new BroadcastReceiver() {

    @Override
    public void onReceive(Context ctxt, Intent intent) {
      int hc = intent.getIntExtra("hashcode", 0);
      // The sender must put the same hash in the extra. UploadBundle.hashCode depends only on
      // filename, uri and parentTreeId. A missing extra reads as 0 and matches only a bundle whose
      // hash is 0.
      if (hc == item.hashCode()) {
        // This only marks the job cancelled; onRun never reads the flag.
        App.uploadStatus.remove(item);
        cancelled = true;
      }
    }
  };

  public NetUploadJob(UploadBundle item)
  {
    super(new Params(PRIORITY).requireNetwork());
    this.item = item;
  }

  @Override
  public void onAdded()
  {
    // Paired with the unregister in onRun's finally block, which also runs when onRun returns
    // early for a null item.
    LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(brCancelUpload, new IntentFilter("UPLOAD_CANCELLED"));
  }

  @Override
  public void onRun() throws Throwable
  {
    try
    {
      // A null bundle ends the run without throwing, so the queue counts it as a success.
      if (item == null)
      {
        return;
      }

      Uri uri = item.uri;
      String parentTreeId = item.parentTreeId;
      // Status 0 is keyed by toString(), which is parentTreeId followed by the Uri.
      App.bundleUploadStatus.put(item.toString(), 0);

      Intent uploadProgressIntent = new Intent("UPLOAD_PROGRESS");
      uploadProgressIntent.putExtra("progress", 0);
      uploadProgressIntent.putExtra("item", item.toString());
      LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(uploadProgressIntent);

      Session session = AuthUtils.getSession();
      Log.d("VXA", "Uploading to : " + parentTreeId);
      // App.company.port must be a numeric string, or Integer.parseInt throws before any request
      // is made. The bundle's hash is passed to the client along with the host and path.
      HttpMultipartClient httpMultipartClient = new HttpMultipartClient(App.company.uri, "/upload?parentId=" + parentTreeId, Integer.parseInt(App.company.port), item.hashCode());
      httpMultipartClient.addHeader("Authorization", QuaberioInterface.buildAuthHeader(session.access_token));

      httpStatusCode = CANNOT_READ_FILE;
      InputStream fis = App.getContext().getContentResolver().openInputStream(uri);
      // The stream's available() count is passed as the file length.
      httpMultipartClient.addFile(item.filename, fis, fis.available(), item);

      httpMultipartClient.setRequestMethod("POST");
      httpMultipartClient.send();
      // Set only after send() returns, so any exception thrown by send() leaves the value at
      // CANNOT_READ_FILE.
      httpStatusCode = 200;

      String response = httpMultipartClient.getResponseBody();
      Log.d("VXA", "Upload Response Body: " + response);

      // Passes the bundle along with the parent id, so the enumeration job can relate the
      // refreshed listing to this upload.
      App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob(item.parentTreeId, item));

    }
    finally
    {
      LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(brCancelUpload);
    }

  }

  @Override
  protected boolean shouldReRunOnThrowable(Throwable e)
  {
    try
    {
      // Parses the status from the exception message. A message of "503" reruns the job, and "404"
      // returns false so onCancel reports the item as missing. A null or non-numeric message makes
      // parseInt throw, and the catch leaves httpStatusCode unchanged, for example -1 after a
      // failed file open.
      httpStatusCode = Integer.parseInt(e.getMessage());

      if (httpStatusCode == 503)
      {
        return true;
      }
    }
    catch (Exception e1)
    {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  protected void onCancel()
  {
    Intent intent;
    // Background uploads update the system notification; foreground ones record the failure's
    // message as their status, for a progress dialog shown after it, and broadcast a failure keyed
    // by item.toString().
    switch (httpStatusCode)
    {
    // For a foreground upload, an unreadable file only broadcasts UPLOAD_FAILED_BLANK, and
    // bundleUploadStatus is not updated as it is in the other cases.
    case CANNOT_READ_FILE:
      if (item.background)
      {
        Log.d("VXA", "Cannot read file");
        App.updateSystemUploadNotification(item, App.getContext().getResources().getString(R.string.upload_empty_file));
        break;
      }
      intent = new Intent("UPLOAD_FAILED_BLANK");
      intent.putExtra("item", item.toString());
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    case 0:
      if (item.background)
      {
        App.updateSystemUploadNotification(item, App.getContext().getResources().getString(R.string.upload_failed));
        break;
      }
      App.bundleUploadStatus.put(item.toString(), R.string.poor_internet_msg);
      intent = new Intent("UPLOAD_FAILED_NET");
      intent.putExtra("item", item.toString());
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    case 401:
      // A 401 passes the job to AuthUtils.refreshSession and neither notifies nor broadcasts.
      AuthUtils.refreshSession(this);
      break;
    case 403:
      if (item.background)
      {
        App.updateSystemUploadNotification(item, App.getContext().getResources().getString(R.string.note_upload_permission));
        break;
      }
      App.bundleUploadStatus.put(item.toString(), R.string.note_upload_permission);
      intent = new Intent("UPLOAD_FAILED_PERMISSION");
      intent.putExtra("item", item.toString());
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    case 404:
      if (item.background)
      {
        App.updateSystemUploadNotification(item, App.getContext().getResources().getString(R.string.note_upload_dne));
        break;
      }
      App.bundleUploadStatus.put(item.toString(), R.string.note_upload_dne);
      intent = new Intent("UPLOAD_FAILED_DNE");
      intent.putExtra("item", item.toString());
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    default:
      if (item.background)
      {
        App.updateSystemUploadNotification(item, App.getContext().getResources().getString(R.string.upload_failed));
        break;
      }
      App.bundleUploadStatus.put(item.toString(), R.string.unknown_error_msg);
      intent = new Intent("UPLOAD_FAILED_UNKNOWN");
      intent.putExtra("item", item.toString());
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    }
  }
}
