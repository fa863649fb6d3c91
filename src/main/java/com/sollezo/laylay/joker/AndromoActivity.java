package com.sollezo.laylay.joker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content view; the theme's action bar is
 * the toolbar. Up navigation is offered only when a parent screen named by
 * getParentClassNamesArray exists in the app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen of an activity exists in the app.
     */
    static class ParentChecker {
        /**
         * The first class named in the activity's parent list that loads, or null when none does.
         */
        Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not part of this app; try the next name
                }
            }
            return null;
        }

        boolean check(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }

    private static final ParentChecker parentChecker = new ParentChecker();

    /**
     * The subclass sets its layout here; views are looked up right after super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens that lead to this one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Colours for the controls once the toolbar is set up; -1 means no colour for either.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass's onCreate, so its inflated views exist. No palette is computed, so
     * there is no swatch.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        }
    }

    /**
     * Called by subclasses at the end of onCreateOptionsMenu; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflow) {
        return true;
    }

    /**
     * Hook for loading ads after the screen is up; subclasses load into their ad layout.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Home goes up to the parent screen, brought back to the top of its task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, parentChecker.findParent(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
