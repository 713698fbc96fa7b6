/*
 * Loads a tree's guest invitations from the server, sorts them, caches the sorted list in
 * App.treeIdGuestInvitations under the tree id and announces it with a local
 * TREE_INVITATIONS_LOADED broadcast. When onRun throws, shouldReRunOnThrowable records the HTTP
 * status in httpStatusCode and decides whether to retry. onCancel later maps that recorded status
 * to a session refresh or to a failure broadcast carrying the tree id.
 */
package com.quaberio.android.job;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.model.GuestInvitation;
import com.quaberio.android.network.QuaberioInterface;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.RetrofitError;

public class NetGetGuestInvitationsJob extends Job {
  private static final long serialVersionUID = -6034191884958750036L;
  public static final int PRIORITY = 1;
  private int retryCount = 0;
  private String treeId;
  /**
   * Keeps its default 0 when no response status was read, and onCancel sends ACTION_FAILED_NET for
   * 0.
   */
  private int httpStatusCode;

  public NetGetGuestInvitationsJob(String treeId) {
    super(new Params(PRIORITY)
        .requireNetwork());
    this.treeId = treeId;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    String accessToken = AuthUtils.getSession().access_token;

    QuaberioInterface ct = new QuaberioInterface();
    Log.d("VXA", "Net Get Guest Invitations");
    Comparator<GuestInvitation> comparator = new Comparator<GuestInvitation>() {
      @Override
      public int compare(final GuestInvitation c1, final GuestInvitation c2) {
        // The sort key is "0" for invitations on this tree and "1" for others, followed by the
        // recipient name, or the email when the name is null. With treeId "t1", an invitation on
        // t1 for "bob" keys as "0bob" and one on t2 for "Alice" keys as "1Alice". Compared
        // ignoring case, "0bob" comes first, so this tree's invitations lead and each group is
        // alphabetical.
        String i1 = "" + (c1.getTreeId().equals(treeId) ? "0" : "1");
        i1 = i1 + ((c1.getRecipientName() == null) ? c1.getRecipientEmail() : c1.getRecipientName());
        String i2 = "" + (c2.getTreeId().equals(treeId) ? "0" : "1");
        i2 = i2 + ((c2.getRecipientName() == null) ? c2.getRecipientEmail() : c2.getRecipientName());
        Log.d("VXA", i1 + " : " + i2);
        return i1.compareToIgnoreCase(i2);
      }
    };
    List<GuestInvitation> invitationList = ct.getGuestInvitations(accessToken, treeId);
    Collections.sort(invitationList, comparator);

    App.treeIdGuestInvitations.put(treeId, invitationList);
    Log.d("VXA", "Guest Invitations cache updated");
    // Sent after the cache put, so a receiver that reads the cache for the treeId extra gets the
    // new list.
    Intent intent = new Intent("TREE_INVITATIONS_LOADED");
    intent.putExtra("treeId", treeId);
    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
  }

  @Override
  protected boolean shouldReRunOnThrowable(Throwable e) {
    try {
      RetrofitError rerror = (RetrofitError) e;
      Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));
      // Network errors rerun every time, with no sleep and no count.
      if (rerror.isNetworkError()) {
        return true;
      }
      httpStatusCode = rerror.getResponse().getStatus();
      if (httpStatusCode == 503) {
        // back off
        if (retryCount < 3) {
          // The 503 backoff sleeps on the job thread before the rerun: retryCount 1, 2 and 3 give
          // 2000, 4000 and 8000 ms. The fourth 503 returns false and leaves 503 for onCancel.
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
      // Reached when e is not a RetrofitError, or when a non-network error has no response. Status
      // 0 then maps to ACTION_FAILED_NET.
      httpStatusCode = 0;
      e.printStackTrace();
    }

    return false;
  }

  @Override
  protected void onCancel() {
    switch (httpStatusCode) {
      case 401:
        AuthUtils.refreshSession(this);
        break;

      case 503:
        Intent intent = new Intent("ACTION_FAILED_BUSY");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

        break;

      case 0:
        intent = new Intent("ACTION_FAILED_NET");
        intent.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      case 403:
        intent = new Intent("ACTION_FAILED_PERMISSION");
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
