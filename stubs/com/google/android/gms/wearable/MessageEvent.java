// Stand-in for the Play services wearable MessageEvent (not served here).
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
