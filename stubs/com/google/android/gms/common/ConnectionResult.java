// Stand-in for the Play services ConnectionResult (not served here): connecting never fails in the in-process data layer, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {
}
