// Stand-in for the Baidu location SDK (com.baidu.location), a location service that no registry
// serves: the listener type this app implements.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
