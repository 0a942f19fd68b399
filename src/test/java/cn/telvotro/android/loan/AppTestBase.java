/*
 * Shared base for the app tests. One ApiServer starts when the class loads, and the app reads its
 * URL from the loan.api.url property; prefs are cleared before each test. Page helpers open
 * SubPageAct on a fragment, follow started pages and pass results back. Timing helpers advance
 * Robolectric's main looper while the server answers on its own threads. Server helpers build
 * users and their data over HTTP and store the login in the prefs as the app would.
 */
package cn.telvotro.android.loan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import apiserver.ApiServer;
import cn.telvotro.android.loan.util.PrefsUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric against the API replacement server (one server for the whole run),
 * with the helpers the job tests share: waiting for answers, opening pages, reading toasts,
 * preparing a user on the server, and catching System.exit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Port 0 lets the server take any free port; the property is set in static init, before any
     * test starts the app.
     */
    protected static final ApiServer server = startServer();
    /**
     * Seeded from the clock so each run makes mobiles the server has not seen; incremented
     * atomically.
     */
    private static final AtomicLong mobiles = new AtomicLong(System.currentTimeMillis() % 100000000L);

    private static ApiServer startServer() {
        ApiServer s = ApiServer.start(0);
        System.setProperty("loan.api.url", s.url());
        return s;
    }

    @Before
    public void clearPrefs() {
        PrefsUtil.clearAll();
    }

    /** Runs the main looper (and its clock) until the condition holds; answers arrive from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Allows 15 seconds of real time, with each round moving app time on by 50 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(50);
        }
    }

    /** Lets ms of app time pass, with real time for the server's answers. */
    protected static void idle(long ms) {
        // idleFor runs every main-looper task due within ms of app time, and the real sleep of at
        // most 20 ms lets server threads answer. So idle(60000) skips a minute of app time in 20
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(Math.min(ms, 20));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens SubPageAct on the fragment, as SubPageAct.start would. */
    protected static SubPageAct openPage(Class<?> fragment, Bundle args) {
        // The className extra names the fragment; it is added after args, so it wins over an args
        // key of the same name.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("cn.telvotro.android.loan", SubPageAct.class.getName());
        if (args != null) {
            intent.putExtras(args);
        }
        intent.putExtra("className", fragment.getName());
        return Robolectric.buildActivity(SubPageAct.class, intent).setup().get();
    }

    protected static SubPageAct openPage(Class<?> fragment) {
        return openPage(fragment, null);
    }

    /** Opens the page that the activity (or one of its fragments) started last. */
    protected static SubPageAct follow(Activity from) {
        // getNextStartedActivity removes the intent from the queue, so each started page can be
        // followed once; a start of anything other than SubPageAct fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !SubPageAct.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("no page started: " + next);
        }
        return Robolectric.buildActivity(SubPageAct.class, next).setup().get();
    }

    /** The class name of the page that the activity started last, or null. */
    protected static String startedPage(Activity from) {
        // peek leaves the intent queued, so follow can still open the page afterwards.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next == null ? null : next.getStringExtra("className");
    }

    /** Hands the finished page's result back to the activity that opened it. */
    protected static void returnResult(SubPageAct page, Activity to) {
        // The page's own intent stands as the request, and receiveResult delivers the code and
        // data to the opener's onActivityResult.
        shadowOf(to).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    protected static String toast() {
        // Returns the latest toast shown so far in the test, or null. An older toast stays the
        // latest until a new one appears, so callers wait for exact text.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events; text-change listeners still run.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // A short idle lets work posted by the click run before the next step.
        idle(10);
    }

    // ---- a user prepared on the server through its HTTP API, then stored as the app stores a login

    protected static String newMobile() {
        // Puts the counter's last eight digits after 139, e.g. 12346 gives 13900012346.
        return "139" + String.format("%08d", mobiles.incrementAndGet() % 100000000L);
    }

    /** Registers a new user on the server and stores the login as LoginFragment does; returns the mobile. */
    protected static String loggedInUser() {
        String mobile = newMobile();
        // Sending the register SMS first leaves a code on the server for the mobile, which POST
        // user then uses. "secret1" is the password tests log in with.
        call("POST", "sms/register", null, "mobile", mobile);
        JsonObject data = call("POST", "user", null, "mobile", mobile, "code", server.lastCode(mobile),
                "password", "secret1").getAsJsonObject("data");
        // The same keys the app reads for a session.
        PrefsUtil.putString("userId", data.get("_id").getAsString());
        PrefsUtil.putString("token", data.get("token").getAsString());
        PrefsUtil.putString("mobile", mobile);
        PrefsUtil.putBoolean("is_login", true);
        return mobile;
    }

    /** Calls the server as the logged-in user (token from the prefs); fields are name, value pairs. */
    protected static JsonObject call(String method, String path, String token, String... fields) {
        // fields must come in name, value pairs; values are URL-encoded, names are not. A null
        // token falls back to the prefs, and an empty token sends no AUTH-TOKEN header. GET puts
        // the fields in the query string; other methods send them as a form body.
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            boolean get = "GET".equals(method);
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path
                    + (get && body.length() > 0 ? "?" + body : "")).openConnection();
            c.setRequestMethod(method);
            String auth = token != null ? token : PrefsUtil.getString("token");
            if (!auth.isEmpty()) {
                c.setRequestProperty("AUTH-TOKEN", auth);
            }
            if (!get) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            return answer(c);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JsonObject answer(HttpURLConnection c) throws Exception {
        // Reads the whole body as UTF-8 JSON. A non-success status makes getInputStream throw,
        // which callers wrap in RuntimeException.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new Gson().fromJson(bytes.toString("UTF-8"), JsonObject.class);
        }
    }

    /** POST images/upload takes multipart, as the ID photos are sent; returns the subpath. */
    private static String upload() {
        // The multipart body is written by hand with boundary "b" and one part "photo" holding the
        // bytes "jpeg"; each call yields its own subpath.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "images/upload").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("AUTH-TOKEN", PrefsUtil.getString("token"));
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("--b\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.jpg\"\r\n\r\n"
                        + "jpeg\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            return answer(c).getAsJsonObject("data").get("subpath").getAsString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Verifies the logged-in user's identity on the server (limit 20000): both ID photos, every item and the contact. */
    protected static void verifyIdentity() {
        // The field names are the form labels the server expects, and the two upload() calls
        // supply the front and in-hand photos.
        call("POST", "inform", null, "真实姓名", "张三", "身份证号", "11010519900101123X", "所在城市", "深圳市",
                "居住地址", "科技园1号", "工作单位", "某公司", "月收入(元)", "10000", "contact_name", "李四",
                "contact_mobile", "13800000000", "contact_relation", "父母", "front_img", upload(), "hand_img", upload());
    }

    /** Binds a card (ICBC, no sub-branch needed) with an SMS code sent to mobile; returns its number. */
    protected static String bindCard(String mobile) {
        // Prefixing 622202 to the mobile makes the card number unique per user.
        String card = "622202" + mobile;
        call("POST", "sms/bindcard", null, "mobile", mobile, "card_no", card);
        call("POST", "user/bank_cards", null, "bank_id", "icbc", "card_no", card, "mobile", mobile,
                "code", server.lastCode(mobile));
        return card;
    }

    protected static void setPayPassword(String payPassword) {
        call("POST", "user/setpaypassword", null, "pay_password", payPassword);
    }

    /** Logs in a new user, verified (limit 20000), with a card and pay password 123456; returns the card number. */
    protected static String borrower() {
        // Order matters: loggedInUser stores the token the later calls use, and bindCard needs the
        // mobile for its SMS.
        String mobile = loggedInUser();
        verifyIdentity();
        String card = bindCard(mobile);
        setPayPassword("123456");
        return card;
    }

    /** Runs the action with System.exit blocked; returns the status it passed to System.exit. */
    protected static int exitStatusOf(Runnable action) {
        // The current manager is saved and restored in finally, whatever the action does.
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only exit is blocked: checkExit throws Exit
        // carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
        } catch (Exit e) {
            return e.status;
        } finally {
            System.setSecurityManager(before);
        }
        // Reached only when the action returned without calling System.exit.
        throw new AssertionError("no exit");
    }

    /**
     * A SecurityException, the type checkExit may throw, so System.exit passes it up to
     * exitStatusOf.
     */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            super("exit " + status);
            this.status = status;
        }
    }
}
