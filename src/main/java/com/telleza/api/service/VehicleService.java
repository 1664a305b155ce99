/*
 * Wraps vehicle HTTP calls: each method builds one request from getClient(), adds path pieces and
 * returns a RequestPromise for the decoded body. The fetch and sync methods share a first path
 * segment. Fetch puts the token in the path and the circle id in a query parameter, while sync
 * sends the circle id and vehicle list in the body. List results go through
 * TypeTokens.vehicleList(), since a generic list type has no class literal.
 */
package com.telleza.api.service;

import android.content.Context;

import com.telleza.api.model.Circle;
import com.telleza.api.model.Vehicle;
import com.telleza.api.task.ApiPromise;
import com.telleza.api.task.RequestPromise;
import com.telleza.api.client.request.BodyRequest;
import com.telleza.api.client.request.DeleteRequest;
import com.telleza.api.client.request.GetRequest;
import com.telleza.api.serialization.TypeTokens;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleService extends BaseService {

  VehicleService(Context context) {
    super(context, "/vehicles");
  }

  public RequestPromise<List<Vehicle>> fetchVinliVehicles(Circle circle, String token) {
    // circle must be non-null because its id is read for the query parameter; the token is placed
    // in the path as given.
    GetRequest<List<Vehicle>> request = getClient().get(TypeTokens.vehicleList());
    request.appendPath("vinli")
        .appendPath(token);
    request.addParam("circle", circle.getId());
    return new RequestPromise<>(request);
  }

  /**
   * Sends the circle id and the full vehicle list in one POST.
   */
  public RequestPromise<List<Vehicle>> syncVinliVehicles(Circle circle,
                                                         List<Vehicle> vehicles) {
    final Map<String, Object> input = new HashMap<>();
    input.put("circle", circle.getId());
    input.put("vehicles", vehicles);
    // The response is decoded with the same vehicle-list token as fetchVinliVehicles.
    BodyRequest<List<Vehicle>> request = getClient()
        .post(input, TypeTokens.vehicleList());
    request.appendPath("vinli");

    return new RequestPromise<>(request);
  }

  public RequestPromise<Vehicle> getVehicle(Long id) {
    GetRequest<Vehicle> request = getClient().get(Vehicle.class);
    request.appendSegment(id);
    return new RequestPromise<>(request);
  }

  public ApiPromise<Void> followVehicle(Vehicle vehicle) {
    BodyRequest<Void> request = getClient().post();
    // followVehicle POSTs and unfollowVehicle DELETEs the same path {id}/follow, so the verb alone
    // decides the action.
    request.appendSegment(vehicle.getId()).appendPath("follow");
    return new RequestPromise<>(request);
  }

  public ApiPromise<Void> unfollowVehicle(Vehicle vehicle) {
    DeleteRequest<Void> request = getClient().delete();
    request.appendSegment(vehicle.getId()).appendPath("follow");
    return new RequestPromise<>(request);
  }

}
