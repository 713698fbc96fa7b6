/*
 * Exchanges a refresh token for a new session, reloads the account and root drives, and saves
 * company, user and drive list as JSON in the "App" preferences. It then broadcasts
 * SESSION_REFRESHED and starts the background job manager. If the refresh is cancelled, onCancel
 * calls App.terminate, passing true only for a 401.
 */
package com.quaberio.android.job;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.StorageUtils;
import com.quaberio.android.network.QuaberioInterface;
import com.quaberio.android.network.model.Company;
import com.quaberio.android.network.model.Drive;
import com.quaberio.android.network.model.Session;
import com.quaberio.android.network.model.User;
import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.List;

import retrofit.RetrofitError;

public class NetRefreshJob extends Job {
  private static final long serialVersionUID = -1237926090230212448L;
  /**
   * This is 1000, against 1 in the other jobs here, so the job queue takes this job ahead of them.
   */
  public static final int PRIORITY = 1000;
  private String refreshToken;
  private int httpStatusCode;

  public NetRefreshJob(String refreshToken) {
    super(new Params(PRIORITY)
        .requireNetwork());
    this.refreshToken = refreshToken;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    Log.d("VXA", "refresh token running");
    QuaberioInterface ct = new QuaberioInterface();
    Session session = ct.refresh(refreshToken);
    Log.d("VXA", "got fresh token. updating session");
    AuthUtils.updateSession(session);
    Log.d("VXA", "getting account");
    // Set on App.user directly, where the login job goes through StorageUtils.updateUser; the user
    // saved to preferences below is this value.
    App.user = ct.account(session.access_token);
    Log.d("VXA", "getting drives");
    List<Drive> drives = ct.getRoots(session.access_token);
    // One extra request is made when the drive list is null or empty, and the second result is
    // used as is.
    if (drives == null || drives.size() == 0) {
      Log.d("VXA", "getting drives again");
      drives = ct.getRoots(session.access_token);
    }
    StorageUtils.updateDrives(drives);

    Log.d("VXA", "saving to prefs");
    SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
    Gson gson = new Gson();
    SharedPreferences.Editor prefsEditor = settings.edit();

    Company company = App.company;
    String json = gson.toJson(company);
    prefsEditor.putString("company", json);

    User user = App.user;
    json = gson.toJson(user);
    prefsEditor.putString("user", json);

    List<Drive> driveList = App.driveList;
    json = gson.toJson(driveList);
    prefsEditor.putString("driveList", json);

    prefsEditor.commit();
    Log.d("VXA", "firing session refreshed");
    Intent intent = new Intent("SESSION_REFRESHED");
    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    // Runs last, after the new session has been saved and announced.
    App.getInstance().getBackgroundJobManager().start();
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
      // A response with status 0 also reruns, as do network errors and 503, with no counter or
      // sleep in this method.
      if (httpStatusCode == 0 || httpStatusCode == 503) {
        return true;
      }

    } catch (Exception ex) {
      // Using -1 keeps a non-Retrofit or response-less failure out of the 401 case, so onCancel
      // calls App.terminate(false).
      httpStatusCode = -1;
      e.printStackTrace();
    }

    return false;
  }

  @Override
  protected void onCancel() {
    switch (httpStatusCode) {
      case 401:
        Log.d("VXA", "Refresh token request failed with 401");
        App.terminate(true);
        break;

      default:
        Log.d("VXA", "Refresh token request failed for unknown reason");
        App.terminate(false);
    }
  }
}
