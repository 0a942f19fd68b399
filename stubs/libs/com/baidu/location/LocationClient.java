// Stand-in for the Baidu location SDK (com.baidu.location): no device or service is asked. After start() it reports
// once, on the main looper, the position set by the JVM system property loan.location = "lat,lng,city"
// (e.g. "22.5431,114.0579,深圳市"); without the setting the report has no city (a failed fix).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            BDLocation location = readSetting();
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    /**
     * The context is ignored here, whereas the SDK's LocationClient uses it to reach its location
     * service.
     */
    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stop() {
        handler.removeCallbacks(report);
    }

    private static BDLocation readSetting() {
        String setting = System.getProperty("loan.location");
        if (setting != null) {
            String[] parts = setting.split(",", 3);
            if (parts.length == 3) {
                return new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                        parts[2].trim());
            }
        }
        return new BDLocation(0, 0, null);
    }
}
