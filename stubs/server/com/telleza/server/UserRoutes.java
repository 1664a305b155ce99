// Stand-in for the app's API server: the /users endpoints (accounts, tokens, positions, phone
// verification, texts, premium, followers, app status and logs).
package com.telleza.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Users service.
 */
final class UserRoutes {
  static final Pattern E164 = Pattern.compile("\\+[1-9]\\d{6,14}");
  private static final List<String> PRODUCTS =
      Arrays.asList("premium_monthly_001", "premium_annually_001");
  private static final Map<String, String> SMS = new LinkedHashMap<>();

  static {
    SMS.put("phone_verification_request_app", "Your Telleza verification code is %d");
    SMS.put("help_alert", "%s needs help! %s sent a help alert with Telleza.");
  }

  private final State st;
  private final SecureRandom random = new SecureRandom();

  UserRoutes(State st) {
    this.st = st;
  }

  void register(ApiServer s) {
    s.route("POST", "users/auth", this::login);
    s.route("POST", "users/auth/logout", this::logout);
    s.route("GET", "users/authenticated", Call::me);
    s.route("GET", "users/emails/{}", c -> st.userByEmail(c.param(0)));
    s.route("GET", "users/phones/valid", this::validatePhones);
    s.route("GET", "users/phones/{}", c -> st.userByPhone(c.param(0)));
    s.route("GET", "users/phones/{}/valid", c -> E164.matcher(c.param(0)).matches());
    s.route("POST", "users/phones/{}/verification", this::requestVerification);
    s.route("POST", "users/phones/{}/verify", this::verifyPhone);
    s.route("POST", "users", this::signUp);
    s.route("PUT", "users", this::update);
    s.route("PUT", "users/positions", this::position);
    s.route("POST", "users/avatars", this::avatar);
    s.route("PUT", "users/device/status", c -> {
      deviceStatus(c.me(), c.json());
      return null;
    });
    s.route("POST", "users/emails/send", this::contact);
    s.route("POST", "users/password", this::changePassword);
    s.route("POST", "users/password/reset/request", this::resetPassword);
    s.route("POST", "users/notifications/subscribe", this::subscribeNotifications);
    s.route("POST", "users/premium/subscribe", this::subscribePremium);
    s.route("POST", "users/premium/cancel", c -> {
      c.me().premium = false;
      return null;
    });
    s.route("GET", "users/sms/{}", this::smsTemplate);
    s.route("GET", "users/android/version", c -> st.latestVersion);
    s.route("POST", "users/app/status", this::appStatus);
    s.route("POST", "users/app/logs", this::appLogs);
    s.route("POST", "users/followers/{}", this::acceptFollower);
    s.route("DELETE", "users/followers/{}", this::removeFollower);
    s.route("GET", "users/{}", c -> {
      c.me();
      return st.user(c.id(0));
    });
    s.route("POST", "users/{}/follow/request", this::requestFollow);
    s.route("DELETE", "users/{}/follow", this::unfollow);
  }

