/*
 * Wraps the server's REST API. Each method builds a Retrofit service from an adapter and passes an
 * Authorization header of the form "Bearer <token>". Two base URLs are used. cloudAdapter, built
 * once per instance from the server_url string resource, serves account, metadata, file,
 * link-listing and last-access calls. A gateway adapter, built on each call from
 * App.company.getURL(), serves login, refresh, link creation and upload, and download opens a raw
 * HttpURLConnection against that same URL. The service methods are called synchronously and return
 * the parsed result directly, and failures surface as exceptions such as the RetrofitError that
 * the jobs inspect.
 */
package com.quaberio.android.network;

import com.quaberio.android.App;
import com.quaberio.android.R;
import com.quaberio.android.model.GuestInvitation;
import com.quaberio.android.network.model.Company;
import com.quaberio.android.network.model.Drive;
import com.quaberio.android.network.model.ExtendedCreateFolder;
import com.quaberio.android.network.model.ExtendedEnumerate;
import com.quaberio.android.network.model.ExtendedLastAccess;
import com.quaberio.android.network.model.Session;
import com.quaberio.android.network.model.SharedLink;
import com.quaberio.android.network.model.Tree;
import com.quaberio.android.network.model.User;
import com.quaberio.android.network.service.AccountService;
import com.quaberio.android.network.service.AuthenticationService;
import com.quaberio.android.network.service.ContentService;
import com.quaberio.android.network.service.FileOperationService;
import com.quaberio.android.network.service.LastAccessService;
import com.quaberio.android.network.service.LinkService;
import com.quaberio.android.network.service.MetadataService;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.mime.TypedFile;

public class QuaberioInterface
{
   // Quaberio Server
   public final String SERVER_URL = App.getContext().getString(R.string.server_url);

   /**
    * Each new instance builds its own adapter, and the jobs create a fresh instance on every run.
    */
   public RestAdapter cloudAdapter = new RestAdapter.Builder().setServer(SERVER_URL).build();

   public QuaberioInterface()
   {
   }

   public static String buildAuthHeader(String accessToken)
   {
      // For example, a token "abc" gives "Bearer abc".
      return "Bearer " + accessToken;
   }

   public List<Company> findCompany(String query)
   {
      AccountService accountService = cloudAdapter.create(AccountService.class);
      return accountService.findCompany(query);
   }
   
   public Session login(String username, String password)
   {
      Session session;
      // An empty username or password returns null without a network call. A null argument throws
      // NullPointerException on isEmpty().
      if (username.isEmpty() || password.isEmpty())
         session = null;
      else{
         RestAdapter gatewayAdapter = new RestAdapter.Builder().setServer(App.company.getURL()).build();
         AuthenticationService auth = gatewayAdapter.create(AuthenticationService.class);
         // Uses the "password" grant, authenticated by the client credentials header stored in
         // resources.
         session = auth.login(App.getContext().getString(R.string.basic_client_authorization_header), "password", username, password);
      }
      return session;
   }
   
   public boolean logout(String accessToken)
   {
      AuthenticationService auth = cloudAdapter.create(AuthenticationService.class);
      return auth.logout(buildAuthHeader(accessToken));
   }
   
   public boolean active(String accessToken)
   {
      AuthenticationService auth = cloudAdapter.create(AuthenticationService.class);
      return auth.active(buildAuthHeader(accessToken));
   }
   
   public Session refresh(String refreshToken)
   {
      RestAdapter gatewayAdapter = new RestAdapter.Builder().setServer(App.company.getURL()).build();
      
      AuthenticationService auth = gatewayAdapter.create(AuthenticationService.class);
      // Same client header as login, with the "refresh_token" grant.
      return auth.refresh(App.getContext().getString(R.string.basic_client_authorization_header), "refresh_token", refreshToken);
   }
   
   public User account(String accessToken)
   {
      AccountService account = cloudAdapter.create(AccountService.class);
      return account.account(buildAuthHeader(accessToken));
   }
   
   public ExtendedCreateFolder createFolder(String accessToken, String parentId, String name)
   {
      FileOperationService fileops = cloudAdapter.create(FileOperationService.class);
      return fileops.createFolder(buildAuthHeader(accessToken), parentId, name);
   }
   
   public Tree delete(String accessToken, String treeId)
   {
      FileOperationService fileops = cloudAdapter.create(FileOperationService.class);
      return fileops.delete(buildAuthHeader(accessToken), treeId);
   }
   
   public Tree move(String accessToken, String treeId, String destinationParentId, String destinationName)
   {
      FileOperationService fileops = cloudAdapter.create(FileOperationService.class);
      return fileops.move(buildAuthHeader(accessToken), treeId, destinationParentId);
   }
   
