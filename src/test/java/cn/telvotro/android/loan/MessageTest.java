/*
 * Tests the message list: opened from home's bell, a tapped message opens its target page and its
 * unread dot goes away and stays away on a fresh page; paging follows a cursor, while a pull or
 * the update broadcast reloads only the first page. Counts and items are read through the adapter,
 * the unread dot through the visible row views.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.telvotro.android.loan.db.MsgEntity;
import cn.telvotro.android.loan.fragment.IdentifyInfoFragment;
import cn.telvotro.android.loan.fragment.MessageListFrag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

public class MessageTest extends AppTestBase {

    private static ListView list(Activity page) {
        return (ListView) page.findViewById(R.id.list);
    }

    private static int count(Activity page) {
        return list(page).getAdapter().getCount();
    }

    private static MsgEntity msg(Activity page, int i) {
        return (MsgEntity) list(page).getAdapter().getItem(i);
    }

    /**
     * Visibility of the unread dot in a visible row; idles first so the list has laid out its rows
     * again after a change.
     */
    private static int unread(Activity page, int row) {
        idle(10);
        return list(page).getChildAt(row).findViewById(R.id.msgUnread).getVisibility();
    }

    @Test
    public void theBellOpensMessagesAndATapOpensItsJumpAndStaysRead() {
        loggedInUser();
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        click(home, R.id.toolbar_right);
        SubPageAct page = follow(home);
        waitFor(() -> count(page) == 1);
        assertEquals("注册成功", msg(page, 0).getTitle());
        assertEquals(View.VISIBLE, unread(page, 0));

        list(page).performItemClick(list(page).getChildAt(0), 0, 0);
        assertEquals(IdentifyInfoFragment.class.getName(), startedPage(page));
        assertEquals(View.GONE, unread(page, 0));

        x.Ext.init(RuntimeEnvironment.getApplication());
        SubPageAct again = openPage(MessageListFrag.class);
        waitFor(() -> count(again) == 1);
        assertEquals(View.GONE, unread(again, 0));
    }

    @Test
    public void pagesFollowTheCursorAndPullOrPushReloadsFromTheTop() {
        borrower(); // registered and verified: two messages
        // Each borrow and cancel adds one message, so 2 + 9 = 11 exist: a first page of ten and
        // one more behind the cursor.
        for (int i = 0; i < 9; i++) {
            borrowAndCancel("100");
        }
        SubPageAct page = openPage(MessageListFrag.class);
        waitFor(() -> count(page) == 10);
        // Selecting the last loaded row fetches the next page, taking the count from 10 to 11 with
        // the oldest message last.
        list(page).setSelection(9);
        waitFor(() -> count(page) == 11);
        assertEquals("注册成功", msg(page, 10).getTitle());

        list(page).setSelection(0);
        idle(10);
        pull(page.findViewById(R.id.refreshLayout));
        // The pull keeps only the first page again.
        waitFor(() -> count(page) == 10);

        borrowAndCancel("200");
        // The broadcast reloads from the top: the newest message shows first while the count stays
        // at one page.
        page.sendBroadcast(new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW"));
        waitFor(() -> msg(page, 0).getContent().contains("200元"));
        assertEquals(10, count(page));
    }

    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 200 and 400, then up where the last move ended, 50 ms apart at x
        // 100.
        int[] ys = {10, 200, 400, 400};
        for (int i = 0; i < 4; i++) {
            int a = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, a, 100, ys[i], 0));
        }
        idle(10);
    }

    /**
     * Borrows over three periods with pay password 123456, then cancels the order by the data._id
     * it returned, leaving a message but no open order.
     */
    private static void borrowAndCancel(String amount) {
        String id = call("POST", "user/borrow", null, "periods", "3", "borrow_amount", amount, "pay_password", "123456")
                .getAsJsonObject("data").get("_id").getAsString();
        call("POST", "orders/cancel", null, "id", id);
    }
}
