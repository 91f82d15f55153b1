package com.ralneto.ringtoneofflinetransformer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Frame of the app's screens: sets the screen's content view, installs its Toolbar as the action bar
 * and navigates Up to the first parent named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether Up navigation is reachable for a style. The app's one style is the material
     * (AppCompat) one.
     */
    public static class NavigationHelper {

        public boolean isParentReachable(Activity activity, String style) {
            return "material".equals(style);
        }
    }

    /** Sets the screen's content view; called by onCreate before the Toolbar is looked up. */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the parent screens, the first one being the Up target; null for none. */
    public String[] getParentClassNamesArray() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /** Colours of the toolbar, -1 for none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(getParentClassName() != null);
        }
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Ends a screen's onCreateOptionsMenu: the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean debug) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parentClassName = getParentClassName();
        if (item.getItemId() == android.R.id.home && parentClassName != null) {
            Intent intent = new Intent().setClassName(this, parentClassName);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getParentClassName() {
        String[] names = isParentReachable() ? getParentClassNamesArray() : null;
        return names != null && names.length > 0 ? names[0] : null;
    }
}
