// Stand-in for the Play services wearable Node (not served here).
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
