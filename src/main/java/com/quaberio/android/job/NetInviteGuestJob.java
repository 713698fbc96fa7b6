/*
 * Asks the server to invite a guest by email to a tree, and broadcasts TREE_SHARED with the tree
 * id once the call returns without throwing. On failure, shouldReRunOnThrowable stores the HTTP
 * status and retries network errors and up to three 503s with growing sleeps. onCancel then maps
 * the stored status to a broadcast carrying the tree id, including the 400, 404, 405 and 409 cases
 * that only this job handles.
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

public class NetInviteGuestJob extends Job {
  private static final long serialVersionUID = -12379260902302448L;
  public static final int PRIORITY = 1;
  private int retryCount = 0;
  private int httpStatusCode;
  private String treeId;
  /**
   * Only sent to the server; failure broadcasts identify the request by treeId alone.
   */
  private String email;

  public NetInviteGuestJob(String treeId, String email) {
    super(new Params(PRIORITY)
        .requireNetwork());
    this.treeId = treeId;
    this.email = email;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    String accessToken = AuthUtils.getSession().access_token;
    QuaberioInterface ct = new QuaberioInterface();
    // If this call throws, no TREE_SHARED is sent and the failure path takes over.
    ct.inviteGuest(accessToken, treeId, email);
    Intent intent = new Intent("TREE_SHARED");
    intent.putExtra("treeId", treeId);
    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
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
      // retryCount 1, 2 and 3 sleep 2000, 4000 and 8000 ms (2^retryCount seconds) before
      // rerunning. A fourth 503 gives up, and onCancel sends ACTION_FAILED_BUSY.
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
      // A non-Retrofit throwable or a missing response lands here, and status 0 becomes
      // ACTION_FAILED_NET.
      httpStatusCode = 0;
      e.printStackTrace();
    }

    return false;
  }

  @Override
  protected void onCancel() {
    // A 401 passes this job to AuthUtils.refreshSession instead of broadcasting. 409 becomes
    // TREE_ALREADY_SHARED and 404 becomes TREE_NOT_FOUND. Any status without a case, such as 500,
    // becomes ACTION_FAILED_UNKNOWN.
    switch (httpStatusCode) {
      case 401:
        AuthUtils.refreshSession(this);
        break;

      case 400:
        Intent intent = new Intent("ACTION_FAILED_INPUT");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      case 403:
        intent = new Intent("ACTION_FAILED_PERMISSION");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      case 405:
        intent = new Intent("FEATURE_NOT_SUPPORTED");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      case 404:
        intent = new Intent("TREE_NOT_FOUND");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      case 409:
        intent = new Intent("TREE_ALREADY_SHARED");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      case 503:
        intent = new Intent("ACTION_FAILED_BUSY");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      case 0:
        intent = new Intent("ACTION_FAILED_NET");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      default:
        intent = new Intent("ACTION_FAILED_UNKNOWN");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

    }
  }

}
