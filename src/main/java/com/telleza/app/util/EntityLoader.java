/*
 * Fills the application's in-memory caches with the circles, places, users, vehicles and members
 * referenced by activities, invitations, chat messages and positions. It calls the API services
 * only for what the cache lacks. The lookup loaders return an ApiPromise<Void>. It resolves at
 * once when the id is null or the entity is already cached, and otherwise after the fetched entity
 * is stored in the application. The composite loaders start several lookups together and join them
 * with a DefaultDeferredManager. Their own promise resolves once every lookup succeeds, or is
 * rejected with the first failure's APIException.
 */
package com.telleza.app.util;

import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ChatMessage;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.api.service.ApiServices;
import com.telleza.api.task.ApiPromise;
import com.telleza.app.TellezaApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

/**
 * Static methods to load entities into the application's local cache when
 * they are not there yet
 */
public class EntityLoader {

    public static ApiPromise<Void> loadActivities( final TellezaApplication application, List<Activity> activities ) {
        Set<Long> idCircles = new HashSet<Long>( );
        Set<Long> idPlaces = new HashSet<Long>( );
        Set<Long> idUsers = new HashSet<Long>( );
        Set<Long> idRelated = new HashSet<Long>( );

        // One load task per distinct referenced id
        List<ApiPromise<Void>> tasks = new ArrayList<ApiPromise<Void>>( );
        // Ids are collected per kind across all activities, so many activities in one circle
        // produce a single circle load rather than one per activity. A null circle, place or user
        // id is recorded once, and its loader then resolves without a request.
        for ( Activity activity : activities ) {
            if ( !idCircles.contains( activity.getCircleId( ) ) ) {
                idCircles.add( activity.getCircleId( ) );
                ApiPromise<Void> task = loadActivityCircle( application, activity );
                tasks.add( task );
            }

            if ( !idPlaces.contains( activity.getPlaceId( ) ) ) {
                idPlaces.add( activity.getPlaceId( ) );
                ApiPromise<Void> task = loadActivityPlace( application, activity );
                tasks.add( task );
            }

            if ( !idUsers.contains( activity.getUserId( ) ) ) {
                idUsers.add( activity.getUserId( ) );
                ApiPromise<Void> task = loadActivityUser( application, activity );
                tasks.add( task );
            }

            // The related id is optional, so a null one is skipped here instead of being queued.
            if ( activity.getRelatedId( ) != null && !idRelated.contains( activity.getRelatedId( ) ) ) {
                idRelated.add( activity.getRelatedId( ) );
                ApiPromise<Void> task = loadRelatedUser( application, activity );
                tasks.add( task );
            }
        }

        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        // With no tasks there is nothing to join, so the promise resolves directly instead of
        // handing an empty array to the deferred manager.
        if ( tasks.isEmpty( ) ) {
            eventualPromise.resolve( null );
        } else {

            // done fires only after every task resolves; fail fires on the first rejection. Its
            // value is cast to APIException, matching the rejectWithError calls the lookup loaders
            // use.
            new DefaultDeferredManager( ).when(
                    tasks.toArray( new ApiPromise[ tasks.size( ) ] ) ).then( new DoneCallback<MultipleResults>( ) {

                @Override
                public void onDone( MultipleResults ignore ) {
                    eventualPromise.resolve( null );
                }
            } ).fail( new FailCallback<OneReject>( ) {
                @Override
                public void onFail( OneReject some ) {
                    eventualPromise.rejectWithError( ( APIException ) some.getReject( ) );
                }
            } );

        }

        return eventualPromise;
    }

    public static ApiPromise<Void> loadActivityData( final TellezaApplication application, Activity activity ) {
        return loadActivityDataOptional( application, activity, true );
    }

