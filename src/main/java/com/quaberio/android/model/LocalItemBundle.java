/*
 * Holds a tree's metadata together with a file size and a last-modified time, all set once in the
 * constructor.
 */
package com.quaberio.android.model;

import com.quaberio.android.network.model.Metadata;

public class LocalItemBundle
{
  public long filesize;
  public long lastModified;
  public Metadata tree;

  public LocalItemBundle(Metadata tree, long filesize, long lastModified)
  {
    this.tree = tree;
    this.filesize = filesize;
    this.lastModified = lastModified;
  }
}
