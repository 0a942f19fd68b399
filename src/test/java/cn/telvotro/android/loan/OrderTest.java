/*
 * Tests the order list reached from home's drawer: an order under review, its detail page,
 * cancelling it from the row and then again from the detail; paging and the repay button; and the
 * empty view, whose borrow offer depends on verification. borrow creates orders straight on the
 * server with the review delay passed in a system property. fromMenu, ok, t and borrow are shared
 * with RefundTest.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvotro.android.loan.entity.OrderEntity;
import cn.telvotro.android.loan.fragment.LoanFragment;
import cn.telvotro.android.loan.fragment.OrderDetailFragment;
import cn.telvotro.android.loan.fragment.RefundDetailFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OrderTest extends AppTestBase {

    @Test
    public void orderUnderReviewShowsItsDetailAndIsCancelled() {
        borrower();
        // 600 seconds of review keeps the order under review for the whole test, so it can still
        // be cancelled.
        String no = borrow(3, 600);
        SubPageAct list = fromMenu(R.id.menuItem1);
        ListView lv = list.findViewById(R.id.list);
        waitFor(() -> lv.getChildCount() == 1);
        View row = lv.getChildAt(0);
        assertEquals("订单编号：" + no, t(row, R.id.orderNo));
        assertEquals("审核中", t(row, R.id.statusTv));
        lv.performItemClick(row, 0, 0);
        assertEquals(OrderDetailFragment.class.getName(), startedPage(list));
        SubPageAct detail = follow(list);
        waitFor(() -> text(detail, R.id.orderNo).length() > 0);
        assertEquals("订单编号：" + no, text(detail, R.id.orderNo));
        assertTrue(text(detail, R.id.text13).contains("工商银行(尾号"));

        row.findViewById(R.id.operateBtn).performClick();
        ok();
        // Cancelling from the row updates the list in place; the detail page, still open, is then
        // asked to cancel an order that no longer can be.
        waitFor(() -> "已取消".equals(t(lv.getChildAt(0), R.id.statusTv)));
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.operateBtn).getVisibility());
        click(detail, R.id.operateBtn);
        ok();
        waitFor(() -> "当前订单状态不可取消".equals(toast()));
    }

    @Test
    public void pagedOrdersLoadMoreAndGoToRepay() {
        borrower();
        // A review time of 0 lets each order pass review at once, so its row offers repayment.
        String first = borrow(3, 0);
        for (int i = 0; i < 10; i++) {
            borrow(3, 0);
        }
        SubPageAct list = fromMenu(R.id.menuItem1);
        ListView lv = list.findViewById(R.id.list);
        // Eleven orders make a first page of ten; selecting the last row fetches the eleventh, the
        // oldest, which is the first one made.
        waitFor(() -> lv.getCount() == 10);
        lv.setSelection(9);
        waitFor(() -> lv.getCount() == 11);
        assertEquals(first, ((OrderEntity) lv.getItemAtPosition(10)).order_no);
        View btn = lv.getChildAt(0).findViewById(R.id.operateBtn);
        assertEquals("去还款", ((TextView) btn).getText().toString());
        btn.performClick();
        assertEquals(RefundDetailFragment.class.getName(), startedPage(list));
    }

    @Test
    public void noOrdersOffersToBorrowOnlyWhenVerified() {
        loggedInUser();
        SubPageAct page = fromMenu(R.id.menuItem1);
        waitFor(() -> page.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        // Before verification the empty view comes without the borrow offer.
        assertEquals(View.GONE, page.findViewById(R.id.emptyLayout1).getVisibility());
        borrower();
        // A fresh list, opened after borrower, shows the offer.
        SubPageAct list = fromMenu(R.id.menuItem1);
        waitFor(() -> list.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertEquals("暂无借款记录", text(list, R.id.empty_text));
        list.findViewById(R.id.emptyLayout1).findViewById(R.id.empty_button).performClick();
        assertEquals(LoanFragment.class.getName(), startedPage(list));
    }

    /**
     * Presses OK on the latest shown dialog and idles briefly so the click is handled; that dialog
     * must have a confirm_ok view.
     */
    static void ok() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.confirm_ok).performClick();
        idle(10);
    }

    /**
     * Text of the TextView with the given id under v.
     */
    static String t(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the home page, waits for it, and follows the drawer item. */
    static SubPageAct fromMenu(int item) {
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        // The drawer item is clicked only after home's data has come.
        waitFor(() -> text(home, R.id.limitTv).length() > 0);
        click(home, item);
        return follow(home);
    }

    /** Borrows 1000 over the periods, paid out after reviewSeconds; returns the order number. */
    static String borrow(int periods, int reviewSeconds) {
        // Set only around this call and cleared right after, so the delay applies to this one
        // borrow.
        System.setProperty("loan.review.seconds", "" + reviewSeconds);
        String no = call("POST", "user/borrow", null, "periods", "" + periods, "borrow_amount", "1000",
                "pay_password", "123456").getAsJsonObject("data").get("order_no").getAsString();
        System.clearProperty("loan.review.seconds");
        return no;
    }
}