    public static ApiPromise<Void> loadActivityDataOptional( final TellezaApplication application, Activity activity,
            boolean extended ) {

        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        // The five base lookups always run, and extended adds three member lookups in slots 5 to
        // 7. The array size and the filled slots must stay in step.
        Promise[ ] tasks = new Promise[ extended ? 8 : 5 ];
        tasks[ 0 ] = loadActivityCircle( application, activity );
        tasks[ 1 ] = loadActivityUser( application, activity );
        tasks[ 2 ] = loadRelatedUser( application, activity );
        tasks[ 3 ] = loadActivityVehicle( application, activity );
        tasks[ 4 ] = loadActivityPlace( application, activity );

        if ( extended ) {
            // Slot 5 loads the member for the activity's user, slot 6 the member for the related
            // id, and slot 7 the vehicle's member. Each resolves without a request when its id is
            // null.
            tasks[ 5 ] = loadActivityMember( application, activity );
            tasks[ 6 ] = loadMember( application, activity, true );
            tasks[ 7 ] = loadVehicleMember( application, activity );
        }

        // No empty-array guard is needed here, because at least five tasks are always present.
        new DefaultDeferredManager( ).when( tasks ).then( new DoneCallback<MultipleResults>( ) {
            @Override
            public void onDone( MultipleResults ignore ) {
                eventualPromise.resolve( null );
            }
        } ).fail( new FailCallback<OneReject>( ) {
            @Override
            public void onFail( OneReject some ) {
                eventualPromise.rejectWithError( ( APIException ) some.getReject( ) );
            }
        } );

        return eventualPromise;
    }

    public static ApiPromise<Void> loadInvitationData( final TellezaApplication application, Invitation invitation ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        // The circle goes through loadInvitationCircle, so it is stored as pending rather than in
        // the main circle cache.
        Promise[ ] tasks = new Promise[ ] {
                loadInvitationCircle( application, invitation ),
                loadInvitationUser( application, invitation ) };

        new DefaultDeferredManager( ).when( tasks ).then( new DoneCallback<MultipleResults>( ) {
            @Override
            public void onDone( MultipleResults ignore ) {
                eventualPromise.resolve( null );
            }
        } ).fail( new FailCallback<OneReject>( ) {
            @Override
            public void onFail( OneReject some ) {
                eventualPromise.rejectWithError( ( APIException ) some.getReject( ) );
            }
        } );

        return eventualPromise;
    }

    public static ApiPromise<Void> loadChatMessageData( final TellezaApplication application, ChatMessage message ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        Promise[ ] tasks = new Promise[ ] {
                loadChatMessageCircle( application, message ),
                loadChatMessageUser( application, message ) };

        new DefaultDeferredManager( ).when( tasks ).then( new DoneCallback<MultipleResults>( ) {

            @Override
            public void onDone( MultipleResults ignore ) {
                eventualPromise.resolve( null );
            }
        } ).fail( new FailCallback<OneReject>( ) {
            @Override
            public void onFail( OneReject some ) {
                eventualPromise.rejectWithError( ( APIException ) some.getReject( ) );
            }
        } );

        return eventualPromise;
    }

    public static ApiPromise<Void> loadActivityPlace( final TellezaApplication application, Activity activity ) {
        return loadPlace( application, activity.getPlaceId( ), false );
    }

    public static ApiPromise<Void> loadPlace( final TellezaApplication application, final Long placeId, boolean forceReload ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        // A request is made only when there is an id and either forceReload is set or the cache
        // holds no place for it. Otherwise the returned promise is already resolved.
        if ( placeId != null && ( forceReload || application.getPlace( placeId ) == null ) ) {
            ApiServices.getInstance( application ).getCircleService( ).getPlace( placeId ).done( new DoneCallback<Place>( ) {
                @Override
                public void onDone( Place place ) {
                    application.putPlace( place );
                    eventualPromise.resolve( null );
                }
            } ).fail( new FailCallback<APIException>( ) {
                @Override
                public void onFail( APIException apiException ) {
                    eventualPromise.rejectWithError( apiException );
                }
            } );
        } else {
            eventualPromise.resolve( null );
        }

        return eventualPromise;
    }

    public static ApiPromise<Void> loadPositionsVehicle( final TellezaApplication application, Positions positions ) {
        // The positions id is passed as the vehicle id.
        return loadVehicle( application, positions.getId( ), false );
    }

    public static ApiPromise<Void> loadActivityVehicle( final TellezaApplication application, Activity activity ) {
        return loadVehicle( application, activity.getVehicleId( ), false );
    }

    public static ApiPromise<Void> loadVehicle( final TellezaApplication application, final Long vehicleId, boolean forceReload ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        // Uses the same cache-or-fetch rule as loadPlace, keyed on the vehicle id.
        if ( vehicleId != null && ( forceReload || application.getVehicle( vehicleId ) == null ) ) {
            ApiServices.getInstance( application ).getVehicleService( ).getVehicle( vehicleId ).done( new DoneCallback<Vehicle>( ) {
                @Override
                public void onDone( Vehicle vehicle ) {
                    application.putVehicle( vehicle );
                    eventualPromise.resolve( null );
                }
            } ).fail( new FailCallback<APIException>( ) {
                @Override
                public void onFail( APIException apiException ) {
                    eventualPromise.rejectWithError( apiException );
                }
            } );
        } else {
            eventualPromise.resolve( null );
        }

        return eventualPromise;
    }

