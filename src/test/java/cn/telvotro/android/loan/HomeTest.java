/*
 * Drives the home screen, LoanAct, under Robolectric against the server set up by AppTestBase: the
 * visitor view, the drawer with the masked user details, pull-to-refresh, the double-back exit and
 * the credit ring widget. Each test builds a fresh activity and first waits for a view that only
 * fills once the server has answered, because asserting earlier would read empty text. RingCanvas
 * stands in for a real canvas to capture what the ring paints. navButton finds the toolbar's
 * navigation button, which is reached without an id.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import cn.telvotro.android.loan.widgets.CircleProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestBase {

    @Test
    public void homeLoadsTheVisitorPageFromTheServer() {
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        // A non-empty limit text marks that the home data request has completed.
        waitFor(() -> text(home, R.id.limitTv).length() > 0);
        assertEquals("总额度 0 元", text(home, R.id.limitTv));
        assertEquals("获取额度", text(home, R.id.promoteBtn));
        assertEquals("12", text(home, R.id.middleLabel1));
        assertTrue(((RecyclerView) home.findViewById(R.id.recyclerView)).getChildCount() > 0);
    }

    @Test
    public void toolbarButtonTogglesTheDrawerWithTheUser() {
        String mobile = loggedInUser();
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        waitFor(() -> text(home, R.id.stepTv).startsWith("认证进度"));
        assertEquals("未认证", text(home, R.id.nameTv));
        // The mask keeps the first three characters and everything from index 7 on; for an
        // 11-digit number that is the first three and last four digits around four asterisks.
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), text(home, R.id.mobileTv));
        assertEquals("认证进度 0/3", text(home, R.id.stepTv));
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        View menu = home.findViewById(R.id.menuFrag);
        View nav = navButton((ViewGroup) home.findViewById(R.id.toolbar));
        nav.performClick();
        // Idling after each click lets the drawer finish opening or closing before its state is
        // read.
        idle(10);
        assertTrue(drawer.f(Gravity.START));
        assertEquals(View.VISIBLE, menu.getVisibility());
        nav.performClick();
        idle(10);
        assertFalse(drawer.f(Gravity.START));
        // The drawer is opened again without idling first, and the back press that follows must
        // close it rather than leave the activity.
        nav.performClick();
        home.onBackPressed(); // an open drawer only closes
        assertFalse(drawer.f(Gravity.START));
        assertFalse(home.isFinishing());
    }

    @Test
    public void pullDownReloadsTheHomeData() {
        loggedInUser();
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        waitFor(() -> "认证进度 0/3".equals(text(home, R.id.stepTv)));
        // The added contact changes the step count only after a reload, so 1/3 can appear only if
        // the swipe below triggers one.
        call("POST", "inform", null, "contact_name", "张三", "contact_mobile", newMobile(), "contact_relation", "父母");
        View refresh = home.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        // Five samples 20 ms apart at x 100: down at y 20, moves to 60, 120 and 200, up at 260, a
        // 240-pixel downward drag.
        float[] ys = {20, 60, 120, 200, 260};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
        }
        waitFor(() -> "认证进度 1/3".equals(text(home, R.id.stepTv)));
        // The refresh indicator must also stop, not just the data arrive.
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) refresh).isRefreshing());
    }

    @Test
    public void backTwiceExits() {
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        waitFor(() -> text(home, R.id.limitTv).length() > 0);
        home.onBackPressed();
        // The first press only shows this toast and keeps the activity.
        assertEquals("再按一次退出程序", toast());
        assertFalse(home.isFinishing());
        // The second press goes through exitStatusOf, which must report status 0.
        assertEquals(0, exitStatusOf(home::onBackPressed));
        assertTrue(home.isFinishing());
    }

    @Test
    public void creditRingCompletesOnceRedrawsOnChangeAndShowsItsExactValue() {
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        waitFor(() -> text(home, R.id.limitTv).length() > 0);
        CircleProgressBar ring = home.findViewById(R.id.bar0);
        // A one-element array lets the lambda count calls, because a captured local must be
        // effectively final.
        int[] completed = {0};
        ring.setLoadingCallBack(view -> completed[0]++);
        ring.setMaxValue(100);
        ring.setProgress(100);
        idle(50);
        ring.requestLayout();
        idle(50);
        assertEquals(1, completed[0]); // a measure pass at the maximum completes nothing again
        // Clearing the flag makes the next check see only a redraw caused by the lowered progress.
        shadowOf(ring).clearWasInvalidated();
        ring.setProgress(50.5f);
        idle(50);
        assertTrue(shadowOf(ring).wasInvalidated()); // lowered after the rotation stopped
        ring.setProgress(80.5f);
        ring.setColorScheme(Color.RED, Color.BLUE);
        ring.setStrokeWidth(12);
        idle(50);
        // Each hook keeps only its latest call, so after 150 draws the fields hold what the last
        // frame painted.
        RingCanvas drawn = new RingCanvas().draw(ring, 150);
        assertEquals("80.5", drawn.value);
        assertFalse(drawn.arcRect.isEmpty());
        assertTrue(drawn.arcPaint.getShader() instanceof LinearGradient);
        ((ViewGroup) ring.getParent()).removeView(ring); // detached: its rotation stops
        // The start angle is read before and after 100 ms of idling; with a delta of 0 any
        // movement fails the check.
        float start = new RingCanvas().draw(ring, 1).arcStart;
        idle(100);
        assertEquals(start, new RingCanvas().draw(ring, 1).arcStart, 0);
    }

    /** Records what the ring draws: its value, and the bounds, start and paint of its progress arc. */
    private static class RingCanvas extends Canvas {
        /**
         * The last text drawn other than the fixed caption.
         */
        String value;
        RectF arcRect;
        float arcStart;
        Paint arcPaint;

        /**
         * Draws the ring into this canvas times times, each pass overwriting the recorded fields,
         * and returns this so a field can be read straight after the call.
         */
        RingCanvas draw(View ring, int times) {
            for (int i = 0; i < times; i++) {
                ring.draw(this);
            }
            return this;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // The caption is skipped so that value holds the number drawn with it.
            if (!"可用额度(元)".equals(text)) {
                value = text;
            }
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            // Copied, since the rectangle passed in may be reused by the view for later frames.
            arcRect = new RectF(oval);
            arcStart = startAngle;
            // Kept by reference, so its shader is whatever the paint holds when it is read.
            arcPaint = paint;
        }
    }

    /**
     * Returns the first direct child of the toolbar that is an ImageButton, the toggle the drawer
     * test clicks, and fails the test if there is none.
     */
    private static View navButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
