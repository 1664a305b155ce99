package com.telleza.app.places;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.telleza.api.exception.APIException;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Position;
import com.telleza.api.service.ApiServices;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.host.AppTest;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PlacesTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T result(Promise promise) throws InterruptedException {
        AtomicReference<Object> done = new AtomicReference<>();
        AtomicReference<APIException> error = new AtomicReference<>();
        promise.done(new DoneCallback() {
            public void onDone(Object result) {
                done.set(result == null ? Boolean.TRUE : result);
            }
        }).fail(new FailCallback<APIException>() {
            public void onFail(APIException result) {
                error.set(result);
            }
        });
        waitFor(() -> done.get() != null || error.get() != null);
        assertNull(String.valueOf(error.get()), error.get());
        return (T) done.get();
    }

    private ApiServices api() {
        return ApiServices.getInstance(context);
    }

    private void signIn(String email) throws InterruptedException {
        result(api().getUploadService().login(email, "secret1", new DeviceStatus()));
    }

    @Test
    public void explore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        result(api().getUploadService().register("Bea", "Lima", null, "bea@example.com", "secret1"));
        long ana = storedAccount("Ana", "ana@example.com", "secret1");
        signIn("ana@example.com");
        Circle circle = result(api().getCircleService().create("Family", LocationMode.anytime, null, null));
        Contact bea = new Contact();
        bea.setName("Bea");
        bea.getEmails().add("bea@example.com");
        List<Invitation> invitations = result(api().getCircleService().invite(circle, Collections.singletonList(bea)));
        signIn("bea@example.com");
        result(api().getCircleService().acceptInvitation(invitations.get(0)));
        result(api().getUploadService().postPosition(new Position("gps", 38.7, -9.1, 10f), false, false));

        MainActivity main = launch(MainActivity.class);
        waitFor(() -> screen(main).contains("Family"));
        System.out.println(screen(main));
        Intent intent = new Intent(context, CircleActivity.class).putExtra("CIRCLE_ID", circle.getId()).putExtra("VIEW_TAB", 1);
        CircleActivity activity = launch(CircleActivity.class, intent);
        Thread.sleep(1000);
        idle();
        System.out.println(screen(activity));
    }
}
