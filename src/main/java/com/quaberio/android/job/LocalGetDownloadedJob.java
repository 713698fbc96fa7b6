/*
 * Broadcasts TREE_UPDATED for the fixed id "recentlydownloaded" after making sure the stored state
 * is loaded, so listeners of that view can read the downloaded trees and local leaves.
 */
package com.quaberio.android.job;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quaberio.android.App;
import com.quaberio.android.StorageUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

public class LocalGetDownloadedJob extends Job {

	private static final long serialVersionUID = 3897673833333616011L;
	private String treeId;
	public static final int PRIORITY = 1;

	public LocalGetDownloadedJob() {
		super(new Params(PRIORITY));
		this.treeId = "recentlydownloaded";
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		// The reload happens only when either static field is still null. When both are set, it is
		// skipped and the broadcast goes out at once.
		if (App.downloadedTrees == null || App.localLeaves == null) {
			StorageUtils.reloadState();
		}
		
		Intent intent = new Intent("TREE_UPDATED");
		intent.putExtra("treeId", treeId);
		LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
	}
	
	@Override
	protected boolean shouldReRunOnThrowable(Throwable error) {
		error.printStackTrace();
		return false;
	}
	
	@Override
	protected void onCancel() {

	}

}
