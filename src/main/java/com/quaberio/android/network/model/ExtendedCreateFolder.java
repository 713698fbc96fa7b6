package com.quaberio.android.network.model;

/**
 * Server reply whose fields the app does not read.
 */
public class ExtendedCreateFolder {
}
