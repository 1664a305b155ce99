// Stand-in for the app's API server: a small in-memory replacement (JDK HttpServer + Gson) serving
// the /users, /circles, /vehicles and /views endpoints on 127.0.0.1 for the tests and the run command.
package com.telleza.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts on a free port, keeps every record in memory and records the pushes it sends per
 * recipient. Tests create all app data through the endpoints; the few inputs here stand for facts
 * from outside (store purchases, vehicle accounts and their movements).
 */
public final class ApiServer {

  /** One endpoint; returns the reply object (null = empty body). */
  interface Handler {
    Object handle(Call call) throws ApiError;
  }

  /** Raw reply bytes, for the images the server serves. */
  static final class Raw {
    final byte[] bytes;
    final String type;

    Raw(byte[] bytes, String type) {
      this.bytes = bytes;
      this.type = type;
    }
  }

  private static final class Route {
    final String method;
    final String[] parts;
    final Handler handler;

    Route(String method, String pattern, Handler handler) {
      this.method = method;
      this.parts = pattern.split("/");
      this.handler = handler;
    }

    List<String> match(String method, List<String> segments) {
      if (!this.method.equals(method) || parts.length != segments.size()) {
        return null;
      }
      List<String> params = new ArrayList<>();
      for (int i = 0; i < parts.length; i++) {
        if (parts[i].equals("{}")) {
          params.add(segments.get(i));
        } else if (!parts[i].equals(segments.get(i))) {
          return null;
        }
      }
      return params;
    }
  }

  private final HttpServer http;
  private final State state;
  private final List<Route> routes = new ArrayList<>();

  private ApiServer(HttpServer http) {
    this.http = http;
    this.state = new State("http://127.0.0.1:" + http.getAddress().getPort());
    new UserRoutes(state).register(this);
    new CircleRoutes(state).register(this);
    new ViewRoutes(state).register(this);
    route("GET", "images/{}", call -> {
      byte[] image = state.images.get(call.param(0));
      if (image == null) {
        throw new ApiError(404, "image.doesNotExists", "No such image");
      }
      return new Raw(image, "image/jpeg");
    });
  }

  public static ApiServer start() throws IOException {
    // Without TCP_NODELAY every small reply waits for the client's delayed ACK (~40 ms).
    System.setProperty("sun.net.httpserver.nodelay", "true");
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    ApiServer server = new ApiServer(http);
    http.createContext("/", server::serve);
    http.start();
    return server;
  }

  public String baseUrl() {
    return state.baseUrl;
  }

  public void stop() {
    http.stop(0);
  }

  void route(String method, String pattern, Handler handler) {
    routes.add(new Route(method, pattern, handler));
  }

  // ---------------------------------------------------------------- test API

  /** The pushes sent to the user since the last call, each {"event": name, "message": json}. */
  public List<Map<String, String>> takePushes(long userId) {
    synchronized (state) {
      List<Map<String, String>> pushes = state.pushes.remove(userId);
      return pushes == null ? new ArrayList<>() : pushes;
    }
  }

  /** The texts (SMS or e-mail) the server itself sent to a phone number or e-mail address. */
  public List<String> sentTexts(String address) {
    synchronized (state) {
      return new ArrayList<>(state.outbox.getOrDefault(address, Collections.emptyList()));
    }
  }

  /** Outside fact: the store sold this product under this purchase token. */
  public void registerPurchase(String product, String purchaseToken) {
    synchronized (state) {
      state.purchases.put(purchaseToken, product);
    }
  }

  /** Outside fact: the vehicle account signed in with this token holds these vehicles. */
  public List<Entities.Vehicle> registerVehicleAccount(String token, String... vehicleNames) {
    synchronized (state) {
      List<Entities.Vehicle> vehicles = new ArrayList<>();
      for (String name : vehicleNames) {
        Entities.Vehicle vehicle = new Entities.Vehicle();
        vehicle.id = state.nextId();
        vehicle.name = name;
        vehicle.connectionId = token + ":" + vehicle.id;
        state.vehicles.put(vehicle.id, vehicle);
        vehicles.add(vehicle);
      }
      state.vehicleAccounts.computeIfAbsent(token, key -> new ArrayList<>()).addAll(vehicles);
      return vehicles;
    }
  }

  /** Outside fact: the vehicle reported a new position. */
  public void moveVehicle(long vehicleId, double latitude, double longitude) {
    synchronized (state) {
      state.moveVehicle(state.vehicles.get(vehicleId), latitude, longitude);
    }
  }

  public Entities.User user(long id) {
    synchronized (state) {
      return state.users.get(id);
    }
  }

  /** The user with this e-mail address or phone number, or null. */
  public Entities.User findUser(String login) {
    synchronized (state) {
      return state.userByLogin(login);
    }
  }

  public Entities.Circle circle(long id) {
    synchronized (state) {
      return state.circles.get(id);
    }
  }

