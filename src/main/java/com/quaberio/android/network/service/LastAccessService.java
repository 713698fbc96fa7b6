/*
 * Declares blocking Retrofit calls that record an access to a tree item by its treeId and fetch
 * the stored last-access data.
 */
package com.quaberio.android.network.service;

import com.quaberio.android.network.model.ExtendedLastAccess;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface LastAccessService {
  @POST("/last_access/update")
  String update(@Header("Authorization") String authorization,
      @Query("treeId") String treeId);

  @GET("/last_access/retrieve")
  ExtendedLastAccess retrieve(@Header("Authorization") String authorization);
}
