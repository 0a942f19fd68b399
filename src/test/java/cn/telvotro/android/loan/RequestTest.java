/*
 * Drives the app's request path under Robolectric and checks what reaches the user or the
 * callback. With no network up, a toast shows and the refresh stops. A loading dialog lasts until
 * the answer arrives, and a failure status shows the server's message. For an HTTP error, a
 * refused connection and a read timeout, the tests check the status and message that doFailure
 * gets. The answer arrives after the call that sends the request, so each test polls with waitFor
 * before it asserts. Page opening, typing, clicking and toast reading come from AppTestBase.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;

import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityCallback;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.fragment.FeedbackFragment;
import cn.telvotro.android.loan.fragment.MessageListFrag;
import cn.telvotro.android.loan.widgets.LoadingDialog;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RequestTest extends AppTestBase {

    @Test
    public void withoutNetworkTheRequestSaysSoAndEnds() {
        loggedInUser();
        // Both Wi-Fi and mobile are reported DISCONNECTED through the shadow, so any connectivity
        // check the app makes finds no network.
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    true, NetworkInfo.State.DISCONNECTED));
        }
        SubPageAct page = openPage(MessageListFrag.class);
        waitFor(() -> toast() != null);
        // The toast reads "network unavailable, please check network settings", and the refresh
        // indicator must be off again, so the request ends instead of leaving the list refreshing.
        assertEquals("网络不可用，请检查网络设置", toast());
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.refreshLayout)).isRefreshing());
    }

    @Test
    public void aRequestWithAContextShowsLoadingUntilItsAnswer() {
        SubPageAct page = openPage(FeedbackFragment.class);
        type(page, R.id.contentEdt, "还款日能否提醒");
        click(page, R.id.submitBtn);
        // The thank-you toast marks the answer. By then the latest dialog, the LoadingDialog the
        // request showed, must already be dismissed.
        waitFor(() -> toast() != null);
        assertEquals("感谢您的反馈，我们会尽快处理", toast());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        assertFalse(loading.isShowing());
    }

    @Test
    public void aFailureStatusShowsTheServersMessage() {
        String mobile = loggedInUser();
        // A second login for the same mobile, sent straight to the server with call, comes before
        // the page opens. The page's request then gets the failure answer whose message ("logged
        // in on another device, forced offline") the toast must show.
        call("POST", "auth/login", "", "mobile", mobile, "password", "secret1");
        openPage(MessageListFrag.class);
        waitFor(() -> toast() != null);
        assertEquals("您的帐号在其他设备上登录，您已被迫下线！", toast());
    }

    @Test
    public void anHttpErrorReachesDoFailureWithItsCode() {
        // A one-element array lets the anonymous callback hand its result to the waitFor lambda,
        // which may only capture effectively final variables.
        BaseEntity[] failure = new BaseEntity[1];
        // An unknown path with no parameters makes the server answer 404. The asserts below show
        // that the HTTP code becomes the status and that "error:" plus the code becomes the
        // message.
        ApiClient.getForm("no/such/path", null, new EntityProgressCallback<BaseEntity>() {
            @Override
            public void doSuccess(BaseEntity result) {
            }

            @Override
            public void doFailure(BaseEntity result) {
                failure[0] = result;
            }
        });
        waitFor(() -> failure[0] != null);
        assertEquals(404, failure[0].getStatus());
        assertEquals("error:404", failure[0].getMsg());
    }

    @Test
    public void aRefusedConnectionOrATimeoutReachesDoFailure() throws Exception {
        List<String> failures = new ArrayList<>();
        EntityProgressCallback<BaseEntity> progress = new EntityProgressCallback<BaseEntity>() {
            public void doSuccess(BaseEntity result) {
            }

            public void doFailure(BaseEntity result) {
                failures.add(result.getStatus() + " " + result.getMsg());
            }
        };
        EntityCallback<BaseEntity> plain = new EntityCallback<BaseEntity>() {
            public void doSuccess(BaseEntity result) {
            }

            public void doFailure(BaseEntity result) {
                failures.add(result.getStatus() + " " + result.getMsg());
            }
        };
        // Binding port 0 gets a free port from the system. Closing the socket straight away leaves
        // that port with no listener, so both requests are refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        x.http().get(new RequestParams("http://127.0.0.1:" + closed + "/user"), progress);
        x.http().get(new RequestParams("http://127.0.0.1:" + closed + "/user"), plain);
        // Both refused requests must be in before the timeouts are fed in, which fixes the order
        // of the four entries.
        waitFor(() -> failures.size() == 2);
        // A read timeout is simulated by calling onError directly, as xUtils would. The false
        // argument says the error did not come from inside a callback.
        progress.onError(new SocketTimeoutException("Read timed out"), false);
        plain.onError(new SocketTimeoutException("Read timed out"), false);
        // A refused connection maps to status 0 with "unknown error, please try again later", and
        // a timeout maps to 504 with "access timed out". Both callback kinds give the same
        // results.
        assertEquals("[0 未知错误，请稍后重试, 0 未知错误，请稍后重试, 504 访问超时, 504 访问超时]", failures.toString());
    }
}