  static String text(JsonObject json, String key) {
    JsonElement value = json.get(key);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  static String blankToNull(String text) {
    return text == null || text.trim().isEmpty() ? null : text.trim();
  }

  static boolean flag(JsonObject json, String key) {
    JsonElement value = json.get(key);
    return value != null && !value.isJsonNull() && value.getAsBoolean();
  }

  private static void rename(Entities.User user) {
    user.name = ((user.firstName == null ? "" : user.firstName) + " "
        + (user.lastName == null ? "" : user.lastName)).trim();
  }

  private Object login(Call c) throws ApiError {
    JsonObject body = c.json();
    Entities.User user = st.userByLogin(blankToNull(text(body, "login")));
    if (user == null) {
      throw new ApiError(404, "user.auth.login.notFound", "No account for this login");
    }
    if (!Objects.equals(user.password, text(body, "password"))) {
      throw new ApiError(400, "user.auth.password.notMatch", "Wrong password");
    }
    String token = UUID.randomUUID().toString();
    st.tokens.put(token, user.id);
    user.logged = true;
    user.online = true;
    if (body.has("device_status") && body.get("device_status").isJsonObject()) {
      deviceStatus(user, body.getAsJsonObject("device_status"));
    }
    JsonObject result = new JsonObject();
    result.addProperty("token", token);
    result.add("user", st.gson.toJsonTree(user));
    return result;
  }

  private Object logout(Call c) throws ApiError {
    Entities.User me = c.me();
    st.tokens.remove(c.token());
    me.logged = st.tokens.containsValue(me.id);
    me.online = me.logged;
    return null;
  }

  private void deviceStatus(Entities.User user, JsonObject status) {
    if (status.has("language")) {
      user.language = text(status, "language");
    }
    if (status.has("location_enabled")) {
      user.locationEnabled = flag(status, "location_enabled");
    }
    if (status.has("battery_level") && !status.get("battery_level").isJsonNull()) {
      user.batteryLevel = status.get("battery_level").getAsInt();
    }
  }

  private Object validatePhones(Call c) {
    Map<String, Boolean> validity = new LinkedHashMap<>();
    for (String phone : c.queryAll("phones")) {
      validity.put(phone, E164.matcher(phone).matches());
    }
    return validity;
  }

  private Object requestVerification(Call c) {
    String phone = c.param(0);
    if (!E164.matcher(phone).matches()) {
      return "invalid_number";
    }
    int code = 100000 + random.nextInt(900000);
    st.verificationCodes.put(phone, String.valueOf(code));
    st.send(phone, String.format(SMS.get("phone_verification_request_app"), code));
    return "sent";
  }

  private Object verifyPhone(Call c) throws ApiError {
    String phone = c.param(0);
    String code = text(c.json(), "code");
    if (code == null || !code.equals(st.verificationCodes.get(phone))) {
      throw new ApiError(400, "user.phone.verify.wrongCode", "Wrong verification code");
    }
    st.verificationCodes.remove(phone);
    return null;
  }

  private Object signUp(Call c) throws ApiError {
    JsonObject body = c.json();
    Entities.User user = new Entities.User();
    user.firstName = blankToNull(text(body, "first_name"));
    user.lastName = blankToNull(text(body, "last_name"));
    user.email = blankToNull(text(body, "email"));
    user.phone = blankToNull(text(body, "phone"));
    user.password = text(body, "password");
    user.language = text(body, "language");
    if (user.email == null && user.phone == null) {
      throw new ApiError(400, "user.phoneOrEmail.required", "A phone or an e-mail is required");
    }
    if (user.firstName == null || blankToNull(user.password) == null) {
      throw new ApiError(400, "user.invalid", "Name and password are required");
    }
    if (st.userByEmail(user.email) != null || st.userByPhone(user.phone) != null) {
      throw new ApiError(409, "user.alreadyExists", "An account with this phone or e-mail exists");
    }
    user.id = st.nextId();
    rename(user);
    st.users.put(user.id, user);
    return user;
  }

  private Object update(Call c) throws ApiError {
    Entities.User me = c.me();
    JsonObject body = c.json();
    String email = body.has("email") ? blankToNull(text(body, "email")) : me.email;
    String phone = body.has("phone") ? blankToNull(text(body, "phone")) : me.phone;
    if (email == null && phone == null) {
      throw new ApiError(400, "user.phoneOrEmail.required", "A phone or an e-mail is required");
    }
    Entities.User emailOwner = st.userByEmail(email);
    Entities.User phoneOwner = st.userByPhone(phone);
    boolean emailTaken = emailOwner != null && emailOwner != me;
    boolean phoneTaken = phoneOwner != null && phoneOwner != me;
    if (emailTaken && phoneTaken) {
      throw new ApiError(409, "user.phoneOrEmail.alreadyExists", "Phone and e-mail are taken");
    } else if (emailTaken) {
      throw new ApiError(409, "user.email.alreadyExists", "E-mail is taken");
    } else if (phoneTaken) {
      throw new ApiError(409, "user.phone.alreadyExists", "Phone is taken");
    }
    me.email = email;
    me.phone = phone;
    String firstName = blankToNull(text(body, "first_name"));
    String lastName = blankToNull(text(body, "last_name"));
    me.firstName = firstName != null ? firstName : me.firstName;
    me.lastName = lastName != null ? lastName : me.lastName;
    if (body.has("language")) {
      me.language = text(body, "language");
    }
    rename(me);
    return me;
  }

  private Object position(Call c) throws ApiError {
    Entities.User me = c.me();
    JsonObject body = c.json();
    Entities.Position position = st.gson.fromJson(body.get("position"), Entities.Position.class);
    if (position == null || position.latitude == null || position.longitude == null) {
      throw new ApiError(400, "position.required", "A position is required");
    }
    Entities.Positions positions = st.storePosition(State.userKey(me.id), me.id, position);
    Set<Long> to = st.coMembers(me.id);
    if (flag(body, "followers_update")) {
      to.addAll(st.set(st.followers, me.id));
    }
    String json = st.gson.toJson(positions);
    for (Long id : to) {
      st.push(id, "position", json);
    }
    if (flag(body, "requested")) {
      Map<Long, Long> requests = st.locationRequests.remove(me.id);
      if (requests != null) {
        for (Map.Entry<Long, Long> request : requests.entrySet()) {
          st.push(request.getKey(), "location_confirmed",
              located(me.id, request.getValue(), st.gson.toJsonTree(position)));
        }
      }
    }
    return null;
  }

  static JsonObject located(long userId, long circleId, JsonElement position) {
    JsonObject message = new JsonObject();
    message.addProperty("user", userId);
    message.addProperty("circle", circleId);
    message.add("position", position);
    return message;
  }

  private Object avatar(Call c) throws ApiError {
    Entities.User me = c.me();
    if (c.file() == null) {
      throw new ApiError(400, "avatar.required", "An image is required");
    }
    me.avatar = st.storeImage(c.file());
    return me;
  }

  private Object contact(Call c) {
    JsonObject body = c.json();
    Entities.User sender = c.tokenUser();
    String from = text(body, "email");
    if (from == null && sender != null) {
      from = sender.email != null ? sender.email : sender.phone;
    }
    st.send("support", "From: " + from + "\nSubject: " + text(body, "subject") + "\n\n"
        + text(body, "message"));
    return null;
  }

  private Object changePassword(Call c) throws ApiError {
    Entities.User me = c.me();
    JsonObject body = c.json();
    if (!Objects.equals(me.password, text(body, "current_password"))) {
      throw new ApiError(400, "user.auth.password.notMatch", "Wrong password");
    }
    String password = text(body, "new_password");
    if (blankToNull(password) == null) {
      throw new ApiError(400, "user.password.required", "A new password is required");
    }
    me.password = password;
    return null;
  }

  /** Sets a new random password and sends it by text or e-mail. */
  private Object resetPassword(Call c) throws ApiError {
    JsonObject body = c.json();
    Entities.User user = st.user(State.parseId(text(body, "user")));
    String address = "phone".equals(text(body, "type")) ? user.phone : user.email;
    if (address == null) {
      throw new ApiError(400, "user.reset.noAddress", "No address to send the password to");
    }
    String password = UUID.randomUUID().toString().substring(0, 8);
    user.password = password;
    st.send(address, "Your new Telleza password is " + password);
    return null;
  }

  /** Keeps the push token and asks the device for its app status. */
  private Object subscribeNotifications(Call c) throws ApiError {
    Entities.User me = c.me();
    me.pushToken = text(c.json(), "token");
    st.push(me.id, "app_status", "{}");
    return null;
  }

  private Object subscribePremium(Call c) throws ApiError {
    Entities.User me = c.me();
    JsonObject body = c.json();
    String product = text(body, "product");
    String token = text(body, "purchase_token");
    if (!PRODUCTS.contains(product) || token == null || !product.equals(st.purchases.get(token))) {
      throw new ApiError(400, "premium.purchase.invalid", "Unknown purchase");
    }
    Long owner = st.purchaseOwners.get(token);
    if (owner != null && !owner.equals(me.id)) {
      throw new ApiError(400, "premium.purchase.alreadyUsed", "Purchase belongs to another user");
    }
    st.purchaseOwners.put(token, me.id);
    me.premium = true;
    return null;
  }

  private Object smsTemplate(Call c) throws ApiError {
    String template = SMS.get(c.param(0));
    if (template == null) {
      throw new ApiError(404, "sms.doesNotExists", "No text " + c.param(0));
    }
    return template;
  }

  /** Keeps the status; a device whose services are not running is asked for its logs. */
  private Object appStatus(Call c) throws ApiError {
    Entities.User me = c.me();
    JsonObject status = c.json();
    st.appStatus.put(me.id, status);
    if (!flag(status, "service_running") || !flag(status, "location_service_running")) {
      st.push(me.id, "app_logs", "{}");
    }
    return null;
  }

  private Object appLogs(Call c) throws ApiError {
    Entities.User me = c.me();
    if (c.file() == null) {
      throw new ApiError(400, "logs.required", "A log file is required");
    }
    st.logs.computeIfAbsent(me.id, k -> new ArrayList<>()).add(c.file());
    return null;
  }

  private static JsonObject userMessage(long userId) {
    JsonObject message = new JsonObject();
    message.addProperty("user", userId);
    return message;
  }

  private Object requestFollow(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.User target = st.user(c.id(0));
    if (target == me) {
      throw new ApiError(400, "user.follow.self", "Cannot follow yourself");
    }
    st.set(st.followRequests, target.id).add(me.id);
    st.push(target.id, "follow_requested", userMessage(me.id));
    return null;
  }

  private Object unfollow(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.User target = st.user(c.id(0));
    st.set(st.followRequests, target.id).remove(me.id);
    st.set(st.followers, target.id).remove(me.id);
    st.push(target.id, "follow_cancelled", userMessage(me.id));
    return null;
  }

  private Object acceptFollower(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.User follower = st.user(c.id(0));
    if (!st.set(st.followRequests, me.id).remove(follower.id)
        && !st.set(st.followers, me.id).contains(follower.id)) {
      throw new ApiError(404, "user.follow.notRequested", "No follow request from " + follower.id);
    }
    st.set(st.followers, me.id).add(follower.id);
    return null;
  }

  private Object removeFollower(Call c) throws ApiError {
    Entities.User me = c.me();
    long id = c.id(0);
    st.set(st.followRequests, me.id).remove(id);
    st.set(st.followers, me.id).remove(id);
    return null;
  }
}
