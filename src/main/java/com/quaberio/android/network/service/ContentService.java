/*
 * Declares blocking Retrofit calls that download a tree item and upload a file under a parent
 * item, each authorised through the Authorization header.
 */
package com.quaberio.android.network.service;

import com.quaberio.android.network.model.Tree;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface ContentService {
  /**
   * Returns the raw Response, so the caller reads the body itself instead of getting it converted
   * to a model.
   */
  @GET("/download")
  Response download(@Header("Authorization") String authorization, @Query("treeId") String treeId,
      @Query("preview") int preview);

  @Multipart
  @POST("/upload")
  Tree upload(@Header("Authorization") String authorization, @Query("parentId") String parentId,
      @Part("file") TypedFile file);
}
