/*
 * Collects a company, a username and a password, checks them on the device, and then queues
 * NetLoginJob; the outcome comes back only as a local broadcast. A company picked from the
 * suggestions is stored through StorageUtils.updateCompany, and signIn accepts the company only
 * when App.company's alias equals the field's text. Between onResume and onPause, one receiver
 * waits for an authenticated session and a second receiver handles three failure actions. Both
 * receivers are removed on pause, so a result that arrives while the screen is paused gets no
 * response here.
 */
package com.quaberio.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.quaberio.android.App;
import com.quaberio.android.R;
import com.quaberio.android.StorageUtils;
import com.quaberio.android.job.NetLoginJob;
import com.quaberio.android.network.model.Company;
import com.quaberio.android.view.CompanyAutoCompleteTextView;

/**
 * Sign-in screen: the company is picked from the server's suggestions, then the username and
 * password go to NetLoginJob.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Its text must match App.company.alias exactly for signIn to go ahead, so picking a
     * suggestion is how the check passes.
     */
    private CompanyAutoCompleteTextView mCompany;
    private EditText mUsername;
    private EditText mPassword;

    /**
     * A signed-in user goes on to the main screen.
     */
    BroadcastReceiver brSessionAuthenticated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            startActivity(new Intent(LoginActivity.this, NavigationActivity.class));
            // Finishing removes this screen from the back stack, so Back on the main screen does
            // not return to sign-in.
            finish();
        }
    };

    /**
     * Failures of NetLoginJob each show their own message.
     */
    BroadcastReceiver brLoginFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // The intent's action chooses the message; ACTION_FAILED_UNKNOWN, which is also
            // registered, falls through to the last branch.
            if (App.UNAUTHORIZED.equals(intent.getAction())) {
                App.makeToast(getResources().getString(R.string.login_unauthorized));
            } else if (App.CONNECTION_FAILED.equals(intent.getAction())) {
                App.makeToast(getResources().getString(R.string.no_internet_msg));
            } else {
                App.makeToast(getResources().getString(R.string.unknown_error_msg));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mCompany = (CompanyAutoCompleteTextView) findViewById(R.id.company);
        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);

        // A stored company is shown without asking the server for suggestions.
        if (App.company != null) {
            mCompany.setText(App.company.alias, false);
        }
        mCompany.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dropdown's items are Company objects, so the chosen row casts straight to
                // one.
                Company company = (Company) parent.getItemAtPosition(position);
                // The no-results row is an empty company and is not stored.
                if (company.isValid()) {
                    StorageUtils.updateCompany(company);
                }
            }
        });

        findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();
        // All three checks run even after one fails, so every bad field shows its error at the
        // same time.
        boolean valid = true;
        // The check compares text exactly: with a stored alias "acme", typing "acme " or "Acme"
        // marks the field as an error.
        if (App.company == null || !App.company.alias.equals(mCompany.getText().toString())) {
            mCompany.setError(getResources().getString(R.string.pick_company));
            valid = false;
        }
        if (username.isEmpty()) {
            mUsername.setError(getResources().getString(R.string.field_required));
            valid = false;
        }
        if (password.isEmpty()) {
            mPassword.setError(getResources().getString(R.string.field_required));
            valid = false;
        }
        if (valid) {
            // The job runs off the UI thread and reports only through the broadcasts registered in
            // onResume.
            App.getInstance().getActiveJobManager().addJobInBackground(new NetLoginJob(username, password));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(brSessionAuthenticated, new IntentFilter(App.SESSION_AUTHENTICATED));
        // The same receiver is registered once for each failure action, and the single
        // unregisterReceiver call in onPause removes every one of those registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(brLoginFailed, new IntentFilter(App.UNAUTHORIZED));
        LocalBroadcastManager.getInstance(this).registerReceiver(brLoginFailed, new IntentFilter(App.CONNECTION_FAILED));
        LocalBroadcastManager.getInstance(this).registerReceiver(brLoginFailed, new IntentFilter(App.ACTION_FAILED_UNKNOWN));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brSessionAuthenticated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brLoginFailed);
    }
}
