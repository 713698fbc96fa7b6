/*
 * Searches the server for companies that match a query string, as a background job. The run stores
 * the returned list in App.mapCompanies under the query and broadcasts COMPANIES_UPDATED carrying
 * that query. The listener then looks the result up by the same key. Failures are retried for
 * network errors and up to three times for 503, and onCancel sends only a network failure or an
 * unknown failure, with no extras.
 */
package com.quaberio.android.job;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.App;
import com.quaberio.android.network.QuaberioInterface;
import com.quaberio.android.network.model.Company;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.List;

import retrofit.RetrofitError;

public class NetFindCompaniesJob extends Job {
  private String query;
  private int httpStatusCode;
  private static final long serialVersionUID = -60341884958750036L;
  private int retryCount = 0;
  public static final int PRIORITY = 1;

  public NetFindCompaniesJob(String query) {
    super(new Params(PRIORITY).requireNetwork());
    this.query = query;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    QuaberioInterface ct = new QuaberioInterface();
    // No access token is passed, unlike the other jobs, so this search runs without the user's
    // session.
    List<Company> response = ct.findCompany(query);
    // Keyed by the exact query, so repeating a search overwrites the earlier result for that
    // string.
    App.mapCompanies.put(query,response);

    Intent intent = new Intent("COMPANIES_UPDATED");
    intent.putExtra("query", query);
    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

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

      // Only 503 is retried, with sleeps of 2000, 4000 and 8000 ms for retries 1 to 3; every other
      // status, 403 and 404 included, returns false.
      switch (this.httpStatusCode) {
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
      // A throwable that is not a RetrofitError resets the status to 0, so onCancel broadcasts
      // ACTION_FAILED_NET.
      this.httpStatusCode = 0;
      e.printStackTrace();
    }

    return false;
  }

  @Override
  protected void onCancel() {
    Intent intent;
    // Anything but 0, 401 included, is broadcast as ACTION_FAILED_UNKNOWN; no session refresh is
    // attempted here.
    switch (httpStatusCode) {
    case 0:
      intent = new Intent("ACTION_FAILED_NET");
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    default:
      intent = new Intent("ACTION_FAILED_UNKNOWN");
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      break;
    }
  }
}
