/*
 * Deletes a tree on the server, broadcasts TREE_DELETED with its id, and queues a NetEnumerateJob
 * so the parent's listing is fetched again. Retry handling matches the folder-creation job: 503 is
 * retried up to three times with a blocking backoff, and network errors always ask for a rerun.
 * onCancel turns the recorded status into a broadcast. The success broadcast carries treeId, while
 * every failure broadcast carries parentId instead.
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

public class NetDeleteJob extends Job {
	private static final long serialVersionUID = -1237926090230212448L;

	public static final int PRIORITY = 1;

	private String treeId;
	/**
	 * Used for the refresh after success and as the id on every failure broadcast, so failure
	 * receivers see the parent, not the item being deleted.
	 */
	private String parentId;
	private int retryCount = 0;
	private int httpStatusCode;

	public NetDeleteJob(String treeId, String parentId) {
		super(new Params(PRIORITY).requireNetwork());
		this.treeId = treeId;
		this.parentId = parentId;
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		String accessToken = AuthUtils.getSession().access_token;
		QuaberioInterface ct = new QuaberioInterface();
		ct.delete(accessToken, treeId);

		// Sent only after delete returns without throwing; a failed delete reaches listeners only
		// through onCancel.
		Intent intent = new Intent("TREE_DELETED");
		intent.putExtra("treeId", treeId);
		LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

		App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob(parentId));

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable error) {
		try {
			RetrofitError rerror = (RetrofitError) error;
			Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));

			if (rerror.isNetworkError()) {
				return true;
			}

			httpStatusCode = rerror.getResponse().getStatus();

			if (httpStatusCode == 503) {
				if (retryCount < 3) {
					retryCount++;
					// exponential backoff: 2s, 4s, 8s
					int sleep = (int) (1000 * Math.pow(2, retryCount));
					Log.d("VXA", "Sleeping: " + sleep);
					SystemClock.sleep(sleep);
					// Retry count 1, 2, 3 gives sleeps of 2000, 4000, 8000 ms. The fourth 503
					// falls to the else branch and returns false.
					return true;
				} else {
					return false;
				}
			}

		} catch (Exception e) {
			// Status 0 covers a throwable that is not a RetrofitError and a RetrofitError that has
			// no response, since getStatus then throws inside the try.
			httpStatusCode = 0;
			error.printStackTrace();
		}

		return false;
	}

	@Override
	protected void onCancel() {
		Intent intent;

		switch (httpStatusCode) {
		case 0:
			intent = new Intent("ACTION_FAILED_NET");
			intent.putExtra("treeId", parentId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		case 401: // session invalid
			// Gives this job to AuthUtils; no broadcast is sent for 401.
			AuthUtils.refreshSession(this);
			break;
		case 403: // permission denied
			intent = new Intent("ACTION_FAILED_PERMISSION");
			intent.putExtra("treeId", parentId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		case 503: // busy
			intent = new Intent("ACTION_FAILED_BUSY");
			intent.putExtra("treeId", parentId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		default:
			// Every status not listed above, 404 and 409 among them, ends as
			// DELETE_FAILED_UNKNOWN.
			intent = new Intent("DELETE_FAILED_UNKNOWN");
			intent.putExtra("treeId", parentId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		}
	}
}
