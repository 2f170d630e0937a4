package org.briletia.views;

//interface for MyActivity

public interface MyActivityInterface {
    /**
     * Receives 1, 2 or 3 from the network check on the main thread: 1 no network, 2 no Internet, 3
     * online.
     */
    public void onIsOnlineResult(int isOnline);
}
