package com.telleza.api.service;

import android.content.Context;

import com.telleza.api.client.RequestQueueHolder;

/**
 * API services.
 */
public class ApiServices {

    /**
     * The one and only instance of this Singleton class.
     */
    private static ApiServices INSTANCE = null;

    /**
     * Instances of all services.
     */
    private CircleService circleService;
    private UserService userService;
    private VehicleService vehicleService;
    private ViewService viewService;

    /**
     * Create and initialize new services.
     * Note: this constructor is private and this service client must be requested by the
     * {@link #getInstance(android.content.Context)} method.
     *
     * @param context android context.
     */
    private ApiServices(Context context) {
        // Each service is created once per ApiServices instance, all from the context of the first
        // getInstance call.
        userService = new UserService(context);
        circleService = new CircleService(context);
        vehicleService = new VehicleService(context);
        viewService = new ViewService(context);
    }

    /**
     * Get an instance of ApiServices.
     * A new instance will be created if it is not initialized yet, else the already existing instance will be returned.
     *
     * @param context android context.
     * @return new instance of {@link ApiServices} or an already existing one.
     */
    public static ApiServices getInstance(Context context) {
        // Only the first call builds anything; later calls return that instance and ignore their
        // context argument.
        if (INSTANCE == null) {
            // RequestQueueHolder.init runs only on this first call, before any service is
            // constructed.
            RequestQueueHolder.init(context);
            INSTANCE = new ApiServices(context);
        }
        return INSTANCE;
    }

    /**
     * Get circles service.
     *
     * @return circles service.
     */
    public CircleService getCircleService() {
        return circleService;
    }

    /**
     * Get users service.
     *
     * @return users service.
     */
    public UserService getUserService() {
        return userService;
    }

    /**
     * Get vehicles service.
     *
     * @return vehicles service.
     */
    public VehicleService getVehicleService() {
        return vehicleService;
    }

    /**
     * Get views service.
     *
     * @return views service.
     */
    public ViewService getViewService() {
        return viewService;
    }
}
