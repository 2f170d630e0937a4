/*
 * Stand-in for the Wearable network of Play services (they need Play services on both devices), within this
 * process: one phone (app org.briletia) and one watch (app org.taldenix.taldenix), one node each. Reached through
 * the stand-in com.google.android.gms.wearable.Wearable (MessageApi, NodeApi) and GoogleApiClient.
 *  - No watch is in reach until setWatchInReach(true) (a phone without a watch is the common case; runs of the
 *    phone app that don't pair one stay untouched).
 *  - NodeApi.getConnectedNodes(client): the other device's node, nearby, or none while out of reach. A client
 *    belongs to the watch when its context's class is in the watch app's package, else to the phone.
 *  - MessageApi.sendMessage(client, nodeId, path, data): the message goes to the ListenerService of the device
 *    with that node, as Play services deliver it: the service is created on the main thread on first use
 *    (onCreate, on the sender's application) and gets onMessageReceived on its own looper thread, with the other
 *    device's node as source. Unknown node or out of reach: status TARGET_NODE_NOT_CONNECTED, nothing delivered.
 *    A sender of a new application (the next test) ends the services of the earlier one, whose late messages
 *    are then dropped.
 */
package org.briletia.stub;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.WearableStatusCodes;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class WatchLink {

    public static final String PHONE_NODE = "phone-node";
    public static final String WATCH_NODE = "watch-node";
    private static final String WATCH_PACKAGE = "org.taldenix.taldenix.";
    private static final Map<String, String> LISTENERS = Map.of(
            PHONE_NODE, "org.briletia.ListenerService", WATCH_NODE, WATCH_PACKAGE + "ListenerService");

    private static volatile boolean watchInReach;
    private static final AtomicInteger requestIds = new AtomicInteger();
    private static final Map<String, WearableListenerService> services = new HashMap<>();
    private static Context application;
    private static final Map<Context, Boolean> retired = new WeakHashMap<>();

    private WatchLink() {
    }

    public static void setWatchInReach(boolean inReach) {
        watchInReach = inReach;
    }

    public static final NodeApi NODE_API = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            Context context = client.getContext();
            boolean onWatch = context != null && context.getClass().getName().startsWith(WATCH_PACKAGE);
            List<Node> nodes = new ArrayList<>();
            if (watchInReach) nodes.add(onWatch ? new Device(PHONE_NODE, "Phone") : new Device(WATCH_NODE, "Watch"));
            return new Done<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
            throw new UnsupportedOperationException();
        }
    };

    public static final MessageApi MESSAGE_API = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            int requestId = requestIds.incrementAndGet();
            boolean sent = watchInReach && nodeId != null && LISTENERS.containsKey(nodeId);
            if (sent) {
                String source = PHONE_NODE.equals(nodeId) ? WATCH_NODE : PHONE_NODE;
                deliver(client.getContext(), nodeId, new Event(requestId, path, source, data));
            }
            Status status = sent ? Status.RESULT_SUCCESS : new Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED);
            return new Done<SendMessageResult>(new SendMessageResult() {
                @Override
                public int getRequestId() {
                    return requestId;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener, android.net.Uri uri, int filterType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
            throw new UnsupportedOperationException();
        }
    };

    private static void deliver(Context sender, String nodeId, MessageEvent event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WearableListenerService service = service(sender, nodeId);
            if (service != null) new Handler(service.getLooper()).post(() -> service.onMessageReceived(event));
        });
    }

    /** The device's ListenerService, created as the system does on the first message. */
    private static synchronized WearableListenerService service(Context sender, String nodeId) {
        Context app = sender == null ? application : sender.getApplicationContext();
        if (app == null || retired.containsKey(app)) return null;
        if (app != application) {
            if (application != null) retired.put(application, true);
            for (WearableListenerService old : services.values()) {
                try {
                    old.onDestroy();
                } catch (RuntimeException e) {
                    Log.w("WatchLink", "onDestroy", e);
                }
            }
            services.clear();
            application = app;
        }
        WearableListenerService service = services.get(nodeId);
        if (service == null) {
            try {
                service = (WearableListenerService) Class.forName(LISTENERS.get(nodeId)).getDeclaredConstructor().newInstance();
                Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                attach.setAccessible(true);
                attach.invoke(service, application);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            service.onCreate();
            services.put(nodeId, service);
        }
        return service;
    }

    private static final class Device implements Node {
        private final String id;
        private final String name;

        Device(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean isNearby() {
            return true;
        }

        @Override
        public String toString() {
            return name + " (" + id + ")";
        }
    }

    private static final class Event implements MessageEvent {
        private final int requestId;
        private final String path;
        private final String source;
        private final byte[] data;

        Event(int requestId, String path, String source, byte[] data) {
            this.requestId = requestId;
            this.path = path;
            this.source = source;
            this.data = data;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getSourceNodeId() {
            return source;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }

    /** A result that is there at once. */
    private static final class Done<R extends Result> extends PendingResult<R> {
        private final R result;

        Done(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            callback.onResult(result);
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            callback.onResult(result);
        }
    }
}
