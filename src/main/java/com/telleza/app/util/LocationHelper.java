/*
 * Derives the device's current position from the location providers and the positions stored for
 * the current user, and publishes new positions. getCurrentPosition merges the most accurate last
 * known fix with the stored positions by timestamp. computeSpeed reports or estimates speed
 * between two fixes. updatePosition wraps a position for the current user and hands it to
 * savePositions, which first ensures the user is cached through EntityLoader, then stores the
 * positions and notifies the application.
 */
package com.telleza.app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.telleza.api.exception.APIException;
import com.telleza.api.model.Position;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.app.TellezaApplication;

import java.util.Date;
import java.util.List;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Helper methods to track users positions
 * 
 */
public class LocationHelper {
    private static final String TAG = LocationHelper.class.getSimpleName( );

    private LocationHelper( ) {
    }

    public static boolean isLocationEnabled( Context context ) {
        LocationManager locationManager = ( LocationManager ) context.getSystemService( Context.LOCATION_SERVICE );
        // Returns true when either the GPS or the network provider is enabled; no other provider
        // is checked.
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
    }

    /**
     * Selects the most accurate last known location of all providers, if the location permissions are granted
     */
    private static Location getBestLastKnownLocation( Context context ) {
        Location bestResult = null;
        LocationManager locationManager = ( LocationManager ) context.getSystemService( Context.LOCATION_SERVICE );
        // Passing false requests all providers, enabled or not, so a last fix from a provider that
        // has since been turned off can still be picked.
        List<String> matchingProviders = locationManager.getProviders( false );
        // Both fine and coarse permissions must be granted. If either is missing, no provider is
        // queried and null is returned.
        if ( PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION )
                && PackageManager.PERMISSION_GRANTED == ContextCompat
                        .checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) ) {
            for ( String provider : matchingProviders ) {
                Location location = locationManager.getLastKnownLocation( provider );
                if ( location != null ) {
                    // getAccuracy is a radius in metres, so a smaller value is better; on a tie,
                    // the first provider found is kept.
                    if ( bestResult == null || location.getAccuracy( ) < bestResult.getAccuracy( ) ) {
                        bestResult = location;
                    }
                }
            }
        }
        return bestResult;
    }

    /**
     * Merges the last known location with the position known for the current user. The stored position
     * is used when it is more recent than the last known location or when there is no last known location.
     * 
     * @return the most recent position applicable
     */
    public static Position getCurrentPosition( Context context ) {
        TellezaApplication application = AppUtils.getApp( context );
        Positions currentUserPositions = application.getUserPositions( application.getCurrentUser( ) );
        Location lastKnownLocation = getBestLastKnownLocation( context );
        Position currentPosition = null;

        if ( currentUserPositions != null && lastKnownLocation != null ) {

            // Millisecond timestamps decide: the device fix wins only when strictly newer, so on
            // equal times the stored position is used. Only latitude and longitude are taken from
            // the fix.
            if ( lastKnownLocation.getTime( ) > currentUserPositions.getDate( ).getTime( ) ) {
                currentPosition = new Position( lastKnownLocation.getLatitude( ), lastKnownLocation.getLongitude( ) );
            } else {
                currentPosition = currentUserPositions.getCurrent( );
            }

        } else if ( lastKnownLocation != null ) {
            currentPosition = new Position( lastKnownLocation.getLatitude( ), lastKnownLocation.getLongitude( ) );
        } else if ( currentUserPositions != null ) {
            currentPosition = currentUserPositions.getCurrent( );
        }

        return currentPosition;
    }

    /**
     * Returns the speed of the location, or estimates it from the distance to the previous location
     * 
     * @return float representation of the current speed
     */
    public static float computeSpeed( Location location, Location lastKnownLocation ) {
        float speed = 0;

        if ( location.hasSpeed( ) ) {
            speed = location.getSpeed( );
        } else if ( lastKnownLocation != null && lastKnownLocation.hasSpeed( ) ) {
            // Metres are divided by elapsed seconds: 100 m between fixes 20000 ms apart gives 100
            // / 20 = 5 m/s. Equal timestamps divide by zero and give infinity, or NaN when the
            // distance is also zero. In the remaining cases the speed stays 0.
            speed = location.distanceTo( lastKnownLocation )
                    / ( ( location.getTime( ) - lastKnownLocation.getTime( ) ) / 1000f
                    );
        }

        return speed;
    }

    public static void updatePosition( final TellezaApplication application, Position position ) {
        Positions positions = new Positions( );
        positions.setId( application.getCurrentUserId( ) );
        positions.setCurrent( position );
        // The positions are stamped with the current time, which getCurrentPosition later compares
        // against last known fixes.
        positions.setDate( new Date( ) );

        savePositions( application, positions );
    }

    public static void savePositions( final TellezaApplication application, final Positions positions ) {
        // The user is loaded into the cache first so that getUser below finds it. On failure, the
        // positions are neither stored nor notified, only logged.
        EntityLoader.loadPositionsUser( application, positions ).done( new DoneCallback<Void>( ) {
            @Override
            public void onDone( Void result ) {
                User user = application.getUser( positions.getId( ) );
                application.setUserPositions( user, positions );
                application.notifyPosition( positions );
            }
        } ).fail( new FailCallback<APIException>( ) {
            @Override
            public void onFail( APIException apiException ) {
                Log.e( TAG, "Error loading user position information", apiException );
            }
        } );
    }
}
