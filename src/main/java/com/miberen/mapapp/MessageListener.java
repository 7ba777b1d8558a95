/*
 * Listener that gets text messages through onMessage and a closing call through onFinished.
 */
package com.miberen.mapapp;

public interface MessageListener {

    void onMessage(String msg);

    void onFinished();
}
