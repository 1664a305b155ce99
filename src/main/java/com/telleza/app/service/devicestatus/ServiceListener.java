package com.telleza.app.service.devicestatus;

/**
 * Listener for the background service: told when it starts and when it stops.
 */
public interface ServiceListener {
  void onServiceStarted();
  void onServiceStopped();
}
