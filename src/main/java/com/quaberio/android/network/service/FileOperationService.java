/*
 * Declares blocking Retrofit calls that create, move, rename and delete tree items. Every argument
 * is passed as a URL query parameter alongside the Authorization header.
 */
package com.quaberio.android.network.service;

import com.quaberio.android.network.model.ExtendedCreateFolder;
import com.quaberio.android.network.model.Tree;

import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface FileOperationService {
  @POST("/file_ops/createFolder")
  ExtendedCreateFolder createFolder(@Header("Authorization") String authorization,
      @Query("parentId") String parentId, @Query("name") String name);

  @POST("/file_ops/move")
  Tree move(@Header("Authorization") String authorization, @Query("treeId") String treeId,
      @Query("destinationParentId") String destinationParentId);
  
  /**
   * Uses the same path as move. The request differs only in sending newName instead of
   * destinationParentId.
   */
  @POST("/file_ops/move")
  Tree rename(@Header("Authorization") String authorization, @Query("treeId") String treeId,
      @Query("newName") String newName);

  @POST("/file_ops/delete")
  Tree delete(@Header("Authorization") String authorization, @Query("treeId") String treeId);
}
