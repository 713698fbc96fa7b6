/*
 * Record pairing a tree and its id with an access time.
 */
package com.quaberio.android.model;

import com.quaberio.android.network.model.Tree;

public class RecentFile {

  public long accessed;
  public String treeId;
  public Tree tree;

}
