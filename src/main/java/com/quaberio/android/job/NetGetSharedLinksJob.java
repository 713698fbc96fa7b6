/*
 * Fetches the links the user has shared, stores them in App.sharedLinkList, sorts that list in
 * place and broadcasts TREE_UPDATED with the fixed id "sharedbyme". Failure handling follows the
 * other network jobs: shouldReRunOnThrowable records the HTTP status and may retry 503s with
 * backoff. onCancel turns the recorded status into a session refresh or a failure broadcast.
 */
package com.quaberio.android.job;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.network.QuaberioInterface;
import com.quaberio.android.network.model.SharedLink;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.Collections;
import java.util.Comparator;

import retrofit.RetrofitError;

public class NetGetSharedLinksJob extends Job {
  private static final long serialVersionUID = -6034191884958750036L;
  public static final int PRIORITY = 1;
  private int retryCount = 0;
  private int httpStatusCode;
  /**
   * A fixed value, sent as the treeId extra in every broadcast from this job on both success and
   * failure.
   */
  private String treeId = "sharedbyme";

  public NetGetSharedLinksJob() {
    super(new Params(PRIORITY)
        .requireNetwork());
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    String accessToken = AuthUtils.getSession().access_token;

    QuaberioInterface ct = new QuaberioInterface();
    Log.d("VXA", "Net Get Shared links ");
    // The shared field holds the fetched list in server order until the sort below reorders it in
    // place.
    App.sharedLinkList = ct.getSharedLinks(accessToken);

    Comparator<SharedLink> comparator = new Comparator<SharedLink>() {
      @Override
      public int compare(final SharedLink c1, final SharedLink c2) {
        String i1, i2;
        // Active links ("0") sort before inactive ones ("1"). Ties are ordered by expiresAt
        // descending, because c2 is compared to c1. For example, two active links expiring at 100
        // and 200 sort as 200 then 100, and any inactive link follows both.
        i1 = c1.isInactive() ? "1" : "0";
        i2 = c2.isInactive() ? "1" : "0";
        int sComp = i1.compareTo(i2);
        if (sComp == 0) {
          sComp = Long.valueOf(c2.getExpiresAt()).compareTo(c1.getExpiresAt());
        }
        return sComp;
      }
    };
    Collections.sort(App.sharedLinkList, comparator);

    Log.d("VXA", "Cache updated for sharedbyme");
    Intent intent = new Intent("TREE_UPDATED");
    intent.putExtra("treeId", treeId);
    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
  }

  @Override
  protected boolean shouldReRunOnThrowable(Throwable e) {
    try {
      RetrofitError rerror = (RetrofitError) e;
      Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));
      // Network errors rerun each time without counting. A 503 reruns up to three times, after
      // sleeping 2000, 4000 and then 8000 ms.
      if (rerror.isNetworkError()) {
        return true;
      }
      httpStatusCode = rerror.getResponse().getStatus();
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
      // Non-Retrofit throwables, and non-network errors without a response, end here with status
      // 0, which onCancel reports as ACTION_FAILED_NET.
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
