package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestBase {

    @Test
    public void homeLoadsTheVisitorPageFromTheServer() {
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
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
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), text(home, R.id.mobileTv));
        assertEquals("认证进度 0/3", text(home, R.id.stepTv));
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        View menu = home.findViewById(R.id.menuFrag);
        View nav = navButton((ViewGroup) home.findViewById(R.id.toolbar));
        nav.performClick();
        idle(10);
        assertTrue(drawer.f(Gravity.START));
        assertEquals(View.VISIBLE, menu.getVisibility());
        nav.performClick();
        idle(10);
        assertFalse(drawer.f(Gravity.START));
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
        call("POST", "inform", null, "contact_name", "张三", "contact_mobile", newMobile(), "contact_relation", "父母");
        View refresh = home.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        float[] ys = {20, 60, 120, 200, 260};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
        }
        waitFor(() -> "认证进度 1/3".equals(text(home, R.id.stepTv)));
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) refresh).isRefreshing());
    }

    @Test
    public void backTwiceExits() {
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        waitFor(() -> text(home, R.id.limitTv).length() > 0);
        home.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        assertFalse(home.isFinishing());
        assertEquals(0, exitStatusOf(home::onBackPressed));
        assertTrue(home.isFinishing());
    }

    private static View navButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
