/*
 * Holds a name, a type and any object, defaulting to empty strings and null.
 */
package com.quaberio.android.model;

public class PaneItem {

  public String name = "";
  public String type = "";
  public Object obj = null;

  public PaneItem() {

  }

  public PaneItem(String name, String type, Object obj) {
    this.name = name;
    this.type = type;
    this.obj = obj;
  }
}
