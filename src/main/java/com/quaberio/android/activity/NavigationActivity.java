/*
 * Drives the main screen around a navigation drawer. onCreate puts DrawerFragment in the drawer
 * container and, on a fresh start, locks the drawer open. onResume registers three local broadcast
 * receivers and onPause unregisters them, so session-end, drawer-toggle and navigate messages are
 * acted on only while the activity is in the foreground. The navigate receiver unlocks the drawer
 * and swaps the content frame for a path, a fixed menu entry or a tree node. Resuming also raises
 * the PIN screen when a PIN is set and the app is locked.
 */
package com.quaberio.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.R;
import com.quaberio.android.fragment.ContentFragment;
import com.quaberio.android.fragment.DrawerFragment;
import com.quaberio.android.fragment.RecentlyDownloadedFragment;
import com.quaberio.android.fragment.SharedByMeFragment;
import com.quaberio.android.network.model.Metadata;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class NavigationActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; the receivers dereference it and rely on onCreate having run before
     * onResume registers them.
     */
    public DrawerLayout mDrawerLayout;
    /**
     * Both titles start from the activity title in onCreate; the setTitle override below only
     * updates mTitle.
     */
    public CharSequence mDrawerTitle;
    public CharSequence mTitle;
    private Tracker mTracker;

    /**
     * Ends this activity when a SESSION_TERMINATED broadcast arrives.
     */
    BroadcastReceiver brSessionTerminated = new BroadcastReceiver() {
        @Override
        public void onReceive( Context ctxt, Intent intent ) {
            finish();
        }
    };

    /**
     * Flips the left drawer between open and closed on each MENU_TOGGLED broadcast.
     */
    BroadcastReceiver brMenuToggled = new BroadcastReceiver() {
        @Override
        public void onReceive( Context ctxt, Intent intent ) {
            if (mDrawerLayout.isDrawerOpen( Gravity.LEFT )) {
                mDrawerLayout.closeDrawer( Gravity.LEFT );
            } else {
                mDrawerLayout.openDrawer( Gravity.LEFT );
            }
        }
    };

    /**
     * Routing order: a non-null mdPath extra wins over everything else. Otherwise the treeId extra
     * decides: null opens the drawer, four fixed menu ids choose a screen or action, and any other
     * value is treated as a tree node id. The drawer is unlocked first, undoing the locked-open
     * state set in onCreate.
     */
    BroadcastReceiver brNavigateTo = new BroadcastReceiver() {
        @Override
        public void onReceive( Context ctxt, Intent intent ) {
            mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );

            Log.d( "VXA", "mdPath " + intent.getSerializableExtra("mdPath") );
            // The path object from the broadcast is passed unchanged to the new ContentFragment as
            // its mdPath argument.
            if (intent.getSerializableExtra("mdPath") != null) {
                Log.d( "VXA", "Picked up mdPath" );
                // set the new content
                ContentFragment fragment = new ContentFragment();
                Bundle args = new Bundle();
                args.putSerializable( "mdPath", intent.getSerializableExtra("mdPath") );
                fragment.setArguments(args);

                FragmentManager fragmentManager = getSupportFragmentManager();
                // fragment transaction to display the new one
                fragmentManager.beginTransaction().replace( R.id.content_frame, fragment ).commit();
                // close the navigation drawer in any case
                mDrawerLayout.closeDrawer( Gravity.LEFT );
            } else {
                // The help and settings branches below start another activity without replacing
                // the content or closing the drawer; the other branches do both.
                if (intent.getStringExtra("treeId") == null) {
                    // no treeId, open the drawer
                    mDrawerLayout.openDrawer( Gravity.LEFT );
                } else if (intent.getStringExtra( "treeId" ).equals( "MENU_SHARED_LINKS" )) {
                    // display shared links
                    SharedByMeFragment fragment = new SharedByMeFragment();

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // fragment transaction to display the new one
                    fragmentManager.beginTransaction().replace( R.id.content_frame, fragment ).commit();
                    // close the navigation drawer in any case
                    mDrawerLayout.closeDrawer( Gravity.LEFT );
                } else if (intent.getStringExtra("treeId").equals( "MENU_RECENTLY_DOWNLOADED" )) {
                    // display recently downloaded
                    RecentlyDownloadedFragment fragment = new RecentlyDownloadedFragment();

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // fragment transaction to display the new one
                    fragmentManager.beginTransaction().replace( R.id.content_frame, fragment ).commit();
                    // close the navigation drawer in any case
                    mDrawerLayout.closeDrawer( Gravity.LEFT );
                } else if (intent.getStringExtra("treeId").equals( "MENU_HELP_FEEDBACK" )) {
                    // open email to support
                    Intent Email = new Intent( Intent.ACTION_SEND );
                    Email.setType( "text/email" );
                    // EXTRA_EMAIL expects a String array, so the single support address is wrapped
                    // in one.
                    Email.putExtra( Intent.EXTRA_EMAIL, new String[] { getResources().getString( R.string.support_email_address ) });
                    Email.putExtra( Intent.EXTRA_SUBJECT, getResources().getString( R.string.support_email_subject ));
                    Email.putExtra( Intent.EXTRA_TEXT, "" );
                    // The chooser lets the user pick an email app and is titled from a string
                    // resource.
                    startActivity( Intent.createChooser(Email, getResources().getString(R.string.choose_email_feedback)) );
                } else if (intent.getStringExtra("treeId").equals( "MENU_SETTINGS") ) {
                    // start the settings activity
                    Intent gotoSettings = new Intent( NavigationActivity.this, SettingsActivity.class );
                    startActivity( gotoSettings );
                } else { // some branch of the tree
                    ContentFragment fragment = new ContentFragment();
                    Bundle args = new Bundle();
                    // build a mdPath
                    Log.d( "VXA", "Some old shit was called" );
                    ArrayList<Metadata> path = new ArrayList<>();

                    // Builds a one-element path from the extras, for example treeId "abc" with
                    // treeName "Docs" gives [Metadata("abc", null, null, "Docs")]; the two middle
                    // fields are left null.
                    path.add(new Metadata( intent.getStringExtra( "treeId" ), null, null, intent.getStringExtra( "treeName" )));

                    args.putSerializable("mdPath", path);
                    fragment.setArguments(args);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // fragment transaction to display the new one
                    fragmentManager.beginTransaction().replace( R.id.content_frame, fragment ).commit();
                    // close the navigation drawer in any case
                    mDrawerLayout.closeDrawer( Gravity.LEFT );
                }
            }
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_main );
        // Obtain the shared Tracker instance.
        mTracker = App.getInstance().getDefaultTracker();

        // The chained assignment gives both fields the same starting title.
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );

        // add the drawer fragment
        DrawerFragment fragment = new DrawerFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // fragment transaction to display the new one
        fragmentManager.beginTransaction().replace( R.id.content_drawer, fragment ).commit();

        mDrawerLayout.setDrawerShadow( R.drawable.drawer_shadow, GravityCompat.START );

        // handle intents
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // For an incoming share, only an image type with a non-null stream URI is logged; nothing
        // else happens to the shared content.
        if (Intent.ACTION_SEND.equals( action ) && type != null) {
            if (type.startsWith( "image/" )) {
                Uri imageUri = intent.getParcelableExtra( Intent.EXTRA_STREAM );
                if (imageUri != null) {
                    Log.d( "VXA", "image received: " + imageUri );
                }
            }
        }

        // savedInstanceState is null only on first creation, so a recreated activity does not
        // force the drawer open again.
        if (savedInstanceState == null) {
            // lock the drawer to the open position until something is picked
            mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_OPEN );
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Obtain the shared Tracker instance.
        mTracker = App.getInstance().getDefaultTracker();

        mTracker.setScreenName( "NavigationActivity" );
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // A PIN must be set and the app locked before the PIN screen is opened on top of this one.
        if ( !(AuthUtils.getPin() == null) && AuthUtils.isLocked() ) {
            final Intent pinSubmitIntent = new Intent(this, PinSubmitActivity.class);
            startActivity(pinSubmitIntent);
        }
        // close the activity when the session is terminated
        LocalBroadcastManager.getInstance( this ).registerReceiver( brSessionTerminated, new IntentFilter( "SESSION_TERMINATED" ) );
        // message for drawer toggle
        LocalBroadcastManager.getInstance( this ).registerReceiver( brMenuToggled, new IntentFilter( "MENU_TOGGLED" ) );
        // message to navigate to some menu item
        LocalBroadcastManager.getInstance( this ).registerReceiver( brNavigateTo, new IntentFilter( "NAVIGATE_TO" ) );

        // Runs after the receivers are registered, so a broadcast sent during this call can
        // already reach them.
        App.promptOnModified( NavigationActivity.this );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // remove all the local broadcast receivers
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( brSessionTerminated );
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( brMenuToggled );
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( brNavigateTo );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The last active time is recorded only while unlocked, so a stop while locked does not
        // move the lock timer forward.
        if ( !AuthUtils.isLocked() ) {
            AuthUtils.updateLastActiveTime();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null activity does nothing. Otherwise a yes/no dialog is shown on that activity; yes calls
     * App.terminate(false) and no only closes the dialog.
     */
    public static void showLogout( final ActionBarActivity activity ) {
        if (activity != null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            App.terminate(false);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.log_out))
                    .setMessage(activity.getResources().getString(R.string.are_you_sure_logout))
                    .setPositiveButton(activity.getResources().getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(activity.getResources().getString(R.string.no), dialogClickListener).show();
        }
    }

    @Override
    public void setTitle( CharSequence title ) {
        // super.setTitle is not called, so titles passed here are only stored in mTitle and are
        // not applied to the window title by this method.
        mTitle = title;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // The request and result codes are only logged; no result is acted on here.
        super.onActivityResult( requestCode, resultCode, data );
        Log.d( "VXA", "Activity request code: " + requestCode );
        Log.d( "VXA", "Activity result code: " + resultCode );
    }

}
