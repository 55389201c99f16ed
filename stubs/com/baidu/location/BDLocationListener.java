// Stand-in for Baidu location's listener type, written for this project: what the location client com.baidu.location.ac calls with a location.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
