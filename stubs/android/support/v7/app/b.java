// Stand-in for the support library's drawer toggle, under the shrunk name the app calls: the
// toolbar's navigation button opens and closes the drawer's left panel.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class b implements DrawerLayout.f {
    private final DrawerLayout drawerLayout;
    private boolean indicatorEnabled = false;

    public b(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDescription, int closeDescription) {
        this.drawerLayout = drawerLayout;
        toolbar.setNavigationContentDescription(openDescription);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!indicatorEnabled) {
                    return;
                }
                if (b.this.drawerLayout.g(Gravity.LEFT)) {
                    b.this.drawerLayout.f(Gravity.LEFT);
                } else {
                    b.this.drawerLayout.e(Gravity.LEFT);
                }
            }
        });
    }

    /** Lets the navigation button work the drawer. */
    public void a(boolean enabled) {
        indicatorEnabled = enabled;
    }

    /** Syncs the indicator with the drawer; the plain indicator has no state to sync. */
    public void a() {
    }

    @Override
    public void a(View drawerView, float slideOffset) {
    }

    @Override
    public void a(View drawerView) {
    }

    @Override
    public void b(View drawerView) {
    }

    @Override
    public void a(int newState) {
    }
}
