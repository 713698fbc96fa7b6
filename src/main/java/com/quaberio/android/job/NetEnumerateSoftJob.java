/*
 * Polls the server for changes to a folder since a given time, as a background job that can be
 * stopped through a broadcast carrying its uuid. A run waits, asks for changes, and if none come
 * back waits and asks again, up to three requests in all. Every wait is split into short sleeps
 * that check the cancelled flag set by the receiver. A non-empty answer is cached in App.mdCache,
 * announced with TREE_UPDATED (which carries the uuid) and persisted. Retry and failure handling
 * follow the recorded HTTP status, and the receiver is released on cancel, at the end of a run or
 * in onCancel.
 */
package com.quaberio.android.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.StorageUtils;
import com.quaberio.android.network.QuaberioInterface;
import com.quaberio.android.network.model.ExtendedEnumerate;
import com.quaberio.android.network.model.Metadata;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import retrofit.RetrofitError;

public class NetEnumerateSoftJob extends Job {
  private String treeId;
  private String uuid;
  private long since;
  private int httpStatusCode;
  private static final long serialVersionUID = -6034191884958750036L;
  private int retryCount = 0;
  /**
   * Volatile because the receiver sets it on the broadcast-delivery thread while the job thread
   * polls it between sleeps.
   */
  private volatile boolean cancelled = false;
  public static final int PRIORITY = 1;

  BroadcastReceiver brCancelSoftEnum = new BroadcastReceiver() {

    @Override
    public void onReceive(Context ctxt, Intent intent) {
      // Matched by uuid rather than treeId, so one soft enumeration can be stopped without
      // affecting others for the same tree. The receiver unregisters itself, which is why the
      // early returns in onRun need no unregister of their own.
      if (intent.getStringExtra("uuid").equals(uuid)) {
        Log.d("VXA", "Background thread received stop for: " + uuid);
        cancelled = true;
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(this);
      }
    };
  };

  public NetEnumerateSoftJob(String treeId, long since, String uuid) {
    super(new Params(PRIORITY).requireNetwork());
    this.treeId = treeId;
    this.since = since;
    this.uuid = uuid;
    // Registered in the constructor; released by a cancel, at the end of a run, or in onCancel.
    LocalBroadcastManager.getInstance(App.getContext())
        .registerReceiver(brCancelSoftEnum, new IntentFilter("BACKGROUND_ENUM_CANCELLED"));
  }

  @Override
  public void onAdded() {

  }

  /**
   * Sleeps in 500 ms steps, seconds*2 times: 5 seconds gives 10 checks, so a cancel is noticed
   * within about half a second and the method returns true straight away.
   */
  public boolean isCancelledDuringSleep(int seconds) {
    //Sleep in small increments and check for cancellation
    for (int i = 0; i < (seconds * 2); i++) {
      SystemClock.sleep(500);
      if (cancelled) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void onRun() throws Throwable {
    String accessToken = AuthUtils.getSession().access_token;
    QuaberioInterface ct = new QuaberioInterface();

    Log.d("VXA", "Net Enumerating (soft) for " + treeId);
    Log.d("VXA", "Sleeping for 5 seconds");
    // A cancel during any wait ends the run normally with no request sent and no broadcast.
    if (isCancelledDuringSleep(5))
      return;
    Log.d("VXA", "Enumerating (soft) " + treeId + " with since " + since);
    ExtendedEnumerate results = ct.enumerateSoft(accessToken, treeId, since);
    // A null result or a null forest is treated as "no changes yet" (logged as a 204). The run
    // then waits 5 more seconds and tries again, then 20 seconds and tries a last time, so the
    // worst case is three requests after about 30 seconds of waiting.
    if (results == null || results.forest == null) {
      if (isCancelledDuringSleep(5))
        return;
      Log.d("VXA", "Enumerating (soft) " + treeId + " with since " + since);
      results = ct.enumerateSoft(accessToken, treeId, since);
      if (results == null || results.forest == null) {
        if (isCancelledDuringSleep(20))
          return;
        Log.d("VXA", "Enumerating (soft) " + treeId + " with since " + since);
        results = ct.enumerateSoft(accessToken, treeId, since);
      }
    }

    if (results != null && results.forest != null) {
      Metadata md = new Metadata(results);
      App.mdCache.put(treeId, md);
      Log.d("VXA", "Cache updated for " + treeId);
      Log.d("VXA", "Got a 200 of size: " + results.forest.size() + " with new maxTime of " + App.getMaxTime(treeId));

      Intent intent = new Intent("TREE_UPDATED");
      intent.putExtra("treeId", treeId);
      // The uuid lets a listener tell which soft enumeration produced this update.
      intent.putExtra("uuid", uuid);
      LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

      StorageUtils.setMetadata(md, false);
    } else {
      Log.d("VXA", "Still a 204");
    }

    // Reached after a successful or empty final answer; a throwable skips it, so release then
    // relies on onCancel.
    LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(brCancelSoftEnum);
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

      this.httpStatusCode = rerror.getResponse().getStatus();

      switch (this.httpStatusCode) {
      case 403:
      case 404:
        return false;
      case 503:
        // Backoff for 503: 2000, 4000, then 8000 ms on retries 1 to 3, blocking the thread; a
        // later 503 returns false.
        if (this.retryCount < 3) {
          this.retryCount++;
          int sleepTime = (int) Math.pow(2, this.retryCount) * 1000;
          Log.d("VXA", "Sleeping: " + sleepTime);
          SystemClock.sleep(sleepTime);
          return true;
        }
      }

    } catch (Exception ee) {
      // Non-Retrofit throwables and responses without a status end here and are reported by
      // onCancel as a network failure.
      this.httpStatusCode = 0;
      e.printStackTrace();
    }

    return false;
  }

  @Override
  protected void onCancel() {
    // Unregistered first, so no cancel broadcast reaches a job that has already ended.
    LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(brCancelSoftEnum);
    Intent intent;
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
