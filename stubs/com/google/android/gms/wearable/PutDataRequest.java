// Stand-in for the Play services wearable PutDataRequest (not served here): a path and a snapshot of its DataMap.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    /**
     * The in-process data layer delivers every item at once.
     */
    public PutDataRequest setUrgent() {
        return this;
    }
}
