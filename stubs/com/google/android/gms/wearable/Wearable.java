package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

import org.briletia.stub.WatchLink;

/**
 * Stand-in for the Wearable entry point of Play services (replaces the real class): its message and
 * node APIs are the in-process link between phone and watch of {@link WatchLink}.
 */
public class Wearable {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<>());
    public static final MessageApi MessageApi = WatchLink.MESSAGE_API;
    public static final NodeApi NodeApi = WatchLink.NODE_API;

    private Wearable() {
    }
}
