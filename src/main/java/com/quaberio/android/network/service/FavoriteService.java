/*
 * Declares blocking Retrofit calls that add or remove a tree item from the favorites by its treeId
 * and retrieve the current favorites list.
 */
package com.quaberio.android.network.service;

import com.quaberio.android.network.model.ExtendedFavorites;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PUT;
import retrofit.http.Query;

public interface FavoriteService {
  @PUT("/fav/add")
  String add(@Header("Authorization") String authorization, @Query("treeId") String treeId);

  @PUT("/fav/remove")
  String remove(@Header("Authorization") String authorization, @Query("treeId") String treeId);

  @GET("/fav/retrieve")
  List<ExtendedFavorites> retrieve(@Header("Authorization") String authorization);
}
