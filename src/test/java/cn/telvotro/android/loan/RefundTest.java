/*
 * Tests repaying bills from the bill list and from an order's bill detail: which bills get
 * selected and the running total, paying through the pay dialog, and the list reloading after
 * payment. Each test borrows with no review delay, so three bills exist and every total is a
 * multiple of one bill: 343.38, 686.76 or 1030.14. tap and pay idle after their clicks so the
 * views update before they are read.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Bills of 1000 over 3 months at 18 %: 343.38 each. */
public class RefundTest extends AppTestBase {

    @Test
    public void tickedBillsArePaidAndLeaveTheList() {
        borrower();
        OrderTest.borrow(3, 0);
        SubPageAct list = OrderTest.fromMenu(R.id.menuItem2);
        ListView lv = list.findViewById(R.id.list);
        waitFor(() -> lv.getChildCount() == 3);
        CheckBox sum = list.findViewById(R.id.bottomLayout).findViewById(R.id.checkbox);
        View payBtn = list.findViewById(R.id.operateBtn1);
        // The first bill starts selected, so the total shows one bill.
        assertEquals("已选343.38元", sum.getText().toString());
        CheckBox box = lv.getChildAt(1).findViewById(R.id.checkbox);
        // The row's checkbox ignores taps; selection goes through the row's btnSelect.
        assertFalse(box.isClickable());
        tap(lv.getChildAt(1).findViewById(R.id.btnSelect));
        assertTrue(box.isChecked());
        assertEquals("已选686.76元", sum.getText().toString());
        // The bottom checkbox selects all three, 3 × 343.38 = 1030.14; a second tap clears them
        // and disables paying.
        tap(sum);
        assertEquals("已选1030.14元", sum.getText().toString());
        tap(sum);
        assertEquals("已选0.00元", sum.getText().toString());
        assertFalse(payBtn.isEnabled());
        tap(lv.getChildAt(0).findViewById(R.id.btnSelect));
        assertTrue(payBtn.isEnabled());

        // Only the first bill is selected, so the pay page shows 343.38.
        tap(payBtn);
        SubPageAct go = follow(list);
        assertEquals("343.38元", text(go, R.id.refundMoneyTv));
        assertTrue(text(go, R.id.refundCardTv).startsWith("工商银行(尾号"));
        click(go, R.id.refundPayBtn);
        View pad = ShadowDialog.getLatestDialog().findViewById(R.id.numberPadLayout);
        // A wrong code first; the same pad takes the right one after the error toast.
        pay(pad, "111111");
        waitFor(() -> "交易密码错误，请重新输入".equals(toast()));
        pay(pad, "123456");
        waitFor(go::isFinishing);
        assertEquals("还款成功", toast());
        returnResult(go, list);
        // After the result, the paid bill leaves the list, the selection resets and the server
        // lists two unpaid bills.
        waitFor(() -> lv.getCount() == 2);
        assertEquals("已选0.00元", sum.getText().toString());
        assertFalse(payBtn.isEnabled());
        assertEquals(2, call("GET", "orders/repayment", null).getAsJsonArray("data").size());
    }

    @Test
    public void detailSelectsARunOfBillsAndReloadsAfterPaying() {
        borrower();
        String no = OrderTest.borrow(3, 0);
        SubPageAct list = OrderTest.fromMenu(R.id.menuItem2);
        ListView lv = list.findViewById(R.id.list);
        waitFor(() -> lv.getChildCount() == 3);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        SubPageAct detail = follow(list);
        ListView bills = detail.findViewById(R.id.list);
        waitFor(() -> bills.getChildCount() == 3);
        CheckBox sum = detail.findViewById(R.id.checkbox);
        assertEquals("已选343.38元", sum.getText().toString());
        // Bills are selected as a run from the first: tapping the third selects all three, then
        // tapping the second leaves only the first.
        tap(bills.getChildAt(2));
        assertEquals("已选1030.14元", sum.getText().toString());
        tap(bills.getChildAt(1));
        assertEquals("已选343.38元", sum.getText().toString());

        click(detail, R.id.operateBtn);
        SubPageAct go = follow(detail);
        // The label gives the order number and the period being paid, the first.
        assertEquals("订单编号：" + no + "[第1期]", text(go, R.id.refundOrderTv));
        click(go, R.id.refundPayBtn);
        pay(ShadowDialog.getLatestDialog().findViewById(R.id.numberPadLayout), "123456");
        waitFor(go::isFinishing);
        returnResult(go, detail);
        // After the result comes back the detail reloads, showing one of three periods paid.
        waitFor(() -> "已还：1/3期".equals(text(detail, R.id.text)));
        assertTrue(OrderTest.t(bills.getChildAt(0), R.id.text3).endsWith("已还"));
        assertEquals("已选0.00元", sum.getText().toString());
        assertFalse(detail.findViewById(R.id.operateBtn).isEnabled());
    }

    @Test
    public void forgottenPayPasswordOnThePayPageIsSetAgainThenPays() {
        String card = borrower();
        OrderTest.borrow(3, 0);
        SubPageAct list = OrderTest.fromMenu(R.id.menuItem2);
        waitFor(() -> ((ListView) list.findViewById(R.id.list)).getChildCount() == 3);
        tap(list.findViewById(R.id.operateBtn1));
        SubPageAct go = follow(list);
        click(go, R.id.refundPayBtn);
        Dialog pad = ShadowDialog.getLatestDialog();
        // The reset is started from the pay dialog; the same dialog then takes the new password.
        PayPasswordTest.setNewFromPayDialog(go, pad, card, "246810");
        pay(pad.findViewById(R.id.numberPadLayout), "246810");
        waitFor(go::isFinishing);
        assertEquals("还款成功", toast());
    }

    @Test
    public void noBillsHidesThePayBarAndOffersToBorrow() {
        borrower();
        SubPageAct list = OrderTest.fromMenu(R.id.menuItem2);
        waitFor(() -> list.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertEquals("暂无待还账单", text(list, R.id.empty_text));
        assertEquals(View.GONE, list.findViewById(R.id.bottomLayout).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyLayout1).getVisibility());
    }

    private static void tap(View v) {
        v.performClick();
        idle(50);
    }

    private static void pay(View pad, String code) {
        for (char c : code.toCharArray()) {
            // Each key is found by its digit tag inside the dialog's numberPadLayout.
            pad.findViewWithTag("" + c).performClick();
        }
        idle(10);
    }
}
