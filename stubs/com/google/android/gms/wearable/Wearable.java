// Stand-in for Play services Wearable (not served here): the entry points of an in-process data layer shared by the phone and watch sides.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api<WearableOptions> API = new Api<>();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    public static final class WearableOptions implements Api.ApiOptions.NotRequiredOptions {
    }

    private Wearable() {
    }
}
