/*
 * Creates a shared link for a tree with an expiry, quota and password, then broadcasts TREE_SHARED
 * with the tree id, the link as JSON, its link id and its expiry. Failure handling follows the
 * other network jobs: shouldReRunOnThrowable stores the HTTP status, and onCancel maps it to a
 * broadcast keyed by treeId. This job adds separate cases for 400, 404, 405 and 409.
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
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import retrofit.RetrofitError;

public class NetCreateSharedLinkJob extends Job {
	private static final long serialVersionUID = -1237926090230212448L;
	
	public static final int PRIORITY = 1;

	private String treeId;
	/**
	 * expiresAt, quota and password are passed unchanged to createSharedLink with no checks here.
	 * A server reply of 400 ends in onCancel as ACTION_FAILED_INPUT.
	 */
	private long expiresAt;
	private int quota;
	private String password;
	private int retryCount = 0;
	private int httpStatusCode;

	public NetCreateSharedLinkJob(String treeId, long expiresAt, int quota, String password) {
		super(new Params(PRIORITY).requireNetwork());
		this.treeId = treeId;
		this.expiresAt = expiresAt;
		this.quota = quota;
		this.password = password;
	}

	
	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		
		// If getting the session or creating the link throws, no broadcast is sent from here. The
		// throwable goes to shouldReRunOnThrowable, where anything other than a RetrofitError ends
		// with status 0.
		String accessToken = AuthUtils.getSession().access_token;
		QuaberioInterface ct = new QuaberioInterface();
		SharedLink sharedLink = ct.createSharedLink(accessToken, treeId, expiresAt, quota, password);
		
		Gson gson = new Gson();
		Intent intent = new Intent("TREE_SHARED");
		intent.putExtra("treeId", treeId);
		// gson is a non-null Gson, so the negated instanceof test is false and the JSON always
		// comes from GsonInstrumentation.toJson.
		intent.putExtra("sl", !(gson instanceof Gson) ? gson.toJson(sharedLink) : GsonInstrumentation.toJson(gson,sharedLink));
		// linkId and expiresAt are also sent as separate extras, so receivers need not parse the
		// JSON for them.
		intent.putExtra("linkId", sharedLink.getLinkId());
		intent.putExtra("expiresAt", sharedLink.getExpiresAt());
		LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable error) {
		try {
			RetrofitError rerror = (RetrofitError) error;
			Log.d("VXA", "httpStatusCode: " + (rerror.getResponse() != null ? rerror.getResponse().getStatus() : 0));

			// Network errors are rerun without limit from this method; retryCount is untouched.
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
					// Blocks for 2000, 4000, then 8000 ms on the first three 503s. A fourth 503
					// returns false with 503 kept for onCancel.
					SystemClock.sleep(sleep);
					return true;
				} else {
					return false;
				}
			}

		} catch (Exception e) {
			// Also covers a non-network RetrofitError without a response, where getStatus throws
			// inside the try.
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
		case 400: // bad parameters
			intent = new Intent("ACTION_FAILED_INPUT");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		case 401: // not authorized
			AuthUtils.refreshSession(this);
			break;
		case 403: // permission denied
			intent = new Intent("ACTION_FAILED_PERMISSION");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		// 404 and 405 both end as FEATURE_NOT_SUPPORTED.
		case 404: // not found
			intent = new Intent("FEATURE_NOT_SUPPORTED");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		case 405: // method not allowed
			intent = new Intent("FEATURE_NOT_SUPPORTED");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		// A 409 is reported to listeners as TREE_NOT_FOUND.
		case 409: // conflict: invalid state
			intent = new Intent("TREE_NOT_FOUND");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			break;
		case 503: // busy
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
