// Stand-in for the Play services wearable DataApi (not served here): an item put through one client goes to the DataListeners of the other connected clients in the process.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataApi {
    /**
     * CommonStatusCodes.ERROR, for an asset that is missing.
     */
    private static final int STATUS_ERROR = 13;

    private final Map<GoogleApiClient, List<DataListener>> listeners = new LinkedHashMap<>();

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    public interface GetFdForAssetResult extends Result {
        InputStream getInputStream();
    }

    DataApi() {
    }

    public synchronized PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        List<DataListener> clientListeners = listeners.get(client);
        if (clientListeners == null) {
            clientListeners = new ArrayList<>();
            listeners.put(client, clientListeners);
        }
        if (!clientListeners.contains(listener)) {
            clientListeners.add(listener);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public synchronized PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        List<DataListener> clientListeners = listeners.get(client);
        if (clientListeners != null) {
            clientListeners.remove(listener);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final DataItem item = new DataItem(Uri.parse("wear://" + NodeApi.NODE_ID + request.path), request.dataMap);
        final DataEvent event = new DataEvent() {
            @Override
            public int getType() {
                return TYPE_CHANGED;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }
        };
        // Every put reaches the other clients' listeners, even when the data is unchanged. The
        // library's data layer reports a change only when the item's contents differ.
        final List<DataListener> receivers = listenersOfOtherClients(client);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DataListener listener : receivers) {
                listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
            }
        });
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    /**
     * A null asset gives a failed result whose stream is null.
     */
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                return asset == null ? null : new ByteArrayInputStream(asset.data);
            }

            @Override
            public Status getStatus() {
                return asset == null ? new Status(STATUS_ERROR) : Status.RESULT_SUCCESS;
            }
        });
    }

    private synchronized List<DataListener> listenersOfOtherClients(GoogleApiClient sender) {
        List<DataListener> receivers = new ArrayList<>();
        for (Map.Entry<GoogleApiClient, List<DataListener>> entry : listeners.entrySet()) {
            // Clients of one running app only: each app instance is its own device pair.
            if (entry.getKey() != sender && entry.getKey().isConnected()
                    && entry.getKey().getContext().getApplicationContext() == sender.getContext().getApplicationContext()) {
                receivers.addAll(entry.getValue());
            }
        }
        return receivers;
    }
}
