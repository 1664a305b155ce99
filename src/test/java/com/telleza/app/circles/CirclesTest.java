package com.telleza.app.circles;

import android.Manifest;
import android.app.Application;

import com.telleza.app.activity.MainActivity;
import com.telleza.host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class CirclesTest extends AppTest {

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storedAccount("Ana", "ana@example.com", "secret1");
        MainActivity main = launch(MainActivity.class);
        Thread.sleep(2000);
        idle();
        System.out.println(screen(main));
    }
}
