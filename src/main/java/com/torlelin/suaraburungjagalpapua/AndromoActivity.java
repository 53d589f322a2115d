/*
 * Subclasses supply the layout and answer the abstract questions. onCreate applies the layout,
 * then shows the Up arrow when the toolbar is on and the parent can be reached. Pressing Up
 * restarts the first screen named by getParentClassNamesArray with CLEAR_TOP and finishes this
 * one. Any other menu item goes to the platform.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its layout and hooks; Up returns to the parent
 * screen that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Up leads to the parent screen in the material navigation style.
     */
    public static class ParentReachability {
        /**
         * The context is not consulted: only the exact string "material" gives true, and null
         * gives false.
         */
        public boolean isReachable(Context context, String style) {
            return "material".equals(style);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is applied before the action bar is read below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Inflater and showSearch are ignored; only the platform default for the menu runs.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            // Only the first name is used, so the array needs at least one entry whenever the
            // parent counts as reachable.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing keeps this screen from staying behind the parent on the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with colours taken from artwork; -1 where there is none.
     */
    protected abstract void onToolbarSwatchReady(int statusBarColor, int toolbarThemeColor);
}
