/*
 * Application subclass that sets up xUtils and the crash handler at start and offers app-wide
 * helpers: a login gate and one-shot location lookups. checkLogin reads the stored "is_login"
 * flag. When the flag is false, it opens the login page through SubPageAct. requestLocation
 * creates a fresh LocationClient for each call and tears it down after the first report.
 * refreshLocation builds on requestLocation to push the position through ApiClient.
 */
package cn.telvotro.android.loan;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;

import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.fragment.LoginFragment;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.util.crash.CrashHandler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import org.xutils.x;

/**
 * The Application. It gives xUtils its context and installs the crash handler; the utilities reach
 * it through getInstance().
 */
public class LoanApp extends Application {

    /**
     * Set in onCreate, so getInstance returns null for any caller that runs before the Application
     * has been created.
     */
    private static LoanApp instance;

    public static LoanApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        CrashHandler.getInstance().init(this);
    }

    /**
     * True when the stored login flag is set. Otherwise the login page is opened (its 1002 result
     * goes back to the context when it is an Activity) and false is returned.
     */
    public static boolean checkLogin(Context context) {
        if (PrefsUtil.getBoolean("is_login")) {
            return true;
        }
        SubPageAct.start(context, LoginFragment.class.getName());
        return false;
    }

    /**
     * Same as checkLogin(Context); the login page's result goes back to the fragment.
     */
    public static boolean checkLogin(Fragment fragment) {
        if (PrefsUtil.getBoolean("is_login")) {
            return true;
        }
        SubPageAct.start(fragment, LoginFragment.class.getName());
        return false;
    }

    /**
     * Locates once: the listener gets the first report, then the client is released.
     */
    public void requestLocation(final BDLocationListener listener) {
        // Each call gets its own client and listener, so concurrent requests never stop one
        // another's client.
        final LocationClient client = new LocationClient(this);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Unregistering and stopping before forwarding keeps later reports from this
                // client away from the caller's listener.
                client.unRegisterLocationListener(this);
                client.stop();
                listener.onReceiveLocation(location);
            }
        });
        client.start();
    }

    /**
     * Locates and, when a city comes back, sends the position to the server.
     */
    public void refreshLocation() {
        requestLocation(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // A report without a city is dropped. Latitude and longitude are sent as decimal
                // strings, so 31.23 becomes "31.23", and the street address is the third field.
                if (AppUtils.isNotEmpty(location.getCity())) {
                    ApiClient.updateLocation(String.valueOf(location.getLatitude()),
                            String.valueOf(location.getLongitude()), location.getAddrStr());
                }
            }
        });
    }
}
