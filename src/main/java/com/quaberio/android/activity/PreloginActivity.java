/*
 * Acts as the launcher and first checks AuthUtils.noSessionAvailable: if a session exists, it
 * opens NavigationActivity and finishes before any layout is set. Otherwise it shows a ViewPager
 * of four intro fragments from a FragmentPagerAdapter. gotoNextPage and gotoLastPage are public so
 * that code outside this class can move the pager.
 */
package com.quaberio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.quaberio.android.AuthUtils;
import com.quaberio.android.R;
import com.quaberio.android.fragment.Start1Fragment;
import com.quaberio.android.fragment.Start2Fragment;
import com.quaberio.android.fragment.Start3Fragment;
import com.quaberio.android.fragment.Start4Fragment;

/**
 * Launcher screen: four intro pages, the last of which leads to sign-in.
 */
public class PreloginActivity extends AppCompatActivity {

    /**
     * LAST_PAGE is the index of the last page, so getCount reports LAST_PAGE + 1, which is 4
     * pages.
     */
    private static final int LAST_PAGE = 3;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A session loaded by App.onCreate goes straight on to the main screen.
        if (!AuthUtils.noSessionAvailable()) {
            startActivity(new Intent(this, NavigationActivity.class));
            finish();
            // The return is needed because finish does not end onCreate, and the pager setup below
            // would otherwise run for a screen that is closing.
            return;
        }
        setContentView(R.layout.activity_prelogin);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new Start1Fragment();
                    case 1:
                        return new Start2Fragment();
                    case 2:
                        return new Start3Fragment();
                    // The default branch covers position 3, the last page.
                    default:
                        return new Start4Fragment();
                }
            }

            @Override
            public int getCount() {
                return LAST_PAGE + 1;
            }
        });
    }

    /**
     * Moves one page on; from the last page it opens sign-in.
     */
    public void gotoNextPage() {
        // On page 3, sign-in opens while this activity stays on page 3 without finishing, so Back
        // from sign-in returns to the last intro page.
        if (mPager.getCurrentItem() == LAST_PAGE) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        }
    }

    public void gotoLastPage() {
        mPager.setCurrentItem(LAST_PAGE);
    }
}
