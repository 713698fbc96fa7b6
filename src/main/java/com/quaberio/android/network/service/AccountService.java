/*
 * Declares blocking Retrofit calls that fetch the account for an Authorization header and list
 * companies matching an alias.
 */
package com.quaberio.android.network.service;

import com.quaberio.android.network.model.Company;
import com.quaberio.android.network.model.User;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

public interface AccountService {
  @GET("/account/info")
  User account(@Header("Authorization") String authorization);

  @GET("/auth/find")
  List<Company> findCompany(@Query("alias") String alias);
}
