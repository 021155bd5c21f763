// Stand-in for the support library's activity base class, under the shrunk name the app calls.
// It hands on to android.app.Activity: its action bar and its fragment manager.
package android.support.v7.app;

import android.app.Activity;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;

public class e extends Activity {
    /** Makes the toolbar the activity's action bar. */
    public void a(android.support.v7.widget.Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public SupportActionBar f() {
        return new SupportActionBar(getActionBar());
    }

    public SupportFragmentManager e() {
        return new SupportFragmentManager(getFragmentManager());
    }

    public static class SupportActionBar {
        private final ActionBar actionBar;

        SupportActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /** Shows the home button as up. */
        public void a(boolean showHomeAsUp) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    public static class SupportFragmentManager {
        private final FragmentManager manager;

        SupportFragmentManager(FragmentManager manager) {
            this.manager = manager;
        }

        /** Finds a fragment by its id. */
        public Fragment a(int id) {
            return manager.findFragmentById(id);
        }
    }
}
