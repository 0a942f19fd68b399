/*
 * Walks the bank-card pages: the card list, the card number page, the bank details page with its
 * city and subbranch pickers, and the SMS code page. Each page is reached by following the one the
 * previous page starts, and results are passed back down the chain to close them. Pickers are
 * PopupWindows taken from the application shadow and navigated by child index; the layouts those
 * indices assume are noted on the helpers. Other tests cover validation messages, swiping a row to
 * unbind, and the redirect for a user who is not verified.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.telvotro.android.loan.fragment.MyAuthFragment;
import cn.telvotro.android.loan.fragment.UserInfoFragment;
import cn.telvotro.android.loan.fragment.bank.BankCardFragment;
import cn.telvotro.android.loan.fragment.bank.BankListFragment;
import cn.telvotro.android.loan.fragment.bank.BankSmsFragment;
import cn.telvotro.android.loan.util.PrefsUtil;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class BankTest extends AppTestBase {

    /** A logged-in user whose identity the server has verified. */
    private static void verifiedUser() {
        loggedInUser();
        verifyIdentity();
    }

    private static ListView list(SubPageAct page) {
        return page.findViewById(R.id.list);
    }

    private static PopupWindow popup() {
        // The most recently shown popup window, or null before any has been shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A wheel of the picker showing (popup: bar, wheels: first, label, second, label). */
    private static NumberPicker wheel(int i) {
        // Wheels sit at even children of the second content child: i = 0 reads child 0 (the
        // province wheel in the city picker) and i = 1 reads child 2.
        return (NumberPicker) ((ViewGroup) ((ViewGroup) popup().getContentView()).getChildAt(1)).getChildAt(2 * i);
    }

    /** Confirms the picker that is showing (its bar: cancel, title, confirm). */
    private static void confirmPicker() {
        PopupWindow picker = popup();
        assertTrue(picker.isShowing());
        ((ViewGroup) ((ViewGroup) picker.getContentView()).getChildAt(0)).getChildAt(2).performClick();
    }

    @Test
    public void addCardThroughItsPagesShowsItInTheList() throws Exception {
        verifiedUser();
        SubPageAct info = openPage(UserInfoFragment.class);
        click(info, R.id.bankBtn);
        SubPageAct banks = follow(info);
        // One row at first, the add-card footer alone, since no card is bound yet.
        waitFor(() -> list(banks).getCount() == 1);
        list(banks).getChildAt(0).performClick(); // the footer: 添加银行卡
        SubPageAct card = follow(banks);
        EditText no = card.findViewById(R.id.cardEdt);
        // Appending one digit at a time lets the field reformat after each character: 19 digits
        // become four groups of four and one group of three.
        for (char c : "6228481234567890123".toCharArray()) {
            no.getText().append(c);
        }
        assertEquals("6228 4812 3456 7890 123", no.getText().toString());
        click(card, R.id.submitBtn);
        waitFor(() -> startedPage(card) != null);
        SubPageAct bank = follow(card);
        assertEquals("农业银行", text(bank, R.id.bankTv));
        // Repeats the click on each poll until some popup has been shown.
        waitFor(() -> { click(bank, R.id.cityTv); return popup() != null; });
        // The city wheel's first entry shows that the cities of the first province have loaded.
        waitFor(() -> wheel(1).getDisplayedValues()[0].equals("北京市"));
        // the province wheel turned to 广东省 loads its cities
        Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        turn.setAccessible(true);
        // Turns the province wheel to value 2, whose cities then replace the city wheel's entries.
        turn.invoke(wheel(0), 2, true);
        waitFor(() -> wheel(1).getDisplayedValues()[0].equals("深圳市"));
        confirmPicker();
        assertEquals("深圳市", text(bank, R.id.cityTv));
        click(bank, R.id.subbranchTv);
        waitFor(() -> popup().isShowing());
        // Confirming without turning the wheel takes the first subbranch offered.
        confirmPicker();
        assertEquals("农业银行深圳分行营业部", text(bank, R.id.subbranchTv));
        String mobile = newMobile();
        // On this page cardEdt takes the mobile number that the SMS code is sent to.
        type(bank, R.id.cardEdt, mobile);
        click(bank, R.id.submitBtn);
        SubPageAct sms = follow(bank);
        click(sms, R.id.codeBtn);
        waitFor(() -> toast() != null && toast().startsWith("验证码已发送"));
        // The code is the one the test server last issued for this number.
        type(sms, R.id.editText, server.lastCode(mobile));
        click(sms, R.id.submitBtn);
        waitFor(sms::isFinishing);
        // Results go back one page at a time; the bank and card pages each finish as soon as
        // theirs arrives.
        returnResult(sms, bank);
        assertTrue(bank.isFinishing());
        returnResult(bank, card);
        assertTrue(card.isFinishing());
        returnResult(card, banks);
        // Two rows now: the new card and the footer.
        waitFor(() -> list(banks).getCount() == 2);
        View row = list(banks).getChildAt(0);
        assertEquals("农业银行", ((TextView) row.findViewById(R.id.bankName)).getText().toString());
        // Only the last four digits of the number stay visible.
        assertEquals("**** **** **** 0123", ((TextView) row.findViewById(R.id.bankCardNo)).getText().toString());
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event with the current uptime as both down and event time, and meta
        // state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void swipingARowLeftOffersUnbind() {
        verifiedUser();
        bindCard(newMobile());
        SubPageAct banks = openPage(BankListFragment.class);
        ListView list = list(banks);
        waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2);
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        int w = list.getWidth();
        // Press near the right edge, then move left in 20-pixel steps. With a width of 480 the
        // moves run from 450 down to 170 and the release lands at 160.
        touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
        for (int x = w - 30; x > w / 3; x -= 20) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, w / 3, y);
        // Gives the row's scroll time to settle after the release.
        idle(10);
        assertTrue(row.getScrollX() > 0);
        // The row's second child holds the actions, and its first child is the unbind text.
        TextView unbind = (TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
        assertEquals("解除绑定", unbind.getText().toString());
        unbind.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        waitFor(() -> list.getCount() == 1);
        // The server holds no card afterwards, not just the list view.
        assertEquals(0, call("GET", "user/bank_cards/list", null).getAsJsonArray("data").size());
        assertEquals(1002, shadowOf(banks).getResultCode());
    }

    @Test
    public void addCardPagesSayWhatIsMissingOrWrong() {
        verifiedUser();
        SubPageAct card = openPage(BankCardFragment.class);
        click(card, R.id.submitBtn);
        assertEquals("请输入银行卡号", toast());
        type(card, R.id.cardEdt, "12345678");
        click(card, R.id.submitBtn);
        // The too-short number is rejected only after a short delay, hence the wait.
        waitFor(() -> "请输入正确的银行卡号".equals(toast()));
        type(card, R.id.cardEdt, "6228481234567890999");
        click(card, R.id.submitBtn);
        waitFor(() -> startedPage(card) != null);
        SubPageAct bank = follow(card);
        click(bank, R.id.submitBtn);
        assertEquals("请选择开户城市", toast());
        click(bank, R.id.subbranchTv);
        // The subbranch picker also asks for the city first.
        assertEquals("请选择开户城市", toast());

        Bundle args = new Bundle();
        args.putString("card_no", "6222021234567890999");
        args.putString("bank_id", "icbc");
        args.putString("mobile", newMobile());
        SubPageAct sms = openPage(BankSmsFragment.class, args);
        click(sms, R.id.codeBtn);
        waitFor(() -> toast().startsWith("验证码已发送"));
        // Seven digits that the server never issued, so the check fails and the page stays open.
        type(sms, R.id.editText, "1234567");
        click(sms, R.id.submitBtn);
        waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(sms.isFinishing());
    }

    @Test
    public void unverifiedUserIsSentToAuth() {
        loggedInUser();
        // A stored status of "0" makes the list show its empty state with a link to auth instead
        // of cards.
        PrefsUtil.putString("auth_status", "0");
        SubPageAct banks = openPage(BankListFragment.class);
        waitFor(() -> banks.findViewById(R.id.empty_button) != null);
        assertEquals("完成认证后才能添加银行卡", text(banks, R.id.empty_text));
        assertEquals("去认证", text(banks, R.id.empty_button));
        click(banks, R.id.empty_button);
        assertEquals(MyAuthFragment.class.getName(), startedPage(banks));
        // Sending the user to auth also finishes the list page.
        assertTrue(banks.isFinishing());
    }
}
