/*
 * Tests the API client layer end to end. It registers users, logs in and fetches the current user
 * through the UserService that ApiServices hands out, and it reads the promise callbacks. The
 * login helper records each progress state in order, stores the user on done and the error on
 * fail, and then blocks until PROCESSED arrives. The assertions show that PROCESSED comes last on
 * both the success path and the failure path. The last test points the client at a local HTTP
 * server that answers with HTML, to check how a body that isn't JSON is rejected.
 */
package com.telleza.api;

import android.content.Context;

import com.telleza.api.client.TokenStore;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.api.service.UserService;
import com.telleza.api.task.TaskState;
import com.telleza.host.AppTest;

import com.sun.net.httpserver.HttpServer;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The API client layer as the app joins it: ApiServices → UserService → the server. */
@SuppressWarnings("unchecked")
public class UserServiceTest extends AppTest {
    /**
     * Robolectric's application is the context the client singletons are keyed on.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private UserService users() {
        // Fetched through the ApiServices singleton on each call, so every test step uses the same
        // service.
        return ApiServices.getInstance(context).getUserService();
    }

    /**
     * Returns the logged-in user, or null when the login fails. In that case the server's error is
     * left in error. The states list receives each progress state in the order it arrived.
     */
    private User login(String password, AtomicReference<APIException> error, List<TaskState> states) throws Exception {
        AtomicReference<User> user = new AtomicReference<>();
        users().login("ana@example.com", password, new DeviceStatus())
                .progress(new ProgressCallback<TaskState>() {
                    public void onProgress(TaskState state) {
                        states.add(state);
                    }
                })
                .done(new DoneCallback<User>() {
                    public void onDone(User result) {
                        user.set(result);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    public void onFail(APIException result) {
                        error.set(result);
                    }
                });
        // Waits on PROCESSED rather than on the user, so that a rejected login also returns here
        // instead of waiting forever.
        waitFor(() -> states.contains(TaskState.PROCESSED));
        return user.get();
    }

    @Test
    public void registeredUserLogsInAndIsAuthenticated() throws Exception {
        AtomicReference<User> registered = new AtomicReference<>();
        // The arguments are first name, last name, a null phone, email and password.
        users().register("Ana", "Lima", null, "ana@example.com", "secret1").done(new DoneCallback<User>() {
            public void onDone(User result) {
                registered.set(result);
            }
        });
        waitFor(() -> registered.get() != null);

        List<TaskState> states = new ArrayList<>();
        User user = login("secret1", new AtomicReference<>(), states);
        assertEquals(registered.get().getId(), user.getId());
        // A successful login leaves a token in TokenStore, and getCurrentUser below relies on that
        // token.
        assertNotNull(TokenStore.getInstance(context).getToken());
        // Success order: PENDING, then RESOLVED, then PROCESSED.
        assertEquals(List.of(TaskState.PENDING, TaskState.RESOLVED, TaskState.PROCESSED), states);

        AtomicReference<User> authenticated = new AtomicReference<>();
        users().getCurrentUser().done(new DoneCallback<User>() {
            public void onDone(User result) {
                authenticated.set(result);
            }
        });
        waitFor(() -> authenticated.get() != null);
        assertEquals("Ana", authenticated.get().getFirstName());
        assertEquals("ana@example.com", authenticated.get().getEmail());
    }

    @Test
    public void wrongPasswordRejectsWithTheServersKey() throws Exception {
        AtomicReference<User> registered = new AtomicReference<>();
        users().register("Ana", "Lima", null, "ana@example.com", "secret1").done(new DoneCallback<User>() {
            public void onDone(User result) {
                registered.set(result);
            }
        });
        waitFor(() -> registered.get() != null);

        AtomicReference<APIException> error = new AtomicReference<>();
        List<TaskState> states = new ArrayList<>();
        assertNull(login("wrong", error, states));
        assertNotNull(error.get());
        // The rejection carries the server's error key unchanged.
        assertEquals("user.auth.password.notMatch", error.get().getKey());
        assertEquals(List.of(TaskState.PENDING, TaskState.REJECTED, TaskState.PROCESSED), states);
        // A failed login stores no token.
        assertNull(TokenStore.getInstance(context).getToken());
    }

    @Test
    public void aReplyThatIsNotJsonRejects() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] html = "<html>Down for maintenance</html>".getBytes(StandardCharsets.UTF_8);
            // The status is 200, so the rejection comes from the body failing to parse and not
            // from an HTTP error code.
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        // The client reads its base URL from this system property, so every request below goes to
        // the local page.
        System.setProperty("telleza.api.url", "http://127.0.0.1:" + page.getAddress().getPort());
        try {
            AtomicReference<APIException> error = new AtomicReference<>();
            List<TaskState> states = new ArrayList<>();
            assertNull(login("secret1", error, states));
            // A body that doesn't parse becomes the generic key unknown.error.
            assertEquals("unknown.error", error.get().getKey());
            assertEquals(List.of(TaskState.PENDING, TaskState.REJECTED, TaskState.PROCESSED), states);
        } finally {
            // A delay of 0 stops the server right away, whether or not the assertions passed.
            page.stop(0);
        }
    }
}
