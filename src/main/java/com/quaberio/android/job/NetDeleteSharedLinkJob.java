/*
 * Disables a shared link by its id on the server, broadcasts TREE_UNSHARED and queues
 * NetGetSharedLinksJob to fetch the link list again. Every broadcast uses the fixed id
 * "sharedlinkview" instead of a real tree id. Retry and failure handling follow the other network
 * jobs. The exception is that 404 and 409 are treated like success: onCancel sends the same
 * TREE_UNSHARED broadcast and queues the same refresh as onRun.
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

public class NetDeleteSharedLinkJob extends Job {
	private static final long serialVersionUID = -6034191884958750036L;
	
	public static final int PRIORITY = 1;

	/**
	 * Never comes from the caller; the constructor takes only linkId and fixes this value.
	 */
	private String treeId;
	private String linkId;
	private int retryCount = 0;
	private int httpStatusCode;

	public NetDeleteSharedLinkJob(String linkId) {
		super(new Params(PRIORITY).requireNetwork());
		this.linkId = linkId;
		this.treeId = "sharedlinkview";
	}
	
	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		String accessToken = AuthUtils.getSession().access_token;
		QuaberioInterface ct = new QuaberioInterface();
		Log.d("VXA", "Net Delete Shared link");
		ct.disableSharedLink(accessToken, linkId);
		
		Intent intent = new Intent("TREE_UNSHARED");
		intent.putExtra("treeId", treeId);
		LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
		
		// Queued only after disableSharedLink returns without throwing.
		App.getInstance().getActiveJobManager().addJobInBackground(new NetGetSharedLinksJob());
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable error) {
		try {
			RetrofitError rerror = (RetrofitError) error;
			Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));

			// Network errors always ask for a rerun and do not count toward the three 503 retries.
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
					// Sleeps 2000, 4000 and 8000 ms for retryCount 1 to 3, blocking this thread. A
					// fourth 503 returns false, and onCancel then sends ACTION_FAILED_BUSY.
					SystemClock.sleep(sleep);
					return true;
				} else {
					return false;
				}
			}

		} catch (Exception e) {
			// Status 0 also results when a non-network RetrofitError has no response, because
			// getStatus throws inside the try.
			httpStatusCode = 0;
			error.printStackTrace();
			return false;
		}

		return false;
	}

	@Override
	protected void onCancel() {
		Intent intent;
		
		switch (httpStatusCode) {
		case 0:
			intent = new Intent("ACTION_FAILED_NET");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		case 401: // session invalid
			AuthUtils.refreshSession(this);
			break;
		case 403: // permission denied
			intent = new Intent("ACTION_FAILED_PERMISSION");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		// A link that is already gone counts as unshared, so listeners get the success broadcast
		// and the list is fetched again instead of seeing an error.
		case 404: // is already deleted
			intent = new Intent("TREE_UNSHARED");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			App.getInstance().getActiveJobManager().addJobInBackground(new NetGetSharedLinksJob());
			break;
		// Handled exactly like 404: success broadcast plus list refresh.
		case 409: // invalid shared link state
			intent = new Intent("TREE_UNSHARED");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			App.getInstance().getActiveJobManager().addJobInBackground(new NetGetSharedLinksJob());
			break;
		case 503: // busy
			intent = new Intent("ACTION_FAILED_BUSY");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		// Other statuses, 400 and 405 among them, end as ACTION_FAILED_UNKNOWN.
		default:
			intent = new Intent("ACTION_FAILED_UNKNOWN");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		}
	}

}
