// Stand-in for the Baidu location SDK (com.baidu.location): hears a location report.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
