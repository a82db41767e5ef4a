// Stand-in for the Play services Api (not served here): only a type for Wearable.API.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }
    }
}
