/*
 * Logs in with a username and password, then builds the local session state. It stores the
 * session, loads the account and the root drives, and writes root metadata. It then saves company,
 * user and drive list as JSON in the "App" preferences and broadcasts SESSION_AUTHENTICATED. Each
 * server call after the login uses the access token from the login response. Failures go through
 * shouldReRunOnThrowable, which stores the HTTP status, and onCancel, which turns it into
 * UNAUTHORIZED, CONNECTION_FAILED or ACTION_FAILED_UNKNOWN.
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
import com.quaberio.android.network.model.Metadata;
import com.quaberio.android.network.model.Session;
import com.quaberio.android.network.model.User;
import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.List;

import retrofit.RetrofitError;

public class NetLoginJob extends Job {
  private static final long serialVersionUID = 5648864062959508088L;
  public static final int PRIORITY = 1;
  private String password;
  private String username;
  private int httpStatusCode;

  public NetLoginJob(String username, String password) {
    super(new Params(PRIORITY)
        .requireNetwork());
    this.username = username;
    this.password = password;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    QuaberioInterface ct = new QuaberioInterface();
    Session session = ct.login(username, password);
    AuthUtils.updateSession(session);
    StorageUtils.updateUser(ct.account(session.access_token));
    List<Drive> drives = ct.getRoots(session.access_token);
    // A null or empty drive list gets exactly one more request, and whatever that returns, even an
    // empty list, is passed on.
    if (drives == null || drives.size() == 0) {
      drives = ct.getRoots(session.access_token);
    }
    StorageUtils.updateDrives(drives);
    StorageUtils.setMetadata(Metadata.generateRootMetadata(drives), true);

    SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
    Gson gson = new Gson();
    SharedPreferences.Editor prefsEditor = settings.edit();

    // These read the App fields as they stand after the StorageUtils updates above, and serialize
    // them with Gson.
    Company company = App.company;
    String json = gson.toJson(company);
    prefsEditor.putString("company", json);

    User user = App.user;
    json = gson.toJson(user);
    prefsEditor.putString("user", json);

    List<Drive> driveList = App.driveList;
    json = gson.toJson(driveList);
    prefsEditor.putString("driveList", json);

    // commit writes synchronously, so the stored values are in place before SESSION_AUTHENTICATED
    // goes out.
    prefsEditor.commit();

    Intent intent = new Intent("SESSION_AUTHENTICATED");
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
      // Unlike the tree jobs, a 503 here reruns with no counter or sleep, as network errors do.
      if (httpStatusCode == 503) {
        return true;
      }

    } catch (Exception ex) {
      httpStatusCode = 0;
      e.printStackTrace();
    }

    return false;
  }

  @Override
  protected void onCancel() {
    // No treeId extra is sent here. Case 0 covers both an unreadable failure and a cancel with no
    // recorded response.
    switch (httpStatusCode) {
      case 401:
        Intent intent = new Intent("UNAUTHORIZED");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      case 0:
        intent = new Intent("CONNECTION_FAILED");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        break;

      default:
        intent = new Intent("ACTION_FAILED_UNKNOWN");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }
  }
}
