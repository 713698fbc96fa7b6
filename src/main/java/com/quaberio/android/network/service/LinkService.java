/*
 * Declares one blocking Retrofit call that creates a shared link for a tree item, sending expiry,
 * quota and password as form-encoded POST fields.
 */
package com.quaberio.android.network.service;

import com.quaberio.android.network.model.SharedLink;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public interface LinkService {
  @FormUrlEncoded
  @POST("/link")
  SharedLink createSharedLink(@Header("Authorization") String authorization,
      @Field("treeId") String treeId, @Field("expiresAt") long expiresAt,
      @Field("quota") int quota, @Field("password") String password);
}