    public static ApiPromise<Void> loadActivityMember( final TellezaApplication application, Activity activity ) {
        return loadMember( application, activity, false );
    }

    public static ApiPromise<Void> loadMember( final TellezaApplication application, Activity activity, boolean related ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );
        // The related flag picks which id of the activity identifies the member: the related id
        // when true, the activity's user id when false.
        final Long relatedId = related ? activity.getRelatedId( ) : activity.getUserId( );

        if ( relatedId == null ) {
            eventualPromise.resolve( null );
        } else {
            // Circle and User are built from ids alone, only to serve as keys for the cache lookup
            // and the service call.
            final Circle circle = new Circle( activity.getCircleId( ) );
            final User user = new User( relatedId );
            Member member = application.getUserMember( circle, user );
            if ( member == null ) {
                // On a cache miss the member comes from the circle service's addMember call and is
                // cached from its result.
                ApiServices.getInstance( application ).getCircleService( ).addMember( circle, user ).done( new DoneCallback<Member>( ) {
                    @Override
                    public void onDone( Member member ) {
                        application.putMember( member );
                        eventualPromise.resolve( null );
                    }
                } ).fail( new FailCallback<APIException>( ) {
                    @Override
                    public void onFail( APIException apiException ) {
                        // An error keyed member.doesNotExists counts as success: nothing is
                        // cached, yet the promise resolves. One absent member therefore does not
                        // fail the whole activity load it is joined into.
                        if ( "member.doesNotExists".equals( apiException.getKey( ) ) ) {
                            eventualPromise.resolve( null );
                        } else {
                            eventualPromise.rejectWithError( apiException );
                        }
                    }
                } );
            } else {
                eventualPromise.resolve( null );
            }
        }

