package com.taltetor.kumpulansholawatterbaik2017;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, then the
 * toolbar, whose Up goes to the first parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity's parent screen can be opened. */
    public static class ActivityHelper {

        /**
         * @param style the look the parent is opened with; the app has one ("material")
         * @return whether the activity names a parent screen that this app declares
         */
        public boolean canCreateActivity(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).parentIntent() != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no image to take a swatch from, so -1 tells the screen there is none.
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the screen's layout; called first in onCreate, before the screen looks up views. */
    protected abstract void setContentView();

    /** Class names of the screens Up may lead to, first choice first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Called with the toolbar's background and body text colours once known; -1 when none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes the options menu the screen has inflated. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsRoot) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = item.getItemId() == android.R.id.home ? parentIntent() : null;
        if (parent != null) {
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The first parent screen that this app declares, or null.
    private Intent parentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) return intent;
        }
        return null;
    }
}
