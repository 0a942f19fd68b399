/*
 * Account tests that drive the real pages in Robolectric against the test server, using
 * AppTestBase to open pages, type, click and wait for server answers. Each test checks both the
 * prefs the app stores and, through call(), the server's own view of the session.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import cn.telvotro.android.loan.fragment.LoginFragment;
import cn.telvotro.android.loan.fragment.web.WebFragment;
import cn.telvotro.android.loan.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Login, register, reset a forgotten password, user info and logout. */
public class AccountTest extends AppTestBase {

    /**
     * Asks the server whether a token is logged in; a null token means the one in the prefs.
     */
    private static boolean loggedInOnServer(String token) {
        return call("GET", "user", token).getAsJsonObject("data").get("is_login").getAsBoolean();
    }

    /**
     * Opens the login page, fills it and submits; the caller waits for the result.
     */
    private static SubPageAct login(String mobile, String password) {
        SubPageAct login = openPage(LoginFragment.class);
        type(login, R.id.phoneEdt, mobile);
        type(login, R.id.passwordEdt, password);
        click(login, R.id.submitBtn);
        return login;
    }

    @Test
    public void loginBehindAProtectedPageStoresTheSessionAndReloadsHome() {
        String mobile = loggedInUser();
        String userId = PrefsUtil.getString("userId");
        // The user stays registered on the server while the app forgets the session, so home
        // starts logged out.
        PrefsUtil.clearAll();
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        waitFor(() -> "未登录".equals(text(home, R.id.nameTv)));
        click(home, R.id.userInfo);
        // Tapping the user info while logged out sends the user to LoginFragment.
        assertEquals(LoginFragment.class.getName(), startedPage(home));
        SubPageAct login = follow(home);
        // A seven-digit number is refused in the app before any request goes out.
        type(login, R.id.phoneEdt, "1390000");
        click(login, R.id.submitBtn);
        assertEquals("请输入正确的手机号", toast());
        type(login, R.id.phoneEdt, mobile);
        click(login, R.id.submitBtn);
        assertEquals("请输入密码", toast());
        type(login, R.id.passwordEdt, "wrong12");
        click(login, R.id.submitBtn);
        // The server refuses the wrong password, so the test waits for the toast and the page
        // stays open.
        waitFor(() -> "密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        type(login, R.id.passwordEdt, "secret1");
        click(login, R.id.submitBtn);
        waitFor(login::isFinishing);
        // 1002 is the result code the login page finishes with after a success.
        assertEquals(1002, shadowOf(login).getResultCode());
        assertEquals(userId, PrefsUtil.getString("userId"));
        assertEquals(mobile, PrefsUtil.getString("mobile"));
        assertTrue(PrefsUtil.getBoolean("is_login"));
        // Checks the token the login just stored.
        assertTrue(loggedInOnServer(null));
        // Delivering the result makes home reload; a fresh user has no identity check yet, hence
        // "未认证".
        returnResult(login, home);
        waitFor(() -> "未认证".equals(text(home, R.id.nameTv)));
        // The middle four digits are masked: 13900012346 shows as 139****2346.
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), text(home, R.id.mobileTv));
    }

    @Test
    public void registerGatesOnTheProtocolSendsACodeAndLogsIn() {
        SubPageAct login = openPage(LoginFragment.class);
        // Register replaces the login page rather than stacking on it.
        click(login, R.id.registerBtn);
        assertTrue(login.isFinishing());
        SubPageAct reg = follow(login);
        assertEquals("注册", text(reg, R.id.toolbar_title));
        // The protocol box starts checked; unchecking it disables both submit and the code button.
        click(reg, R.id.checkbox);
        assertFalse(reg.findViewById(R.id.submitBtn).isEnabled());
        assertFalse(reg.findViewById(R.id.codeBtn).isEnabled());
        click(reg, R.id.checkbox);
        assertTrue(reg.findViewById(R.id.submitBtn).isEnabled());
        assertTrue(reg.findViewById(R.id.codeBtn).isEnabled());
        click(reg, R.id.protocolTv);
        // The protocol link opens WebFragment with the protocol URL as its first argument.
        Intent web = shadowOf(reg).getNextStartedActivity();
        assertEquals(WebFragment.class.getName(), web.getStringExtra("className"));
        assertEquals("http://www.lender.example/topic/user_register_protocol", web.getStringExtra("arg0"));

        String taken = loggedInUser();
        // Clearing the prefs lets the register page act as a guest, while the mobile stays taken
        // on the server.
        PrefsUtil.clearAll();
        type(reg, R.id.phoneEdt, taken);
        click(reg, R.id.codeBtn);
        waitFor(() -> "该手机号已注册，请直接登录".equals(toast()));
        // After the refusal the code button is free again for another number.
        assertTrue(reg.findViewById(R.id.codeBtn).isEnabled());

        String mobile = newMobile();
        type(reg, R.id.phoneEdt, mobile);
        click(reg, R.id.codeBtn);
        // While the countdown runs, the button shows "重新获取" with the seconds left and is disabled.
        waitFor(() -> text(reg, R.id.codeBtn).matches("重新获取\\d+"));
        assertFalse(reg.findViewById(R.id.codeBtn).isEnabled());
        // Sixty seconds of app time end the countdown, which restores the plain label and the
        // button.
        idle(60000);
        assertEquals("重新获取", text(reg, R.id.codeBtn));
        assertTrue(reg.findViewById(R.id.codeBtn).isEnabled());
        // lastCode reads the SMS code the server issued for this mobile.
        type(reg, R.id.codeEdt, server.lastCode(mobile));
        type(reg, R.id.passwordEdt, "secret1");
        click(reg, R.id.submitBtn);
        waitFor(reg::isFinishing);
        assertEquals(1002, shadowOf(reg).getResultCode());
        assertTrue(PrefsUtil.getBoolean("is_login"));
        assertEquals(mobile, PrefsUtil.getString("mobile"));
        assertTrue(loggedInOnServer(null));
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCodeForTheSavedMobile() {
        String mobile = loggedInUser();
        PrefsUtil.clearAll();
        // Only the mobile is kept, so the reset page can prefill it.
        PrefsUtil.putString("mobile", mobile);
        SubPageAct login = openPage(LoginFragment.class);
        click(login, R.id.forgetPwdBtn);
        SubPageAct reset = follow(login);
        assertEquals("重置登录密码", text(reset, R.id.toolbar_title));
        assertEquals(mobile, text(reset, R.id.phoneEdt));
        // The reset page is the register page without the protocol row.
        assertEquals(View.GONE, reset.findViewById(R.id.protocolLayout).getVisibility());
        click(reset, R.id.codeBtn);
        waitFor(() -> text(reset, R.id.codeBtn).matches("重新获取\\d+"));
        type(reset, R.id.codeEdt, server.lastCode(mobile));
        type(reset, R.id.passwordEdt, "newpass1");
        click(reset, R.id.submitBtn);
        waitFor(reset::isFinishing);
        assertEquals("密码重置成功，请使用新密码登录", toast());
        // A reset leaves the user logged out; the new password then logs in.
        assertFalse(PrefsUtil.getBoolean("is_login"));

        SubPageAct again = login(mobile, "newpass1");
        waitFor(again::isFinishing);
        assertEquals(1002, shadowOf(again).getResultCode());
    }

    @Test
    public void userInfoShowsThePayPasswordButtonWhenSetAndLogoutOpensLogin() {
        loggedInUser();
        String token = PrefsUtil.getString("token");
        LoanAct first = Robolectric.buildActivity(LoanAct.class).setup().get();
        waitFor(() -> "未认证".equals(text(first, R.id.nameTv)));
        click(first, R.id.userInfo);
        SubPageAct info = follow(first);
        assertEquals("个人信息", text(info, R.id.toolbar_title));
        // Without a pay password, the button to change it is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.modifyTraderPwdBtn).getVisibility());

        setPayPassword("123456");
        // A new home page loads the user again, and that load stores is_set_pay_password.
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        waitFor(() -> PrefsUtil.getBoolean("is_set_pay_password"));
        click(home, R.id.userInfo);
        SubPageAct info2 = follow(home);
        assertEquals(View.VISIBLE, info2.findViewById(R.id.modifyTraderPwdBtn).getVisibility());

        click(info2, R.id.logoutBtn);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认退出登录？", text(confirm, R.id.confirm_msg));
        // Logging out goes through a ConfirmDialog, and OK does the logout.
        confirm.findViewById(R.id.confirm_ok).performClick();
        waitFor(info2::isFinishing);
        // 1001 is the result code of a logout.
        assertEquals(1001, shadowOf(info2).getResultCode());
        assertFalse(PrefsUtil.getBoolean("is_login"));
        assertEquals("", PrefsUtil.getString("token"));
        // The old token is passed explicitly because the prefs token is now empty.
        assertFalse(loggedInOnServer(token));
        returnResult(info2, home);
        // On the logout result, home opens the login page.
        assertEquals(LoginFragment.class.getName(), startedPage(home));
        waitFor(() -> "未登录".equals(text(home, R.id.nameTv)));
    }

    /**
     * Reads a TextView inside a dialog, which the Activity helper cannot reach.
     */
    private static String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }
}
