/*
 * Fetches a folder's listing from the server as a background job and turns it into Metadata. That
 * Metadata is stored in App.mdCache, announced with TREE_UPDATED and then persisted through
 * StorageUtils.setMetadata. When built with an UploadBundle, the run also matches the new
 * listing's files by name to the just-uploaded file and swaps in the server's entry for the local
 * one. A run is dropped before any request when the app is no longer at this tree. Failures are
 * retried for network errors and, a limited number of times, for 503, and the recorded status
 * picks the failure broadcast in onCancel.
 */
package com.quaberio.android.job;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.StorageUtils;
import com.quaberio.android.model.UploadBundle;
import com.quaberio.android.network.QuaberioInterface;
import com.quaberio.android.network.model.ExtendedEnumerate;
import com.quaberio.android.network.model.Metadata;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import retrofit.RetrofitError;

public class NetEnumerateJob extends Job {
  private final String treeId;
  private int httpStatusCode;
  private static final long serialVersionUID = -6034191884958750036L;
  /**
   * Counts 503 retries for this job; it is never reset, so at most three are granted over its
   * lifetime.
   */
  private int retryCount = 0;
  private UploadBundle justUploadedBundle;
  public static final int PRIORITY = 1;

  public NetEnumerateJob(String treeId) {
    super(new Params(PRIORITY).requireNetwork());
    this.treeId = treeId;
    this.justUploadedBundle = null;
  }

  public NetEnumerateJob(String treeId, UploadBundle justUploadedBundle) {
    super(new Params(PRIORITY).requireNetwork());
    this.treeId = treeId;
    this.justUploadedBundle = justUploadedBundle;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {

    // Stale when the app's current location is no longer this treeId; returning normally completes
    // the job with no request sent.
    if (!App.getInstance().locationAtTreeId(this.treeId)) {
      Log.d("VXA", "Removing enumerate job because this job is stale");
      return;// If this is a stale enumerate
    }

    String accessToken = AuthUtils.getSession().access_token;
    QuaberioInterface ct = new QuaberioInterface();

    Log.d("VXA", "Net Enumerating " + treeId);
    ExtendedEnumerate results = ct.enumerate(accessToken, treeId);

    Metadata md = new Metadata(results);
    App.mdCache.put(treeId, md);
    Log.d("VXA", "mdCache updated for " + treeId);

    // if justUploadedBundle was passed to this job, find newly uploaded bundle
    if (justUploadedBundle != null && justUploadedBundle.tree != null) {
      // Only files whose name equals the uploaded filename are matched; folders with that name are
      // skipped, and each matching file triggers a replace.
      for (Metadata tree : md.children) {
        if (!tree.isFolder && tree.name.equals(justUploadedBundle.filename))
          StorageUtils.replaceLocalFile(justUploadedBundle.tree, tree);
      }
    }

    // The broadcast goes out before setMetadata persists the listing, so listeners read the fresh
    // data from App.mdCache.
    Intent intent = new Intent("TREE_UPDATED");
    intent.putExtra("treeId", treeId);
    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

    StorageUtils.setMetadata(md, false);

    Log.d("VXA", "Just stored: " + treeId);

  }

  @Override
  protected boolean shouldReRunOnThrowable(Throwable e) {

    RetrofitError rerror = null;
    try {
      rerror = (RetrofitError) e;

      // Network errors carry no response
      Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));

      if (rerror.isNetworkError())
        return true;

      // A non-network RetrofitError whose response is null throws here and ends in the catch,
      // which resets the status to 0.
      this.httpStatusCode = rerror.getResponse().getStatus();

      switch (this.httpStatusCode) {
      case 403:
      case 404:
        return false;
      // Exponential backoff: retries 1, 2 and 3 sleep 2^1, 2^2 and 2^3 seconds, that is 2000, 4000
      // and 8000 ms, blocking the calling thread; a fourth 503 falls through to false.
      case 503:
        if(this.retryCount < 3)
        {
          this.retryCount ++;
          int sleepTime = (int) Math.pow(2, this.retryCount) * 1000;
          Log.d("VXA", "Sleeping: " + sleepTime);
          SystemClock.sleep(sleepTime);
          return true;
        }
      }

    } catch (Exception ee) {
      // A throwable that is not a RetrofitError fails the cast and lands here, so onCancel reports
      // it as a network failure.
      this.httpStatusCode = 0;
      e.printStackTrace();
    }

    return false;
  }

  @Override
  protected void onCancel() {
    Intent intent;
    // There is no 404 case, so a not-found listing is broadcast as ENUM_FAILED_UNKNOWN; 401
    // refreshes the session and sends nothing.
    switch (httpStatusCode) {
    case 0:
      intent = new Intent("ENUM_FAILED_NET");
      intent.putExtra("treeId", treeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    case 401:
      AuthUtils.refreshSession(this);
      break;
    case 403:
      intent = new Intent("ENUM_FAILED_PERMISSION");
      intent.putExtra("treeId", treeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    case 503:
      intent = new Intent("ENUM_FAILED_BUSY");
      intent.putExtra("treeId", treeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    default:
      intent = new Intent("ENUM_FAILED_UNKNOWN");
      intent.putExtra("treeId", treeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }
  }
}