        return eventualPromise;
    }

    public static ApiPromise<Void> loadVehicleMember( final TellezaApplication application, Activity activity ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        if ( activity.getVehicleId( ) == null ) {
            eventualPromise.resolve( null );
        } else {

            final Circle circle = new Circle( activity.getCircleId( ) );
            final Vehicle vehicle = new Vehicle( activity.getVehicleId( ) );
            Member member = application.getVehicleMember( circle, vehicle );
            if ( member == null ) {
                // This is the vehicle counterpart of loadMember, with the same cache check and the
                // same tolerance of member.doesNotExists.
                ApiServices.getInstance( application ).getCircleService( ).addVehicle( circle, vehicle ).done( new DoneCallback<Member>( ) {
                    @Override
                    public void onDone( Member member ) {
                        application.putMember( member );
                        eventualPromise.resolve( null );
                    }
                } ).fail( new FailCallback<APIException>( ) {
                    @Override
                    public void onFail( APIException apiException ) {
                        if ( "member.doesNotExists".equals( apiException.getKey( ) ) ) {
                            eventualPromise.resolve( null );
                        } else {
                            eventualPromise.rejectWithError( apiException );
                        }
                    }
                } );
            } else {
                eventualPromise.resolve( null );
            }
        }

        return eventualPromise;
    }

    public static ApiPromise<Void> loadCircleUserMember( final TellezaApplication application, Circle circle, User user ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        // Unlike loadMember, addMember is called here without checking the cache. The member is
        // cached from this task's own done callback, and a failure rejects the joined promise.
        ApiPromise<Member> memberTask = ApiServices.getInstance( application ).getCircleService( ).addMember(
                        circle, user );
        memberTask.done( new DoneCallback<Member>( ) {
            @Override
            public void onDone( Member member ) {
                application.putMember( member );
            }
        } );
        // The circle, user and member requests run together; the circle and user loads make no
        // request when already cached.
        Promise[ ] tasks = new Promise[ ] {
                loadCircle( application, circle.getId( ) ),
                loadUser( application, user.getId( ) ),
                memberTask };

        new DefaultDeferredManager( ).when( tasks ).then( new DoneCallback<MultipleResults>( ) {
            @Override
            public void onDone( MultipleResults ignore ) {
                eventualPromise.resolve( null );
            }
        } ).fail( new FailCallback<OneReject>( ) {
            @Override
            public void onFail( OneReject some ) {
                eventualPromise.rejectWithError( ( APIException ) some.getReject( ) );
            }
        } );

        return eventualPromise;
    }

    public static ApiPromise<Void> loadPositionsUser( final TellezaApplication application, Positions positions ) {
        // The positions id is taken as the user id.
        return loadUser( application, positions.getId( ) );
    }

    public static ApiPromise<Void> loadActivityUser( final TellezaApplication application, Activity activity ) {
        return loadUser( application, activity.getUserId( ) );
    }

    public static ApiPromise<Void> loadRelatedUser( final TellezaApplication application, Activity activity ) {
        return loadUser( application, activity.getRelatedId( ) );
    }

    public static ApiPromise<Void> loadInvitationUser( final TellezaApplication application, Invitation invitation ) {
        return loadUser( application, invitation.getUserId( ) );
    }

    public static ApiPromise<Void> loadChatMessageUser( final TellezaApplication application, ChatMessage message ) {
        return loadUser( application, message.getUserId( ) );
    }

    public static ApiPromise<Void> loadUser( final TellezaApplication application, final Long userId ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        // There is no force option, so a cached user is never fetched again through this method.
        if ( userId != null && application.getUser( userId ) == null ) {
            ApiServices.getInstance( application ).getUserService( )
                    .getUser( userId ).done( new DoneCallback<User>( ) {
                        @Override
                        public void onDone( User user ) {
                            application.putUser( user );
                            eventualPromise.resolve( null );
                        }
                    } ).fail( new FailCallback<APIException>( ) {
                        @Override
                        public void onFail( APIException apiException ) {
                            eventualPromise.rejectWithError( apiException );
                        }
                    } );
        } else {
            eventualPromise.resolve( null );
        }

        return eventualPromise;
    }

    public static ApiPromise<Void> loadCurrentUser( final TellezaApplication application ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        // Only a missing current user triggers a request. Once one is set, this resolves
        // immediately.
        if ( application.getCurrentUser( ) == null ) {
            ApiServices.getInstance( application ).getUserService( ).getCurrentUser( ).done( new DoneCallback<User>( ) {
                @Override
                public void onDone( User user ) {
                    application.setCurrentUser( user );
                    eventualPromise.resolve( null );
                }
            } ).fail( new FailCallback<APIException>( ) {
                @Override
                public void onFail( APIException apiException ) {
                    eventualPromise.rejectWithError( apiException );
                }
            } );
        } else {
            eventualPromise.resolve( null );
        }

        return eventualPromise;
    }

    public static ApiPromise<Void> loadInvitationCircle( final TellezaApplication application, Invitation invitation ) {
        // cache is false here, so the fetched circle goes to the pending store rather than the
        // main circle cache.
        return loadCircleById( application, invitation.getCircleId( ), false, false );
    }

    public static ApiPromise<Void> loadActivityCircle( final TellezaApplication application, Activity activity ) {
        return loadCircleById( application, activity.getCircleId( ), true, false );
    }

    public static ApiPromise<Void> loadChatMessageCircle( final TellezaApplication application, ChatMessage message ) {
        return loadCircleById( application, message.getCircleId( ), true, false );
    }

    public static ApiPromise<Void> loadCircle( final TellezaApplication application, Long circleId ) {
        return loadCircleById( application, circleId, true, false );
    }

    public static ApiPromise<Void> loadCircleById( final TellezaApplication application, Long circleId, final boolean cache,
            final boolean force ) {
        final ApiPromise<Void> eventualPromise = new ApiPromise<Void>( );

        // force skips the cache check, and cache chooses putCircle or putPendingCircle for the
        // result. The existence check always uses getCircle, whatever cache is.
        if ( circleId != null && ( force || application.getCircle( circleId ) == null ) ) {
            ApiServices.getInstance( application ).getCircleService( ).get( circleId ).done( new DoneCallback<Circle>( ) {
                @Override
                public void onDone( Circle circle ) {
                    if ( cache ) {
                        application.putCircle( circle );
                    } else {
                        application.putPendingCircle( circle );
                    }

                    eventualPromise.resolve( null );
                }
            } ).fail( new FailCallback<APIException>( ) {
                @Override
                public void onFail( APIException apiException ) {
                    eventualPromise.rejectWithError( apiException );
                }
            } );
        } else {
            eventualPromise.resolve( null );
        }

        return eventualPromise;
    }

}