   public Tree rename(String accessToken, String treeId, String destinationName)
   {
      FileOperationService fileops = cloudAdapter.create(FileOperationService.class);
      return fileops.rename(buildAuthHeader(accessToken), treeId, destinationName);
   }

   public ExtendedEnumerate enumerate(String accessToken, String treeId)
   {
      MetadataService metadata = cloudAdapter.create(MetadataService.class);
      return metadata.enumerate(buildAuthHeader(accessToken), treeId);
   }

   public ExtendedEnumerate enumerateSoft(String accessToken, String treeId, long since)
   {
      MetadataService metadata = cloudAdapter.create(MetadataService.class);
      return metadata.enumerateSoft(buildAuthHeader(accessToken), treeId, since);
   }

   public List<SharedLink> getSharedLinks(String accessToken)
   {
      MetadataService metadata = cloudAdapter.create(MetadataService.class);
      return metadata.getSharedLinks(buildAuthHeader(accessToken));
   }

   public Void disableSharedLink(String accessToken, String linkId)
   {
      MetadataService metadata = cloudAdapter.create(MetadataService.class);
      metadata.disableSharedLink(buildAuthHeader(accessToken), linkId);
      // Void has no instances, so the method always returns null.
      return null;
   }

   public List<Drive> getRoots(String accessToken)
   {
      MetadataService metadata = cloudAdapter.create(MetadataService.class);
      return metadata.getRoot(buildAuthHeader(accessToken));
   }

   public GuestInvitation inviteGuest(String accessToken, String treeId, String email)
   {
      MetadataService metadata = cloudAdapter.create(MetadataService.class);
      return metadata.inviteGuest(buildAuthHeader(accessToken), treeId, email);
   }

   public List<GuestInvitation> getGuestInvitations(String accessToken, String treeId)
   {
      MetadataService metadata = cloudAdapter.create(MetadataService.class);
      return metadata.getGuestInvitations(buildAuthHeader(accessToken), treeId);
   }

   public Void revokeGuestInvitation(String accessToken, String invitationId)
   {
      MetadataService metadata = cloudAdapter.create(MetadataService.class);
      return metadata.revokeGuestInvitation(buildAuthHeader(accessToken), invitationId);
   }

   public SharedLink createSharedLink(String accessToken, String treeId, long expiresAt, int quota, String password)
   {
      // Link creation goes to the company gateway, while getSharedLinks and disableSharedLink use
      // the cloud server.
      RestAdapter gatewayAdapter = new RestAdapter.Builder().setServer(App.company.getURL()).build();

      LinkService linkService = gatewayAdapter.create(LinkService.class);
      return linkService.createSharedLink(buildAuthHeader(accessToken), treeId, expiresAt, quota, password);
   }

   public Tree upload(String accessToken, String parentId, File file)
   {
      RestAdapter gatewayAdapter = new RestAdapter.Builder().setServer(App.company.getURL()).build();

      ContentService contentService = gatewayAdapter.create(ContentService.class);
      // The body is always sent as application/octet-stream, whatever the file type.
      return contentService.upload(buildAuthHeader(accessToken), parentId, new TypedFile("application/octet-stream", file));
   }

   public HttpURLConnection download(String accessToken, String treeId) throws IOException
   {
      // The tree id is appended to the query string as given, next to the fixed preview=1 flag.
      URL url = new URL(App.company.getURL() + "/download?preview=1&treeId=" + treeId);
      // The connection passes through HttpInstrumentation.openConnection before it is configured.
      HttpURLConnection connection = (HttpURLConnection)HttpInstrumentation.openConnection(url.openConnection());
      connection.setDoInput(true);
      connection.setDoOutput(false);
      connection.setUseCaches(false);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept", "*/*");
      connection.setRequestProperty("Connection", "keep-alive");
      // Sets the same Bearer header as the REST calls; request properties must be set before the
      // connection is opened.
      connection.setRequestProperty("Authorization", buildAuthHeader(accessToken));

      // Returned configured but not yet connected; the request is sent when the caller connects or
      // reads the input stream.
      return connection;
   }

   public String lastAccessUpdate(String accessToken, String treeId)
   {
      LastAccessService lastAccess = cloudAdapter.create(LastAccessService.class);
      return lastAccess.update(buildAuthHeader(accessToken), treeId);
   }

   public ExtendedLastAccess lastAccessRetrieve(String accessToken)
   {
      LastAccessService lastAccess = cloudAdapter.create(LastAccessService.class);
      return lastAccess.retrieve(buildAuthHeader(accessToken));
   }
}
