/*
 * Tests the borrow page, LoanFragment inside SubPageAct: the amount and period rules, the
 * pay-password dialog that confirms a loan, and the gates that send a user with no verification,
 * no card or no pay password to the page that supplies it. The page is reached either from home's
 * borrow button or opened directly, and each test waits for the page's server data before typing.
 * Dialogs and the period popup live outside the activity's views, so the helpers find them through
 * Robolectric's shadows and walk their view trees. The server's own records are checked afterwards
 * through call.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.telvotro.android.loan.fragment.LoanFragment;
import cn.telvotro.android.loan.fragment.MyAuthFragment;
import cn.telvotro.android.loan.fragment.OrderListFragment;
import cn.telvotro.android.loan.fragment.PayPasswordFragment;
import cn.telvotro.android.loan.fragment.bank.BankCardFragment;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.view.NumberCodeDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoanTest extends AppTestBase {

    @Test
    public void borrowsWithThePayPasswordThenOpensTheOrderList() {
        borrower();
        SubPageAct page = fromHome("3000");
        // Index 2 of the offered 3, 6 and 9 periods picks nine.
        pickPeriod(page, 2);
        assertEquals("9期", text(page, R.id.periodsTv));
        assertEquals("364.63", text(page, R.id.montyPayTv));
        assertEquals("含服务费 31.30 元", text(page, R.id.chargeTv));
        click(page, R.id.submitBtn);
        Dialog pad = dialog(NumberCodeDialog.class);
        // A wrong code first: after its error toast the same pad must still take the right one.
        PayPasswordTest.enter(pad.getWindow().getDecorView(), "000000");
        waitFor(() -> "交易密码错误，请重新输入".equals(toast()));
        // 123456 is also the pay_password the direct user/borrow calls in the other tests send.
        PayPasswordTest.enter(pad.getWindow().getDecorView(), "123456");
        waitFor(page::isFinishing);
        assertEquals(OrderListFragment.class.getName(), startedPage(page));
        // 1002 is the result code the page finishes with; the password tests expect it on success
        // as well.
        assertEquals(1002, shadowOf(page).getResultCode());
        // The newest order comes first in data.objs.
        JsonObject order = call("GET", "orders", null).getAsJsonObject("data").getAsJsonArray("objs").get(0).getAsJsonObject();
        assertEquals("3000", order.get("borrow_amount").getAsString());
        assertEquals("9", order.get("fenqi_num").getAsString());
    }

    @Test
    public void forgottenPayPasswordFromThePayDialogIsSetAgainThenBorrows() {
        // The card number returned by borrower is needed to reset the pay password through the
        // dialog.
        String card = borrower();
        SubPageAct page = fromHome("3000");
        pickPeriod(page, 0);
        click(page, R.id.submitBtn);
        Dialog pad = dialog(NumberCodeDialog.class);
        PayPasswordTest.setNewFromPayDialog(page, pad, card, "246810");
        PayPasswordTest.enter(pad.getWindow().getDecorView(), "246810");
        waitFor(page::isFinishing);
        assertEquals(OrderListFragment.class.getName(), startedPage(page));
    }

    @Test
    public void amountRuleAndPeriodsFilteredByAmount() {
        loggedInUser();
        SubPageAct page = loanPage();
        type(page, R.id.amountEdt, "350");
        click(page, R.id.submitBtn);
        assertEquals("借款金额须为100的整数倍", toast());
        type(page, R.id.amountEdt, "3000");
        click(page, R.id.submitBtn);
        assertEquals("请选择借款期数", toast());
        assertEquals("3期,6期,9期", pickPeriod(page, 0)); // 3000 / 12 < 300
        type(page, R.id.amountEdt, "600");
        assertEquals("3期", pickPeriod(page, 0)); // 600 / 3 < 300, yet one is kept
        assertEquals("3期", text(page, R.id.periodsTv));
    }

    @Test
    public void authCardAndPayPasswordGatesLeadToTheirPages() {
        String mobile = loggedInUser();
        SubPageAct page = loanPage();
        type(page, R.id.amountEdt, "3000");
        pickPeriod(page, 0);
        click(page, R.id.submitBtn);
        // With no verification the gate is a confirm dialog; pressing OK starts MyAuthFragment.
        assertEquals("先提升额度才可以贷款哦", confirm(page));
        assertEquals(MyAuthFragment.class.getName(), next(page));
        verifyIdentity();
        click(page, R.id.submitBtn);
        // Once verified there is no dialog: the card page starts directly, so the test waits for
        // the start itself.
        waitFor(() -> startedPage(page) != null);
        assertEquals(BankCardFragment.class.getName(), next(page));
        bindCard(mobile);
        PrefsUtil.putString("bank_card", "工商银行"); // as BankSmsFragment stores it
        click(page, R.id.submitBtn);
        // With a card stored, the last gate is the missing pay password.
        assertEquals("您还未设置交易密码，请先设置", confirm(page));
        assertEquals(PayPasswordFragment.class.getName(), next(page));
    }

    /** The borrow page opened from home's 免费借款 once the borrower's data has come, with the amount typed. */
    private static SubPageAct fromHome(String amount) {
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        // The amount is typed only after this flag and the bank name on the page show that the
        // borrower's data has arrived.
        waitFor(() -> PrefsUtil.getBoolean("is_set_pay_password"));
        click(home, R.id.bottomBtn0);
        SubPageAct page = follow(home);
        waitFor(() -> text(page, R.id.accountTv).startsWith("工商银行"));
        type(page, R.id.amountEdt, amount);
        return page;
    }

    private static SubPageAct loanPage() {
        SubPageAct page = openPage(LoanFragment.class);
        // user/borrow/config has been answered once its loading dialog has come and gone
        waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        return page;
    }

    /**
     * Robolectric removes the intent it returns from its queue, so each call reads the next page
     * started, by its className extra.
     */
    private static String next(SubPageAct page) {
        return shadowOf(page).getNextStartedActivity().getStringExtra("className");
    }

    /** Waits for the ConfirmDialog, presses its OK button; returns its message. */
    private static String confirm(SubPageAct page) {
        Dialog d = dialog(ConfirmDialog.class);
        String msg = ((TextView) d.findViewById(R.id.confirm_msg)).getText().toString();
        d.findViewById(R.id.confirm_ok).performClick();
        return msg;
    }

    /**
     * Waits until a showing dialog of the given type has been shown and returns the last such one
     * in shown order; an earlier match is kept when later dialogs do not match.
     */
    private static Dialog dialog(Class<?> type) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                found[0] = type.isInstance(d) && d.isShowing() ? d : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the period picker popup, turns its wheel to index and confirms; returns the options it offered. */
    private static String pickPeriod(SubPageAct page, int index) {
        click(page, R.id.periodsTv);
        // The popup is outside the activity's window, so it is reached as the application's latest
        // popup window.
        ViewGroup root = (ViewGroup) shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's layout is addressed by index: row 1 holds the wheel at position 0, row 0
        // holds the confirm button at position 2.
        NumberPicker wheel = (NumberPicker) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        wheel.setValue(index);
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        // Read after confirming, the displayed values are the options offered for the amount typed
        // at that moment.
        return String.join(",", wheel.getDisplayedValues());
    }
}
