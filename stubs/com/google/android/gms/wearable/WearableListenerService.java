// Stand-in for the Play services WearableListenerService (not served here): a bound service that the in-process MessageApi hands messages to.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements MessageApi.MessageListener {
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    class LocalBinder extends Binder {
        WearableListenerService getService() {
            return WearableListenerService.this;
        }
    }
}
