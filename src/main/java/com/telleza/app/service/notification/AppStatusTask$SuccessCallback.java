package com.telleza.app.service.notification;

import org.a.d_2;

/**
 * A successful status upload needs no follow-up.
 */
final class SuccessCallback implements d_2<Void> {
    @Override
    public void a(Void aVoid) {
        // Nothing to do once the status was sent
    }
}