  public Entities.Circle circleByName(String name) {
    synchronized (state) {
      for (Entities.Circle circle : state.circles.values()) {
        if (circle.name.equals(name)) {
          return circle;
        }
      }
      return null;
    }
  }

  public List<Entities.Member> members(long circleId) {
    synchronized (state) {
      return state.membersOf(circleId);
    }
  }

  public List<Entities.Place> places(long circleId) {
    synchronized (state) {
      return state.placesOf(circleId);
    }
  }

  /** Member ids whose last position lies inside the place. */
  public List<Long> membersWithin(long placeId) {
    synchronized (state) {
      return state.membersWithin(state.places.get(placeId));
    }
  }

  /** Newest first. */
  public List<Entities.Activity> activities(long circleId) {
    synchronized (state) {
      return state.newest(state.activities, a -> a.circleId == circleId, null, Integer.MAX_VALUE);
    }
  }

  /** Oldest first. */
  public List<Entities.ChatMessage> chatMessages(long circleId) {
    synchronized (state) {
      List<Entities.ChatMessage> messages = new ArrayList<>();
      for (Entities.ChatMessage message : state.chat) {
        if (message.circleId == circleId) {
          messages.add(message);
        }
      }
      return messages;
    }
  }

  /** Every invitation to the circle, whatever its state. */
  public List<Entities.Invitation> invitations(long circleId) {
    synchronized (state) {
      List<Entities.Invitation> invitations = new ArrayList<>();
      for (Entities.Invitation invitation : state.invitations.values()) {
        if (invitation.circleId == circleId) {
          invitations.add(invitation);
        }
      }
      return invitations;
    }
  }

  public Entities.Positions lastPosition(long userId) {
    synchronized (state) {
      return state.positions.get(State.userKey(userId));
    }
  }

  /** Ids of the users the user accepted as followers. */
  public List<Long> followers(long userId) {
    synchronized (state) {
      return new ArrayList<>(state.set(state.followers, userId));
    }
  }

  /** The last app status the user's device posted, or null. */
  public JsonObject appStatus(long userId) {
    synchronized (state) {
      return state.appStatus.get(userId);
    }
  }

  /** The log files the user's device uploaded. */
  public List<byte[]> logs(long userId) {
    synchronized (state) {
      return new ArrayList<>(state.logs.getOrDefault(userId, Collections.emptyList()));
    }
  }

  // ---------------------------------------------------------------- HTTP

  private void serve(HttpExchange exchange) throws IOException {
    int status = 200;
    byte[] bytes = null;
    String type = "application/json; charset=UTF-8";
    try {
      byte[] body = readAll(exchange.getRequestBody());
      Object result;
      synchronized (state) {
        result = dispatch(exchange, body);
      }
      if (result instanceof Raw) {
        bytes = ((Raw) result).bytes;
        type = ((Raw) result).type;
      } else if (result != null) {
        bytes = state.gson.toJson(result).getBytes(StandardCharsets.UTF_8);
      }
    } catch (ApiError error) {
      status = error.status;
      if (status == 401) {
        exchange.getResponseHeaders().add("X-Telleza", "authentication");
      }
      JsonObject json = new JsonObject();
      json.addProperty("key", error.key);
      json.addProperty("error", error.getMessage());
      bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    } catch (RuntimeException error) {
      status = 400;
      JsonObject json = new JsonObject();
      json.addProperty("key", "request.invalid");
      json.addProperty("error", String.valueOf(error));
      bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    }
    if (bytes != null) {
      exchange.getResponseHeaders().add("Content-Type", type);
    }
    exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
    if (bytes != null) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
    exchange.close();
  }

  private Object dispatch(HttpExchange exchange, byte[] body) throws ApiError {
    Headers headers = exchange.getRequestHeaders();
    String version = headers.getFirst("X-Version");
    if (version != null && version.matches("\\d+")) {
      state.latestVersion = Math.max(state.latestVersion, Integer.parseInt(version));
    }
    // Path segments arrive raw: '@' and '+' are literal.
    List<String> segments = new ArrayList<>();
    for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
      if (!segment.isEmpty()) {
        segments.add(segment);
      }
    }
    String method = exchange.getRequestMethod();
    for (Route route : routes) {
      List<String> params = route.match(method, segments);
      if (params != null) {
        Call call = new Call(state, params, query(exchange.getRequestURI().getRawQuery()),
            headers, body);
        return route.handler.handle(call);
      }
    }
    throw new ApiError(404, "request.notFound", "No endpoint " + method + " " + segments);
  }

  private static Map<String, List<String>> query(String raw) {
    Map<String, List<String>> query = new LinkedHashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        String key = decode(eq < 0 ? pair : pair.substring(0, eq));
        String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
        query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
      }
    }
    return query;
  }

  private static String decode(String text) {
    try {
      return URLDecoder.decode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    try (InputStream stream = in) {
      return stream.readAllBytes();
    }
  }
}
