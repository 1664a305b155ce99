/*
 * Wraps user-account HTTP calls. Each public method builds one request from getClient(), extends
 * its path with appendPath or appendSegment, and returns a promise for the decoded response. Most
 * methods hand back the RequestPromise directly. login and logout instead chain onto it and
 * resolve a separate ApiPromise, so they can update the token in TokenStore before the caller
 * hears back. That token is the state shared between calls, reached through the stored context,
 * and uploadLogs is the one method that can return a promise already rejected before any request
 * runs.
 */
package com.telleza.api.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.telleza.api.exception.APIException;
import com.telleza.api.model.AppStatus;
import com.telleza.api.model.AuthenticationResult;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.Position;
import com.telleza.api.model.User;
import com.telleza.api.task.ApiPromise;
import com.telleza.api.task.RequestPromise;
import com.telleza.api.client.TokenStore;
import com.telleza.api.client.request.BodyRequest;
import com.telleza.api.client.request.DeleteRequest;
import com.telleza.api.client.request.GetRequest;
import com.telleza.api.client.request.TaggedBodyRequest;
import com.telleza.api.client.request.UploadRequest;
import com.telleza.api.serialization.TypeTokens;


import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class UserService extends BaseService {

  /**
   * Used only by login and logout to reach TokenStore.getInstance; the same context is also handed
   * to BaseService in the constructor.
   */
  private Context context;

  /**
   * Package-private, so only code in com.telleza.api.service can create it; "/users" is passed to
   * BaseService together with the context.
   */
  UserService(Context context) {
    super(context, "/users");
    this.context = context;
  }

  public ApiPromise<User> login(final String login, final String password,
      final DeviceStatus status) {
    // The map keys become the body fields of the auth request; the DeviceStatus object is put in
    // whole under device_status.
    final Map<String, Object> auth = new HashMap<>();
    auth.put("login", login);
    auth.put("password", password);
    auth.put("device_status", status);

    BodyRequest<AuthenticationResult> request = getClient().post(auth, AuthenticationResult.class);
    request.appendPath("auth");

    final ApiPromise<User> promise = new ApiPromise<>();

    new RequestPromise<AuthenticationResult>(request)
        .done(new DoneCallback<AuthenticationResult>() {
          @Override
          public void onDone(AuthenticationResult authResult) {
            // The token is written before the outer promise resolves, so code reacting to the
            // resolved user already finds the new token in TokenStore. Only the user part of
            // AuthenticationResult reaches the caller.
            TokenStore.getInstance(context).setToken(authResult.getToken());
            promise.resolve(authResult.getUser());
          }
        })
        .fail(new FailCallback<APIException>() {
          @Override
          public void onFail(APIException error) {
            // Nothing is written to TokenStore on failure, so any earlier token stays in place.
            promise.rejectWithError(error);
          }
        });

    return promise;
  }

  public ApiPromise<Void> logout() {
    // The cast selects the post(Object) overload with a null body, rather than the no-argument
    // post() used by the follow and premium methods.
    BodyRequest<Void> request = getClient().post((Object) null);
    request.appendPath("auth").appendPath("logout");

    final ApiPromise<Void> promise = new ApiPromise<>();

    new RequestPromise<Void>(request)
        .done(new DoneCallback<Void>() {
          @Override
          public void onDone(Void nothing) {
            // The token is cleared only after the request succeeds; on failure the local token
            // survives and the caller receives the error.
            TokenStore.getInstance(context).setToken(null);
            promise.resolve(null);
          }
        })
        .fail(new FailCallback<APIException>() {
              @Override
              public void onFail(APIException error) {
                promise.rejectWithError(error);
              }
            }
        );

    return promise;
  }

  public RequestPromise<User> getCurrentUser() {
    GetRequest<User> request = getClient().get(User.class);
    // The fixed word "authenticated" replaces an id, unlike getUser, which appends the numeric id
    // as a segment.
    request.appendPath("authenticated");
    return new RequestPromise<>(request);
  }

  public RequestPromise<User> getUser(Long userId) {
    GetRequest<User> request = getClient().get(User.class);
    // Ids go through appendSegment with the Long itself, while fixed words and strings use
    // appendPath.
    request.appendSegment(userId);
    return new RequestPromise<>(request);
  }

  public RequestPromise<User> findByEmail(String email) {
    GetRequest<User> request = getClient().get(User.class);

    // The email itself becomes a path piece rather than a query parameter; findByPhone follows the
    // same pattern with "phones".
    request.appendPath("emails")
        .appendPath(email);

    return new RequestPromise<>(request);
  }

  public RequestPromise<User> findByPhone(String phone) {
    GetRequest<User> request = getClient().get(User.class);

    request.appendPath("phones")
        .appendPath(phone);

    return new RequestPromise<>(request);
  }

  public RequestPromise<User> register(String firstName, String lastName, String phone,
                                       String email, String password) {
    User user = new User();
    user.setFirstName(firstName);
    user.setLastName(lastName);
    user.setPhone(phone);
    user.setEmail(email);
    user.setPassword(password);
    // The language is the device's default-locale language code at call time, for example "en" on
    // an English device.
    user.setLanguage(Locale.getDefault().getLanguage());

    BodyRequest<User> request = getClient().post(user, User.class);

    return new RequestPromise<>(request);
  }

  public RequestPromise<User> updateUser(User user) {
    // PUT of the whole user to the base path with no segment added, so the path carries no user
    // id.
    TaggedBodyRequest<User> request = getClient().put(user, User.class);
    return new RequestPromise<User>(request);
  }

  public RequestPromise<Void> postPosition(final Position position, final boolean requested,
                                           final boolean followersUpdate) {
    // The position and the two flags travel together in one PUT body under "position", "requested"
    // and "followers_update".
    final Map<String, Object> positionWrapper = new HashMap<>();
    positionWrapper.put("position", position);
    positionWrapper.put("requested", requested);
    positionWrapper.put("followers_update", followersUpdate);
    TaggedBodyRequest<Void> request = getClient().put(positionWrapper);

    request.appendPath("positions");

    return new RequestPromise<>(request);
  }

  public RequestPromise<User> uploadAvatar(Bitmap bitmap) {
    // The third argument is passed as null, and the response is decoded as a User.
    UploadRequest<User> request = getClient().upload(bitmap, User.class, null);
    request.appendPath("avatars");
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> updateDeviceStatus(DeviceStatus status) {
    TaggedBodyRequest<Void> request = getClient().put(status, Void.class);
    request.appendPath("device").appendPath("status");
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> sendEmail(String from, String subject, String message) {
    final Map<String, String> email = new HashMap<>();
    email.put("email", TextUtils.isEmpty(from) ? null : from);
    email.put("subject", subject);
    email.put("message", message);
    BodyRequest<Void> request = getClient().post(email);
    request.appendPath("emails").appendPath("send");
    return new RequestPromise<>(request);
  }

  public RequestPromise<String> requestPhoneVerification(String phone) {
    final Map<String, String> data = new HashMap<>();
    // origin is always "app"; language is taken from the device locale, as in register.
    data.put("origin", "app");
    data.put("language", Locale.getDefault().getLanguage());
    BodyRequest<String> request = getClient().post(data, String.class);
    request.appendPath("phones").appendPath(phone).appendPath("verification");
    // Only this request sets a timeout, 60000; no other method here changes it.
    request.setTimeout(60000);
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> verifyPhone(String phone, String code) {
    final Map<String, String> data = new HashMap<>();
    data.put("code", code);
    BodyRequest<Void> request = getClient().post(data);
    request.appendPath("phones").appendPath(phone).appendPath("verify");
    return new RequestPromise<>(request);
  }

  /**
   * The declared return type is ApiPromise, yet a RequestPromise is returned, so RequestPromise
   * must be a subtype of ApiPromise.
   */
  public ApiPromise<Boolean> isPhoneValid(String phone) {
    GetRequest<Boolean> request = getClient().get(Boolean.class);
    request.appendPath("phones").appendPath(phone).appendPath("valid");
    return new RequestPromise<>(request);
  }

  public RequestPromise<Map<String, Boolean>> validatePhones(List<String> phones) {
    // A type token is needed because Map<String, Boolean> has no class literal under generic
    // erasure.
    GetRequest<Map<String, Boolean>> request = getClient().get(TypeTokens.phoneValidityMap());
    request.appendPath("phones").appendPath("valid");
    // The whole list goes in as one query parameter named phones; its encoding is left to
    // addParam.
    request.addParam("phones", phones);
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> changePassword(String currentPassword, String newPassword) {
    final Map<String, String> passwords = new HashMap<>();
    passwords.put("current_password", currentPassword);
    passwords.put("new_password", newPassword);
    BodyRequest<Void> request = getClient().post(passwords);
    request.appendPath("password");
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> requestPasswordReset(User user, String type) {
    final Map<String, String> data = new HashMap<>();
    // user and its id must be non-null, or a NullPointerException is thrown before any request is
    // built; the id is sent as a string.
    data.put("user", user.getId().toString());
    data.put("type", type);
    BodyRequest<Void> request = getClient().post(data);
    request.appendPath("password").appendPath("reset").appendPath("request");
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> subscribeNotifications(String token) {
    final Map<String, String> registration = new HashMap<>();
    registration.put("token", token);
    BodyRequest<Void> request = getClient().post(registration);
    request.appendPath("notifications").appendPath("subscribe");
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> subscribePremium(final String product, final String purchaseToken,
                                               final String orderId) {
    final Map<String, String> subscription = new HashMap<>();
    subscription.put("product", product);
    subscription.put("purchase_token", purchaseToken);
    subscription.put("order_id", orderId);
    BodyRequest<Void> request = getClient().post(subscription);
    request.appendPath("premium").appendPath("subscribe");
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> cancelPremium() {
    // Unlike logout, this uses the no-argument post(), with only the path carrying the intent.
    BodyRequest<Void> request = getClient().post();
    request.appendPath("premium").appendPath("cancel");
    return new RequestPromise<>(request);
  }

  public RequestPromise<String> sendSms(String phone, String lang) {
    GetRequest<String> request = getClient().get(String.class);
    request.appendPath("sms")
        .appendPath(phone);
    request.addParam("language", lang);
    return new RequestPromise<>(request);
  }

  public RequestPromise<Integer> getAndroidVersion() {
    // The response body is decoded as an Integer.
    GetRequest<Integer> request = getClient().get(Integer.class);
    request.appendPath("android")
        .appendPath("version");

    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> updateAppStatus(AppStatus status) {
    BodyRequest<Void> request = getClient().post(status);
    request.appendPath("app")
        .appendPath("status");

    return new RequestPromise<>(request);
  }

  public ApiPromise<Void> uploadLogs(File logs) {
    ApiPromise<Void> promise;

    try {
      // Only this upload call can throw IOException here; both type and extra arguments are passed
      // as null.
      UploadRequest<Void> request = getClient().upload(logs, null, null);
      request.appendPath("app")
          .appendPath("logs");

      promise = new RequestPromise<>(request);
    } catch (IOException error) {
      // The IOException is turned into an already rejected ApiPromise with key "unknown.error".
      // Callers therefore handle it on the same fail path as a server error and never see the
      // exception itself.
      APIException exception = new APIException();
      exception.setKey("unknown.error");
      promise = new ApiPromise<>();
      promise.rejectWithError(exception);
    }

    return promise;
  }

  public RequestPromise<Void> followUser(User user) {
    BodyRequest<Void> request = getClient().post();
    // POSTs to {id}/follow/request, whereas unfollowUser DELETEs {id}/follow without the "request"
    // word.
    request.appendSegment(user.getId()).appendPath("follow")
        .appendPath("request");
    return new RequestPromise<>(request);
  }

  public ApiPromise<Void> unfollowUser(User user) {
    DeleteRequest<Void> request = getClient().delete();
    request.appendSegment(user.getId()).appendPath("follow");
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> acceptFollower(User user) {
    BodyRequest<Void> request = getClient().post();
    // acceptFollower and deleteFollower share the path followers/{id}; only the verb, POST or
    // DELETE, differs.
    request.appendPath("followers").appendSegment(user.getId());
    return new RequestPromise<>(request);
  }

  public RequestPromise<Void> deleteFollower(User user) {
    DeleteRequest<Void> request = getClient().delete();
    request.appendPath("followers").appendSegment(user.getId());
    return new RequestPromise<>(request);
  }

}
