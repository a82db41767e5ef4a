// Stand-in for the Play services wearable MessageApi (not served here): a message sent through one client goes to the MessageListeners of the other connected clients and to the app's WearableListenerServices.
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageApi {
    private static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    private final Map<GoogleApiClient, List<MessageListener>> listeners = new LinkedHashMap<>();
    private int lastRequestId;

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult extends Result {
        int getRequestId();
    }

    MessageApi() {
    }

    public synchronized PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        List<MessageListener> clientListeners = listeners.get(client);
        if (clientListeners == null) {
            clientListeners = new ArrayList<>();
            listeners.put(client, clientListeners);
        }
        if (!clientListeners.contains(listener)) {
            clientListeners.add(listener);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public synchronized PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        List<MessageListener> clientListeners = listeners.get(client);
        if (clientListeners != null) {
            clientListeners.remove(listener);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /**
     * The nodeId only shapes the uri used to pick services. This stub always reports success with
     * a rising request id, and it delivers on the main thread to the other connected clients of
     * this app. Play services instead sends to the named node, and the send fails when that node
     * is not connected.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, final String path,
                                                       final byte[] data) {
        final MessageEvent event = new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
        final List<MessageListener> receivers = listenersOfOtherClients(client);
        final Context context = client.getContext();
        final Uri uri = Uri.parse("wear://" + nodeId + path);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (MessageListener listener : receivers) {
                listener.onMessageReceived(event);
            }
            deliverToListenerServices(context, uri, event);
        });
        final int requestId;
        synchronized (this) {
            requestId = ++lastRequestId;
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    /**
     * Binds each of the app's services that take the message, as the system does, and hands it
     * the message once connected.
     */
    private static void deliverToListenerServices(final Context context, Uri uri, final MessageEvent event) {
        Intent query = new Intent(ACTION_MESSAGE_RECEIVED, uri).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(query, 0)) {
            Intent intent = new Intent().setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (binder instanceof WearableListenerService.LocalBinder) {
                        ((WearableListenerService.LocalBinder) binder).getService().onMessageReceived(event);
                    }
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }

    private synchronized List<MessageListener> listenersOfOtherClients(GoogleApiClient sender) {
        List<MessageListener> receivers = new ArrayList<>();
        for (Map.Entry<GoogleApiClient, List<MessageListener>> entry : listeners.entrySet()) {
            // Clients of one running app only: each app instance is its own device pair.
            if (entry.getKey() != sender && entry.getKey().isConnected()
                    && entry.getKey().getContext().getApplicationContext() == sender.getContext().getApplicationContext()) {
                receivers.addAll(entry.getValue());
            }
        }
        return receivers;
    }
}
