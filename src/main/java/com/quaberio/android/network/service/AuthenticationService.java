/*
 * Declares blocking Retrofit calls for token login, refresh, logout and activity checks. Login and
 * refresh post form-encoded fields to the same token endpoint.
 */
package com.quaberio.android.network.service;

import com.quaberio.android.network.model.Session;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

public interface AuthenticationService {
  @FormUrlEncoded
  @POST("/oauth2/token")
  Session login(
      @Header("Authorization") String authorization,
      @Field("grant_type") String grantType,
      @Field("username") String username,
      @Field("password") String password);

  /**
   * Posts to the same path as login but sends refresh_token in place of username and password, so
   * the grant_type value passed in is what sets the two requests apart.
   */
  @FormUrlEncoded
  @POST("/oauth2/token")
  Session refresh(
      @Header("Authorization") String authorization,
      @Field("grant_type") String grantType,
      @Field("refresh_token") String refreshToken);

  @POST("/oauth/logout")
  boolean logout(@Header("Authorization") String authorization);

  @GET("/oauth/active")
  boolean active(@Header("Authorization") String authorization);
}
