/*
 * Renames a tree on the server, broadcasts TREE_RENAMED with the tree id, and then queues
 * NetEnumerateJob for the parent on the active job manager. Failures follow the shared pattern:
 * shouldReRunOnThrowable stores the HTTP status and retries network errors and up to three 503s.
 * onCancel then maps that status to a broadcast.
 */
package com.quaberio.android.job;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.network.QuaberioInterface;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import retrofit.RetrofitError;

public class NetRenameJob extends Job {
  private static final long serialVersionUID = -1237926090230212448L;
  public static final int PRIORITY = 1;
  private String treeId;
  private String newName;
  private int retryCount = 0;
  private int httpStatusCode;
  /**
   * Used as the target of the follow-up job and as the treeId extra of every failure broadcast, so
   * failures are reported against the parent, not the renamed tree.
   */
  private String parentId;

  public NetRenameJob(String treeId, String newName, String parentId) {
    super(new Params(PRIORITY)
        .requireNetwork());
    this.treeId = treeId;
    this.newName = newName;
    this.parentId = parentId;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    String accessToken = AuthUtils.getSession().access_token;

    QuaberioInterface ct = new QuaberioInterface();
    ct.rename(accessToken, treeId, newName);
    Intent intent = new Intent("TREE_RENAMED");
    intent.putExtra("treeId", treeId);
    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    // Queued only after a successful rename, because a throw from rename skips both this and the
    // broadcast.
    App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob(parentId));
  }

  @Override
  protected boolean shouldReRunOnThrowable(Throwable e) {
    try {
      RetrofitError rerror = (RetrofitError) e;
      Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));
      if (rerror.isNetworkError()) {
        return true;
      }
      httpStatusCode = rerror.getResponse().getStatus();
      // The backoff sleeps 2^retryCount seconds: 2000, 4000, then 8000 ms. The fourth 503 stops
      // retrying.
      if (httpStatusCode == 503) {
        // back off
        if (retryCount < 3) {
          ++retryCount;
          int sleep = (int) Math.pow(2, retryCount) * 1000;
          Log.d("VXA", "Sleeping: " + sleep);
          SystemClock.sleep(sleep);
          return true;
        } else {
          return false;
        }
      }

    } catch (Exception ex) {
      // Non-Retrofit throwables and response-less failures become 0, which is reported as
      // ACTION_FAILED_NET.
      httpStatusCode = 0;
      e.printStackTrace();
    }

    return false;
  }

  @Override
  protected void onCancel() {
    // A 401 hands the job to AuthUtils.refreshSession. Unmatched statuses send
    // RENAME_FAILED_UNKNOWN rather than the ACTION_FAILED_UNKNOWN used by the other jobs.
    switch (httpStatusCode) {
      case 401:
        AuthUtils.refreshSession(this);
        break;

      case 503:
        Intent intent = new Intent("ACTION_FAILED_BUSY");
        intent.putExtra("treeId", parentId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

        break;

      case 0:
        intent = new Intent("ACTION_FAILED_NET");
        intent.putExtra("treeId", parentId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      case 403:
        intent = new Intent("ACTION_FAILED_PERMISSION");
        intent.putExtra("treeId", parentId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      default:
        intent = new Intent("RENAME_FAILED_UNKNOWN");
        intent.putExtra("treeId", parentId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }
  }
}
