/*
 * Creates a folder under a parent through QuaberioInterface once the network is available, then
 * queues a NetEnumerateJob so the parent's listing is fetched again. On failure,
 * shouldReRunOnThrowable records the HTTP status in httpStatusCode, and onCancel later reads that
 * field to choose the broadcast, always keyed by parentId. onCancel therefore relies on the status
 * having been recorded first; if it never was, the default 0 reports a network failure.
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

public class NetCreateFolderJob extends Job {
	private static final long serialVersionUID = -1237926090230212448L;

	public static final int PRIORITY = 1;

	private String parentId;
	private String newName;
	/**
	 * Counts only reruns caused by 503 responses. Network errors never increment it.
	 */
	private int retryCount = 0;
	private int httpStatusCode;

	public NetCreateFolderJob(String parentId, String newName) {
		super(new Params(PRIORITY).requireNetwork());
		this.parentId = parentId;
		this.newName = newName;
	}
	
	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		QuaberioInterface ct = new QuaberioInterface();
		String accessToken = AuthUtils.getSession().access_token;
		ct.createFolder(accessToken, parentId, newName);


		// Queued only after createFolder returns without throwing, so a failed create never
		// triggers a refresh.
		App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob(parentId));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable error) {
		try {
			RetrofitError rerror = (RetrofitError) error;
			Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));

			// Network errors always ask for a rerun and leave retryCount alone, so this method
			// puts no cap on them.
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
					// Blocks the calling thread. For retryCount 1, 2 and 3 the sleep is 1000·2^n =
					// 2000, 4000 and 8000 ms. The fourth 503 returns false, which leaves 503 for
					// onCancel.
					SystemClock.sleep(sleep);
					return true;
				} else {
					return false;
				}
			}

		} catch (Exception e) {
			// Reached when the throwable is not a RetrofitError, or when it has no response so
			// getStatus throws. Status 0 then makes onCancel report ACTION_FAILED_NET.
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
			// Hands this job to AuthUtils instead of sending any broadcast.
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
			intent = new Intent("CREATE_FOLDER_FAILED_UNKNOWN");
			intent.putExtra("treeId", parentId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		}
	}

}
