/*
 * Declares blocking Retrofit calls for guest invitations, shared links and browsing the drive
 * tree, from the root drives down to listing a tree item's contents. Each call takes the
 * Authorization header value.
 */
package com.quaberio.android.network.service;

import com.quaberio.android.model.GuestInvitation;
import com.quaberio.android.network.model.Drive;
import com.quaberio.android.network.model.ExtendedEnumerate;
import com.quaberio.android.network.model.SharedLink;

import java.util.List;

import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface MetadataService {
  /**
   * The invitation id is substituted into the URL path, and the Void return type means the caller
   * gets no response data.
   */
  @POST("/guestinvitation/{invitationId}/revoke")
  Void revokeGuestInvitation(@Header("Authorization") String authorization,
      @Path("invitationId") String invitationId);

  @FormUrlEncoded
  @POST("/guestinvitation")
  GuestInvitation inviteGuest(@Header("Authorization") String authorization,
      @Field("treeId") String treeId, @Field("email") String email);

  @GET("/guestinvitation")
  List<GuestInvitation> getGuestInvitations(@Header("Authorization") String authorization,
      @Query("treeId") String treeId);

  /**
   * The link is picked by its id as a query parameter, while the path is the same one that lists
   * links.
   */
  @DELETE("/link")
  Void disableSharedLink(@Header("Authorization") String authorization,
      @Query("linkId") String linkID);

  @GET("/link")
  List<SharedLink> getSharedLinks(@Header("Authorization") String authorization);

  @GET("/getRoot")
  List<Drive> getRoot(@Header("Authorization") String authorization);

  @GET("/enumerate")
  ExtendedEnumerate enumerate(@Header("Authorization") String authorization,
      @Query("treeId") String treeId);

  /**
   * Uses the same path as enumerate, with an extra since query value. Both map the reply to
   * ExtendedEnumerate.
   */
  @GET("/enumerate")
  ExtendedEnumerate enumerateSoft(@Header("Authorization") String authorization,
      @Query("treeId") String treeId, @Query("since") long since);
}
