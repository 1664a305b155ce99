package com.telleza.app.background;

import android.Manifest;
import android.content.Intent;

import com.telleza.app.activity.MainActivity;
import com.telleza.app.service.TellezaService;
import com.telleza.host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTest {

    @Test
    public void signInStartsTheService() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long id = storedAccount("Ana", "ana@example.com", "secret1");
        launch(MainActivity.class);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("started " + intent);
        TellezaService service = Robolectric.buildService(TellezaService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> !server.takePushes(id).isEmpty());
        System.out.println(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
