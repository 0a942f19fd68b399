package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.telvotro.android.loan.callback.WebHelper;
import cn.telvotro.android.loan.fragment.IdentifyInfoFragment;
import cn.telvotro.android.loan.fragment.LoginFragment;
import cn.telvotro.android.loan.fragment.MyAuthFragment;
import cn.telvotro.android.loan.fragment.OrderListFragment;
import cn.telvotro.android.loan.fragment.RefundListFragment;
import cn.telvotro.android.loan.fragment.web.WebFragment;
import cn.telvotro.android.loan.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WebRouteTest extends AppTestBase {

    private static WebView web(Activity page) {
        return (WebView) page.findViewById(R.id.wv);
    }

    private static boolean link(Activity page, String url) {
        return shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), url);
    }

    /**
     * Uses the same "arg0" key that settings uses for a web page's URL, pointing at a page on the
     * test server.
     */
    private static SubPageAct webPage() {
        Bundle args = new Bundle();
        args.putString("arg0", server.url() + "pages/credit");
        return openPage(WebFragment.class, args);
    }

    @Test
    public void theGuideOpensInAWebPageWithCookiesAndItsTitle() {
        loggedInUser();
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        // The guide's URL, which points at the test server, must be stored under
        // green_hands_guide_url before the menu item that opens it is clicked.
        waitFor(() -> !PrefsUtil.getString("green_hands_guide_url").isEmpty());
        click(home, R.id.menuItem3);
        SubPageAct page = follow(home);
        String url = server.url() + "pages/guide";
        WebView wv = web(page);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        // The AUTH-TOKEN cookie carries the stored login token, so the page loads as the logged-in
        // user.
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("AUTH-TOKEN=" + PrefsUtil.getString("token")));

        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The client's callbacks are driven by hand. Page start shows the loading dialog. Page
        // finish hides it, even for the URL with a fragment, and copies the WebView's title to the
        // toolbar.
        client.onPageStarted(wv, url, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(wv, url + "#top");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(wv.getTitle(), text(page, R.id.toolbar_title));

        // goback with refresh=1 closes the page with result code 1002. Without refresh, the result
        // is RESULT_CANCELED.
        assertTrue(link(page, "telvotro://goback?refresh=1"));
        assertTrue(page.isFinishing());
        assertEquals(1002, shadowOf(page).getResultCode());
    }

    @Test
    public void linksFollowTheirRoutes() {
        SubPageAct page = webPage();
        assertTrue(link(page, "telvotro://my_auth"));
        assertEquals(LoginFragment.class.getName(), startedPage(page));
        // Clears the queued intent so the loop below reads only the intents its own links start.
        shadowOf(page).clearNextStartedActivities();
        loggedInUser();
        String[][] routes = {{"identity_auth", IdentifyInfoFragment.class.getName()},
                {"my_auth", MyAuthFragment.class.getName()}, {"my_borrow", OrderListFragment.class.getName()},
                {"my_repayment", RefundListFragment.class.getName()}};
        for (String[] r : routes) {
            assertTrue(link(page, "telvotro://" + r[0]));
            assertEquals(r[1], shadowOf(page).getNextStartedActivity().getStringExtra("className"));
        }
        // The tel route only opens the dial screen with the number filled in; it does not place
        // the call.
        assertTrue(link(page, "telvotro://tel?tel_no=4008001234"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        assertTrue(link(page, "telvotro://toast?msg=%E5%90%8D%E9%A2%9D%E5%B7%B2%E6%BB%A1"));
        assertEquals("名额已满", toast());
        // %25 decodes to a literal %. A bare "50%" is not a valid escape, so that link is not
        // taken.
        assertTrue(link(page, "telvotro://toast?msg=%E5%B7%B2%E8%BF%98100%25"));
        assertEquals("已还100%", toast());
        assertFalse(link(page, "telvotro://toast?msg=50%"));
        // A web link opened through WebHelper becomes a new WebFragment page.
        assertTrue(WebHelper.openUrl(page, "https://www.lender.example/topic/user_register_protocol"));
        assertEquals(WebFragment.class.getName(), shadowOf(page).getNextStartedActivity().getStringExtra("className"));
        // An unknown route is left to the WebView and does not close the page.
        assertFalse(link(page, "telvotro://unknown"));
        assertFalse(page.isFinishing());

        assertTrue(link(page, "telvotro://goback"));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }
}
