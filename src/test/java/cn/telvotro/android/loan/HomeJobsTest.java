/*
 * Covers work the home screen does around its main content: offering and downloading releases,
 * push messages and their notifications, reporting the located position, the rate dialog, crash
 * handling and an accessibility compatibility layer. The release the server offers is set through
 * the loan.release system property before home starts, and is cleared after each test. Robolectric
 * does not run started services on its own, so installerAfterDownload starts the download service
 * by hand from the intent the app asked for. It then returns the installer activity that the
 * completion broadcast opens.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;
import android.support.v4.view.a.a;
import android.support.v4.view.a.k;
import android.support.v4.view.a.n;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;
import cn.telvotro.android.loan.fragment.CitySelectFragment;
import cn.telvotro.android.loan.fragment.OrderListFragment;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.util.crash.CrashHandler;
import cn.telvotro.android.loan.util.crash.CrashLogWriter;

import com.sun.net.httpserver.HttpServer;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import opt.android.sdks.upgapp.DownloadConfig;
import opt.android.sdks.upgapp.FileDownloadService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class HomeJobsTest extends AppTestBase {

    @After
    public void noRelease() {
        // Keeps a release offered by one test from reaching the next.
        System.clearProperty("loan.release");
    }

    private static LoanAct home() {
        // Home is created, started and resumed here, so whatever release property is set at this
        // point is what the server offers.
        return Robolectric.buildActivity(LoanAct.class).setup().get();
    }

    /** Home started while the server offers this release ("version" or "version,force"). */
    private static LoanAct home(String release) {
        System.setProperty("loan.release", release);
        return home();
    }

    private static Dialog updateDialog(LoanAct home) {
        // Waits for a dialog first, since the release check finishes only after setup has
        // returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本，是否立即更新？", ((TextView) dialog.findViewById(R.id.confirm_msg)).getText().toString());
        return dialog;
    }

    /** Runs the download service started last; returns the installer its completion broadcast opened. */
    private static Intent installerAfterDownload() {
        // Consumes the started-service intent, so a later getNextStartedService finds nothing from
        // this one.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloadService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1 make this the first command to the freshly built service.
        Robolectric.buildService(FileDownloadService.class, start).create().startCommand(0, 1);
        // Peeks while polling so the installer intent is not consumed until the next line takes
        // it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void updateDownloadsThePackageAndOpensTheInstaller() throws Exception {
        updateDialog(home("1.0.1")).findViewById(R.id.confirm_ok).performClick();
        Intent install = installerAfterDownload();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("loan-1.0.1.apk", apk.getName());
        // The file must open as a zip containing version.txt, proving the downloaded bytes form a
        // readable archive.
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("version.txt"));
        }
    }

    @Test
    public void aDownloadTheServerNamesReachesTheInstallerUnderThatName() throws Exception {
        // Port 0 binds any free local port, which is read back below to build the URL.
        HttpServer named = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        named.createContext("/", ex -> {
            // The header names the file loan-latest.apk while the URL ends in loan.apk, so the
            // name asserted below shows the header decides it. The body is 3 bytes, matching the
            // length asserted below.
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"loan-latest.apk\"");
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write(new byte[]{1, 2, 3});
            ex.close();
        });
        named.start();
        try {
            DownloadConfig cfg = new DownloadConfig(RuntimeEnvironment.getApplication().getCacheDir().getPath(),
                    "http://127.0.0.1:" + named.getAddress().getPort() + "/download/loan.apk");
            cfg.setCustomBroadCast("opt.android.sdks.upgapp.FileDownloadService.ACTION_DOWNLOAD_COMPLETE");
            FileDownloadService.startDownload(RuntimeEnvironment.getApplication(), cfg);
            File apk = new File(installerAfterDownload().getData().getPath());
            assertEquals("loan-latest.apk", apk.getName());
            assertEquals(3, apk.length());
        } finally {
            // Stops the server with no delay, even when an assertion fails, so the port is not
            // left bound.
            named.stop(0);
        }
    }

    @Test
    public void cancellingAnOptionalUpdateIgnoresThatVersion() {
        LoanAct home = home("1.0.1");
        updateDialog(home).findViewById(R.id.confirm_cancel).performClick();
        // Cancel records the offered version as ignored, keeps home open and starts no download.
        assertEquals("1.0.1", PrefsUtil.getString("IgnoredVersion"));
        assertFalse(home.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void cancellingAForcedUpdateFinishesTheApp() {
        LoanAct home = home("2.0.0,force");
        updateDialog(home).findViewById(R.id.confirm_cancel).performClick();
        // For a forced release, cancel ends home instead of leaving the app usable.
        assertTrue(home.isFinishing());
        assertEquals("", PrefsUtil.getString("IgnoredVersion"));
    }

    @Test
    public void noDialogWithoutANewerRelease() {
        LoanAct home = home("1.0.0");
        // A filled limitTv shows home has loaded; the extra idle gives a late update dialog time
        // to appear before asserting there is none.
        waitFor(() -> text(home, R.id.limitTv).length() > 0);
        idle(500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pushShowsTheRedDotAndItsNotificationOpensTheJump() {
        loggedInUser();
        ActivityController<LoanAct> controller = Robolectric.buildActivity(LoanAct.class).setup();
        LoanAct home = controller.get();
        // Lets home finish starting before the dot is checked and a message is delivered.
        idle(100);
        View dot = home.findViewById(R.id.msgPoint);
        assertEquals(View.GONE, dot.getVisibility());
        // The custom field carries the page to jump to when the notification is opened.
        assertTrue(XGPushManager.deliverMessage(home, "借款", "已放款", "{\"jump\":\"telvotro://my_borrow\"}"));
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        List<Notification> posted = shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications();
        // The newest notification is the one posted for this message.
        Notification note = posted.get(posted.size() - 1);
        assertEquals("已放款", shadowOf(note).getContentText().toString());
        // Delivers the notification's saved intent to the running home as a new intent, as tapping
        // it would.
        controller.pause().newIntent(shadowOf(note.contentIntent).getSavedIntent()).resume();
        assertEquals(OrderListFragment.class.getName(), startedPage(home));
    }

    @Test
    public void locatedPositionReachesTheServer() throws Exception {
        // The nanoTime digits make the latitude unique per run, so an older value in the server's
        // map cannot satisfy the wait. For example, a nanoTime of 1234567 gives 4567 and the
        // latitude 22.45671.
        String at = "22." + System.nanoTime() % 10000 + "1,114.0579,深圳市";
        System.setProperty("loan.location", at);
        try {
            LoanApp.getInstance().refreshLocation();
            // Reads the server's private api object and its locations map by reflection.
            Object api = field(ApiServer.class, "api").get(server);
            Map<?, ?> kept = (Map<?, ?>) field(api.getClass(), "locations").get(api);
            waitFor(() -> {
                // The map is read under api's monitor on every poll, since the location report may
                // still be in flight.
                synchronized (api) {
                    return kept.containsValue(at);
                }
            });
        } finally {
            // Cleared even on failure, so later tests start without a location.
            System.clearProperty("loan.location");
        }
    }

    @Test
    public void citySelectWithoutALocationSaysItFailed() {
        SubPageAct page = openPage(CitySelectFragment.class);
        // No location property is set here, so locating fails.
        waitFor(() -> "定位失败".equals(text(page, R.id.currCity)));
        assertEquals("定位失败，请检查定位权限", toast());
    }

    @Test
    public void rateRowListsThePeriodRates() {
        LoanAct home = home();
        waitFor(() -> text(home, R.id.limitTv).length() > 0);
        click(home, R.id.rateLayout);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.rate_list);
        ListAdapter rows = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built through the adapter with no convertView, so rows that are off
            // screen are read too.
            texts.add(((TextView) rows.getView(i, null, list).findViewById(R.id.text0)).getText().toString());
        }
        assertEquals(Arrays.asList("3期 1.5%", "6期 1.67%", "9期 1.83%", "12期 2%"), texts);
    }

    @Test
    public void crashWritesTheLogThenEndsTheProcess() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An identity check: the default handler must be the CrashHandler singleton itself.
        assertTrue(handler == CrashHandler.getInstance());
        // crashLogDir is a static field, hence get(null).
        File dir = new File((String) field(CrashLogWriter.class, "crashLogDir").get(null));
        String marker = "boom-" + System.nanoTime();
        // The handler must end with exit status 1, as reported by exitStatusOf.
        assertEquals(1, exitStatusOf(() -> handler.uncaughtException(Thread.currentThread(),
                new IllegalStateException(marker))));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        boolean logged = false;
        // Looks for a file named crash- whose UTF-8 text holds this run's marker, so old crash
        // logs cannot pass the check.
        for (File f : dir.listFiles()) {
            logged |= f.getName().startsWith("crash-") && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(marker);
        }
        assertTrue(logged);
        // The error toast is awaited rather than asserted at once.
        waitFor(() -> "出错了".equals(toast()));
    }

    @Test
    public void accessibilityCompatSetsThePlatformEvent() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);
        a.a(event, AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT);
        assertEquals(AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT, a.b(event));
        n record = a.a(event);
        record.a(true);
        record.a(30);
        record.b(4);
        record.c(9);
        record.d(5);
        record.e(70);
        record.f(10);
        record.g(300);
        assertTrue(event.isScrollable());
        // Each value is distinct, so reading any one of them through the wrong getter would change
        // the list.
        assertEquals(Arrays.asList(30, 4, 9, 5, 70, 10, 300), Arrays.asList(event.getItemCount(), event.getFromIndex(),
                event.getToIndex(), event.getScrollX(), event.getScrollY(), event.getMaxScrollX(), event.getMaxScrollY()));
        // a node provider that finds nothing by text answers with no nodes
        assertTrue(((AccessibilityNodeProvider) new k().a()).findAccessibilityNodeInfosByText("借款", 0).isEmpty());
    }

    /**
     * Looks only at fields declared on owner itself, not on its superclasses, and makes private
     * ones readable.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
