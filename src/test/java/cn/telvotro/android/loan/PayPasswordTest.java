/*
 * Tests the six-digit pay password: setting it by entering it twice, changing it once the old one
 * checks out, and resetting it through an SMS code and the bound card. status asks the server
 * whether a password matches, so every test ends by proving the new one. enter and
 * setNewFromPayDialog are shared with the loan and refund tests, where the same keypad sits in a
 * pay dialog.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.telvotro.android.loan.fragment.PayPasswordFragment;
import cn.telvotro.android.loan.fragment.UserInfoFragment;
import cn.telvotro.android.loan.util.PrefsUtil;

import org.junit.Test;

public class PayPasswordTest extends AppTestBase {

    @Test
    public void setsPayPasswordAfterMismatchesWarnThenRestart() {
        loggedInUser();
        SubPageAct page = openPage(PayPasswordFragment.class);
        View pad = page.findViewById(R.id.numberCodeView);
        idle(10);
        assertEquals(0, pad.getHeight()); // the notice fills the page
        click(page, R.id.empty_button);
        // The notice's button reveals the keypad.
        assertTrue(pad.getHeight() > 0);
        enter(page, "111111");
        assertEquals("请再次输入交易密码", text(page, R.id.titleTv));
        // A second entry that differs shows the mismatch warning.
        enter(page, "222222");
        assertEquals("两次输入的交易密码不一致", text(page, R.id.wrongMsTv));
        // The next entry starts over: the first prompt returns and the warning is hidden.
        enter(page, "333333");
        assertEquals("请设置6位数字交易密码", text(page, R.id.titleTv));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.wrongMsTv).getVisibility());
        enter(page, "135790");
        enter(page, "135790");
        waitFor(page::isFinishing);
        assertEquals("交易密码设置成功", toast());
        // Status 1 means the server accepts 135790 as the current pay password.
        assertEquals(1, status("135790"));
    }

    @Test
    public void changesPayPasswordOnlyAfterTheOldOneIsRight() {
        loggedInUser();
        setPayPassword("111111");
        // The local flag matches the password set on the server above, so the page asks for the
        // old one first.
        PrefsUtil.putBoolean("is_set_pay_password", true);
        SubPageAct info = openPage(UserInfoFragment.class);
        click(info, R.id.modifyTraderPwdBtn);
        SubPageAct page = follow(info);
        // A wrong old password keeps the page on the old-password step.
        enter(page, "000000");
        waitFor(() -> "原交易密码错误".equals(text(page, R.id.wrongMsTv)));
        assertEquals("请输入原交易密码", text(page, R.id.titleTv));
        enter(page, "111111");
        waitFor(() -> "请设置6位数字交易密码".equals(text(page, R.id.titleTv)));
        enter(page, "222222");
        enter(page, "222222");
        waitFor(page::isFinishing);
        assertEquals(1, status("222222"));
    }

    @Test
    public void forgottenPayPasswordIsResetWithSmsCodeAndCard() {
        String mobile = loggedInUser();
        verifyIdentity();
        String card = bindCard(mobile);
        setPayPassword("111111");
        PrefsUtil.putBoolean("is_set_pay_password", true);
        SubPageAct pay = openPage(PayPasswordFragment.class);
        click(pay, R.id.forgotPayPwdTv);
        SubPageAct find = follow(pay);
        click(find, R.id.codeBtn);
        waitFor(() -> toast() != null && toast().startsWith("验证码已发送"));
        // A five-digit code is rejected before the real one is typed.
        type(find, R.id.codeEdt, "12345");
        click(find, R.id.submitBtn);
        waitFor(() -> "验证码错误".equals(text(find, R.id.wrongMsTv)));
        type(find, R.id.codeEdt, server.lastCode(mobile));
        click(find, R.id.submitBtn);
        waitFor(() -> find.findViewById(R.id.bankCardEdt).isShown());
        // A card number other than the bound one is rejected.
        type(find, R.id.bankCardEdt, "6222020000000000");
        click(find, R.id.submitBtn);
        waitFor(() -> "银行卡号与已绑定的银行卡不一致".equals(text(find, R.id.wrongMsTv)));
        type(find, R.id.bankCardEdt, card);
        click(find, R.id.submitBtn);
        waitFor(find::isFinishing);
        // Once the find page's result is back, the pay page asks for a new password.
        returnResult(find, pay);
        assertEquals("请设置6位数字交易密码", text(pay, R.id.titleTv));
        enter(pay, "333333");
        enter(pay, "333333");
        waitFor(pay::isFinishing);
        assertEquals(1002, shadowOf(pay).getResultCode());
        assertEquals(1, status("333333"));
    }

    /** From the pay dialog on page: forgot, SMS code and card, then the new pay password twice; back on page. */
    static void setNewFromPayDialog(SubPageAct page, Dialog pad, String card, String payPassword) {
        pad.findViewById(R.id.forgotPayPwdTv).performClick();
        // The forgot link starts the find page from the page beneath the dialog.
        SubPageAct find = follow(page);
        click(find, R.id.codeBtn);
        waitFor(() -> toast() != null && toast().startsWith("验证码已发送"));
        // The code sent to the logged-in mobile, read from the stored preference.
        type(find, R.id.codeEdt, server.lastCode(PrefsUtil.getString("mobile")));
        click(find, R.id.submitBtn);
        waitFor(() -> find.findViewById(R.id.bankCardEdt).isShown());
        type(find, R.id.bankCardEdt, card);
        click(find, R.id.submitBtn);
        waitFor(find::isFinishing);
        // After the result is back, the page starts the set page, which follow picks up.
        returnResult(find, page);
        SubPageAct set = follow(page);
        enter(set, payPassword);
        enter(set, payPassword);
        waitFor(set::isFinishing);
        returnResult(set, page);
        assertEquals(1, status(payPassword));
    }

    private static int status(String payPassword) {
        // Checks payPassword with the server's old-password check and returns its status, 1 when
        // it matches.
        return call("POST", "check/pay_password_old", null, "pay_password_old", payPassword).get("status").getAsInt();
    }

    /** Taps the digits on the NumberCodeView keys (tags "0".."9") and lets its delayed clear run. */
    static void enter(Object where, String digits) {
        // Takes an activity, searched from its decor view, or a view such as a dialog's decor
        // view.
        View root = where instanceof Activity ? ((Activity) where).getWindow().getDecorView() : (View) where;
        for (char d : digits.toCharArray()) {
            root.findViewWithTag(String.valueOf(d)).performClick();
        }
        idle(300);
    }
}
