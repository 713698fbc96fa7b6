/*
 * Shows a ContentFragment in the single-pane layout, started with mode 2 and an empty path, so
 * that a calling activity can pick content through it. The result is set to cancelled at the
 * start. Each time the screen resumes it raises the PIN screen if a PIN is set and AuthUtils
 * reports the app locked, and each stop records activity time while unlocked.
 */
package com.quaberio.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.quaberio.android.AuthUtils;
import com.quaberio.android.R;
import com.quaberio.android.fragment.ContentFragment;

import java.util.ArrayList;

public class GetContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_single );

        // The result is set before anything else, so leaving the screen without a later setResult
        // hands RESULT_CANCELED back to the caller.
        setResult( Activity.RESULT_CANCELED, null );

        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        // mode 2: the fragment picks content for the caller
        args.putInt( "mode", 2 );
        // An empty path is passed rather than none, so the fragment always finds an mdPath
        // argument.
        args.putSerializable( "mdPath", new ArrayList<>() );
        fragment.setArguments(args);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace( R.id.content_frame, fragment ).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The negated null check means a PIN has been set; the PIN screen opens on top only when
        // one exists and the app is locked.
        if ( !(AuthUtils.getPin() == null) && AuthUtils.isLocked() ) {
            final Intent pinSubmitIntent = new Intent(this, PinSubmitActivity.class);
            startActivity(pinSubmitIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The activity time is refreshed only while unlocked, so stopping a locked screen does not
        // move the lock timer forward.
        if ( !AuthUtils.isLocked() ) {
            AuthUtils.updateLastActiveTime();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
