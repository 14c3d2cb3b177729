package com.evnevia.iformdomainsdk.data.retrofit;

/**
 * Tells the Retrofit interceptors whether a request may go out. A Java interface, so Kotlin callers
 * may call isConnected() or read the property isConnected.
 */
public interface NetworkStatus {
    boolean isConnected();
}
