/*
 * Revokes one guest invitation on the server and, if that call returns without throwing, queues a
 * job that reloads the guest invitations for the same tree. When the call throws, the job queue
 * asks shouldReRunOnThrowable, which stores the HTTP status in httpStatusCode. onCancel later
 * reads that field to pick a local broadcast or a session refresh, so it relies on
 * shouldReRunOnThrowable having run first. A 503 is retried with growing sleeps, at most three
 * times per job instance.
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

public class NetRevokeGuestInvitationJob extends Job
{
  public static final int PRIORITY = 1;
  private static final long serialVersionUID = -60341918958750036L;
  /**
   * Written by shouldReRunOnThrowable and read by onCancel; 0 stands for no status, as after a
   * non-Retrofit throwable.
   */
  private int httpStatusCode;
  /**
   * Counts 503 retries made by this instance; it caps them at three.
   */
  private int retryCount = 0;
  private String invitationId;
  private String treeId;

  public NetRevokeGuestInvitationJob(String invitationId, String treeId)
  {
    super(new Params(PRIORITY).requireNetwork());
    this.invitationId = invitationId;
    this.treeId = treeId;
  }

  @Override
  public void onAdded()
  {
  }

  @Override
  public void onRun() throws Throwable
  {
    String accessToken = AuthUtils.getSession().access_token;
    QuaberioInterface ct = new QuaberioInterface();
    Log.d("VXA", "Net Revoke Guest Invitation: " + invitationId);
    ct.revokeGuestInvitation(accessToken, invitationId);
    Log.d("VXA", "Guest Invitation revoked");
    // Reached only when the revoke call did not throw, so the reloaded list should no longer hold
    // the invitation.
    App.getInstance().getActiveJobManager().addJobInBackground(new NetGetGuestInvitationsJob(treeId));
  }

  @Override
  protected boolean shouldReRunOnThrowable(Throwable e)
  {
    try
    {
      // A throwable that is not a RetrofitError fails this cast; the catch below then sets
      // httpStatusCode to 0 and the job is not rerun.
      RetrofitError rerror = (RetrofitError)e;

      // Network errors carry no response
      Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));

      // Network errors are rerun right away, without sleeping and without touching retryCount.
      if (rerror.isNetworkError())
      {
        return true;
      }
      httpStatusCode = rerror.getResponse().getStatus();

      if (httpStatusCode == 503)
      {
        if (retryCount < 3)
        {
          retryCount++;
          // Doubles the wait on each 503: retryCount 1 gives 2000 ms, 2 gives 4000 ms and 3 gives
          // 8000 ms, and a fourth 503 returns false.
          int sleep = (int) (1000 * Math.pow(2, retryCount));
          Log.d("VXA", "Sleeping: " + sleep);
          SystemClock.sleep(sleep);
          return true;
        }
        else
        {
          return false;
        }
      }
    }
    catch (Exception e1)
    {
      httpStatusCode = 0;
      e.printStackTrace();
    }
    // Statuses other than 503, such as 401 or 403, are not rerun, and onCancel handles them.
    return false;
  }

  @Override
  protected void onCancel()
  {
    Intent intent;
    switch (httpStatusCode)
    {
    case 0:
      intent = new Intent("ACTION_FAILED_NET");
      intent.putExtra("treeId", treeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    case 401:
      // A 401 passes the job to AuthUtils.refreshSession and sends no failure broadcast.
      AuthUtils.refreshSession(this);
      break;
    case 403:
      intent = new Intent("ACTION_FAILED_PERMISSION");
      intent.putExtra("treeId", treeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    case 503:
      intent = new Intent("ACTION_FAILED_BUSY");
      intent.putExtra("treeId", treeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    default:
      intent = new Intent("ACTION_FAILED_UNKNOWN");
      intent.putExtra("treeId", treeId);
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    }
  }
}
