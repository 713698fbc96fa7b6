/*
 * Describes one file to upload: its source Uri, filename, destination parent tree id, a background
 * flag and optional existing metadata. equals, hashCode and toString use only filename, uri and
 * parentTreeId, so two bundles for the same file and target are equal even when jid, background or
 * tree differ.
 */
package com.quaberio.android.model;

import android.net.Uri;

import com.quaberio.android.network.model.Metadata;

public class UploadBundle {

	public int jid;
	public Uri uri;
	public String filename;
	public String parentTreeId;
	public boolean background;
	public Metadata tree;

	public UploadBundle(String filename, Uri uri, String parentTreeId,
			boolean background) {
		// Random value from 0 to 65535.
		jid = (int) (Math.random() * 65536);
		this.filename = filename;
		this.uri = uri;
		this.parentTreeId = parentTreeId;
		this.tree = null;
		this.background = background;
	}

	public UploadBundle(String filename, Uri uri, Metadata tree,
			boolean background) {
		jid = (int) (Math.random() * 65536);
		this.filename = filename;
		this.uri = uri;
		// tree must not be null; the parent id is copied from it.
		this.parentTreeId = tree.parentTreeId;
		this.tree = tree;
		this.background = background;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UploadBundle) {
			UploadBundle ub = (UploadBundle) o;
			return (filename.equals(ub.filename) && uri.equals(ub.uri) && parentTreeId
					.equals(ub.parentTreeId));
		}
		return false;
	}

	@Override
	public int hashCode() {
		int multiplier = 37;

		int code = 0;
		// Equals (filename.hashCode()·37 + uri.hashCode())·37 + parentTreeId.hashCode(), with int
		// overflow wrapping. NetUploadJob compares this value with the hash sent in cancellation
		// broadcasts.
		code = code * multiplier + filename.hashCode();
		code = code * multiplier + uri.hashCode();
		code = code * multiplier + parentTreeId.hashCode();

		return code;
	}

	@Override
	public String toString() {
		// NetUploadJob uses this string as the key in its status map and in its broadcasts.
		return parentTreeId + uri.toString();
	}
}
