/*
 * Checks whether metadata for one tree is already stored locally, through StorageUtils, and
 * reports the result by local broadcast. The job has no network requirement, so it can run
 * offline, and both broadcasts carry the tree id so receivers can match it to their view.
 */
package com.quaberio.android.job;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quaberio.android.App;
import com.quaberio.android.StorageUtils;
import com.quaberio.android.network.model.Metadata;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * Get a list of contents from a given folder without using the network
 */
public class LocalEnumerateJob extends Job {
	private static final long serialVersionUID = -2493837747971469947L;

	public static final int PRIORITY = 1;
	
	/**
	 * Id passed to StorageUtils and echoed as the "treeId" extra in whichever broadcast is sent.
	 */
	private String treeId;

	public LocalEnumerateJob(String treeId) {
		super(new Params(PRIORITY));
		this.treeId = treeId;
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		
		// Only a null result picks TREE_UNCHARTERED over TREE_UPDATED; the metadata itself is
		// never put in the broadcast.
		Metadata md = StorageUtils.getMetadata(treeId);
		
		if (md != null) {
			Intent intent = new Intent("TREE_UPDATED");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
		} else {
			Intent intent = new Intent("TREE_UNCHARTERED");
			intent.putExtra("treeId", treeId);
			LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
		}
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable error) {
		error.printStackTrace();
		// Any failure is only logged, and the job is dropped rather than rerun.
		return false;
	}

	@Override
	protected void onCancel() {

	}

}
