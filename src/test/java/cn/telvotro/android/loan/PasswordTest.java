/*
 * Each test walks the pages in order, submitting empty and wrong input first to check its message,
 * then the right input, and finally proves the change by logging in through the server with the
 * new password. Finished pages hand their result back with returnResult or are followed to the
 * next page they started.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.telvotro.android.loan.fragment.UserInfoFragment;
import cn.telvotro.android.loan.fragment.password.ModifyPwdFragment;

import org.junit.Test;

/** Change the login password with the current one, or with an SMS code when it is forgotten. */
public class PasswordTest extends AppTestBase {

    /**
     * Logs in through the server; a status above zero counts as success.
     */
    private static boolean canLogIn(String mobile, String password) {
        return call("POST", "auth/login", "", "mobile", mobile, "password", password).get("status").getAsInt() > 0;
    }

    @Test
    public void changeLoginPasswordAfterCheckingTheCurrentOne() {
        String mobile = loggedInUser();
        SubPageAct info = openPage(UserInfoFragment.class);
        click(info, R.id.resetPwdBtn);
        SubPageAct modify = follow(info);
        assertEquals("修改登录密码", text(modify, R.id.toolbar_title));
        click(modify, R.id.submitBtn);
        assertEquals("请输入当前登录密码", toast());
        type(modify, R.id.editText, "wrong12");
        click(modify, R.id.submitBtn);
        waitFor(() -> "原密码错误".equals(toast()));
        // The right current password lets the check page finish and start the reset page.
        type(modify, R.id.editText, "secret1");
        click(modify, R.id.submitBtn);
        waitFor(modify::isFinishing);
        SubPageAct reset = follow(modify);
        click(reset, R.id.submitBtn);
        assertEquals("请设置新的登录密码", toast());
        type(reset, R.id.editText, "abc");
        click(reset, R.id.submitBtn);
        waitFor(() -> "密码长度应为6-16位".equals(toast()));
        type(reset, R.id.editText, "newpass1");
        click(reset, R.id.submitBtn);
        waitFor(reset::isFinishing);
        assertEquals("登录密码修改成功", toast());
        // 1002 is the result code the reset page finishes with on success.
        assertEquals(1002, shadowOf(reset).getResultCode());
        assertTrue(canLogIn(mobile, "newpass1"));
    }

    @Test
    public void forgottenLoginPasswordIsChangedWithAnSmsCode() {
        String mobile = loggedInUser();
        SubPageAct modify = openPage(ModifyPwdFragment.class);
        click(modify, R.id.forgetPwdBtn);
        SubPageAct forget = follow(modify);
        assertEquals("找回登录密码", text(forget, R.id.toolbar_title));
        click(forget, R.id.submitBtn);
        assertEquals("请输入短信验证码", toast());
        click(forget, R.id.codeBtn);
        waitFor(() -> text(forget, R.id.codeBtn).matches("重新获取\\d+"));
        String code = server.lastCode(mobile);
        // The wrong code must differ from the real one: 000000, or 111111 when the real code
        // happens to be 000000.
        type(forget, R.id.editText, code.equals("000000") ? "111111" : "000000");
        click(forget, R.id.submitBtn);
        waitFor(() -> "验证码错误".equals(toast()));
        type(forget, R.id.editText, code);
        click(forget, R.id.submitBtn);
        waitFor(() -> startedPage(forget) != null);
        SubPageAct reset = follow(forget);
        type(reset, R.id.editText, "newpass2");
        click(reset, R.id.submitBtn);
        waitFor(reset::isFinishing);
        assertEquals(1002, shadowOf(reset).getResultCode());
        // Results pass back along the chain, reset to forget and forget to modify, and each page
        // finishes on receiving its result.
        returnResult(reset, forget);
        assertTrue(forget.isFinishing());
        returnResult(forget, modify);
        assertTrue(modify.isFinishing());
        assertTrue(canLogIn(mobile, "newpass2"));
    }
}
