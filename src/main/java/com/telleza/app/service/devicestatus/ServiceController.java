package com.telleza.app.service.devicestatus;

/**
 * Lifecycle contract for a background component: start begins work, stop ends it.
 */
public interface ServiceController {
  void start();
  void stop();
}
