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
    /**
     * Field names differ from their types: uploadService holds a UserService, postService a
     * VehicleService, updateService a ViewService. The getters follow the field names.
     */
    private UserService uploadService;
    private VehicleService postService;
    private ViewService updateService;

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
        uploadService = new UserService(context);
        circleService = new CircleService(context);
        postService = new VehicleService(context);
        updateService = new ViewService(context);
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
     * Get upload service.
     *
     * @return upload service.
     */
    public UserService getUploadService() {
        return uploadService;
    }

    /**
     * Get post service.
     *
     * @return post service.
     */
    public VehicleService getPostService() {
        return postService;
    }

    /**
     * Get update service.
     *
     * @return update service.
     */
    public ViewService getUpdateService() {
        return updateService;
    }
}
