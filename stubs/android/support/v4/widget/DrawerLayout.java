// Stand-in for the support library's DrawerLayout, under the member names the app calls: a
// FrameLayout whose child with a horizontal layout_gravity is a panel shown over the content
// when opened and hidden when closed or touched beside.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    /** Drawer listener: a(View, float) slide, a(View) opened, b(View) closed, a(int) state. */
    public interface f {
        void a(View drawerView, float slideOffset);

        void a(View drawerView);

        void b(View drawerView);

        void a(int newState);
    }

    private final List<f> listeners = new ArrayList<f>();

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int index = 0; index < getChildCount(); ++index) {
            View child = getChildAt(index);
            if (isDrawer(child, Gravity.LEFT) || isDrawer(child, Gravity.RIGHT)) {
                child.setVisibility(GONE);
            }
        }
    }

    private boolean isDrawer(View child, int gravity) {
        int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return childGravity != LayoutParams.UNSPECIFIED_GRAVITY
                && (childGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    private View findDrawer(int gravity) {
        for (int index = 0; index < getChildCount(); ++index) {
            if (isDrawer(getChildAt(index), gravity)) {
                return getChildAt(index);
            }
        }
        return null;
    }

    /** A touch beside an open drawer closes it, as on the real scrim. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        for (int gravity : new int[] {Gravity.LEFT, Gravity.RIGHT}) {
            View drawer = findDrawer(gravity);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && g(gravity)
                    && (event.getX() < drawer.getLeft() || event.getX() >= drawer.getRight())) {
                f(gravity);
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    public void a(f listener) {
        listeners.add(listener);
    }

    /** Opens the drawer on that side. */
    public void e(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null && drawer.getVisibility() != VISIBLE) {
            drawer.setVisibility(VISIBLE);
            drawer.bringToFront();
            for (f listener : new ArrayList<f>(listeners)) {
                listener.a(drawer);
            }
        }
    }

    /** Closes the drawer on that side. */
    public void f(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null && drawer.getVisibility() == VISIBLE) {
            drawer.setVisibility(GONE);
            for (f listener : new ArrayList<f>(listeners)) {
                listener.b(drawer);
            }
        }
    }

    /** Tells whether the drawer on that side is open. */
    public boolean g(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }
}
