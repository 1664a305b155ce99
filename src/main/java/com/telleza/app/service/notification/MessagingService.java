/*
 * Passes each incoming Firebase Cloud Messaging message to the shared NotificationService after
 * the base class has handled it.
 */
package com.telleza.app.service.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);

    NotificationService.getInstance(this).onMessage(message);
  }
}
