/*
 * Walks settings and feedback as a user would. The home menu opens settings, About us opens a web
 * page, and feedback asks for login first. Once logged in, feedback refuses empty content, then
 * sends the filled-in form and closes. Started pages are told apart by the class name their intent
 * carries.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.telvotro.android.loan.fragment.FeedbackFragment;
import cn.telvotro.android.loan.fragment.LoginFragment;
import cn.telvotro.android.loan.fragment.SettingFragment;
import cn.telvotro.android.loan.fragment.web.WebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Settings and feedback. */
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsFromTheMenuOpenAboutUsAndAskForLoginBeforeFeedback() {
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        click(home, R.id.menuItem4);
        SubPageAct settings = follow(home);
        assertEquals("设置", text(settings, R.id.toolbar_title));
        click(settings, R.id.aboutBtn);
        // The web page gets WebFragment's name under "className" and its URL under "arg0".
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebFragment.class.getName(), web.getStringExtra("className"));
        assertEquals("http://www.lender.example/topic/about_us", web.getStringExtra("arg0"));
        // Nobody is logged in at this point, so feedback leads to the login page instead.
        click(settings, R.id.feedbackBtn);
        assertEquals(LoginFragment.class.getName(), startedPage(settings));
    }

    @Test
    public void feedbackIsSentAndEmptyContentSaysSo() {
        loggedInUser();
        SubPageAct settings = openPage(SettingFragment.class);
        click(settings, R.id.feedbackBtn);
        assertEquals(FeedbackFragment.class.getName(), startedPage(settings));
        SubPageAct feedback = follow(settings);
        assertEquals("意见反馈", text(feedback, R.id.toolbar_title));
        // Submitting with no content only shows the "please enter feedback content" toast.
        click(feedback, R.id.submitBtn);
        assertEquals("请输入反馈内容", toast());
        type(feedback, R.id.phoneEdt, "13900000000");
        type(feedback, R.id.contentEdt, "还款提醒能否提前一天？");
        click(feedback, R.id.submitBtn);
        // The page finishes itself once the answer arrives, which comes later than the click.
        waitFor(feedback::isFinishing);
        assertEquals("感谢您的反馈，我们会尽快处理", toast());
    }
}
