/*
 * Supplies location data for an emergency on top of AbstractEmergencyState. prepareGetLocations
 * registers a receiver for location provider changes, builds and connects a Google Play services
 * client and sets up the location request. When the client connects, getLocations runs, directly
 * or after the location permission is granted. It sends a first track update and starts fused
 * updates, or falls back to the Android location manager through the inherited setLocationManager
 * and startAndroidLocationManager. The fused listener stores each fix in the inherited
 * mLastLocation, which getTrackEvent turns into the TrackEvent sent by sendEmergencyToEvent.
 * stopState undoes these steps in reverse and then calls stopBodyState.
 */
package com.alrono.wisoapp.framework.state;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.alrono.wisoapp.Util.PermissionCallback;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.TrackEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import de.greenrobot.event.EventBus;

import static com.alrono.wisoapp.Util.event.CommandEvent.EventType.REQUEST_LOCATION_PERMISSION;
import static com.alrono.wisoapp.Util.event.CommandEvent.EventType.UPDATE_EMERGENCY_DISPLAY_STATUS;

/**
 * EmergencyState is the state when EmergencyTrigger is activated.
 */
public class LocationEmergencyState extends AbstractEmergencyState {

    /**
     * The entry point for Google Play services.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Created once by registerReceiverGPS on the application context and unregistered and cleared
     * by stopState.
     */
    private BroadcastReceiver mGpsReceiver;

    /**
     * Set when startLocationUpdates finds the client connected and cleared only by
     * stopLocationUpdates; while it is set, further start calls do nothing.
     */
    private boolean isUpdatingLocation;
    // Stores parameters for requests to the FusedLocationProviderApi.
    private LocationRequest mLocationRequest;

    public LocationEmergencyState(Agent agent, String trigger) {
        super(agent, trigger);
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        // Connection is asynchronous: onConnected or onConnectionFailed below carries the flow on
        // once it completes.
        mGoogleApiClient = new GoogleApiClient.Builder(AppFramework.getContext())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mOnConnectionFailedListener)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Sets up the location request: high accuracy, an update interval of 3 minutes
     * and a fastest interval of 90 seconds.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(180000L);
        mLocationRequest.setFastestInterval(90000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Runs once the client is connected and permission is settled. With a location provider on, it
     * may send a track update from the cached fix and then starts fused updates. With both
     * providers off, it uses the Android location manager, asking for the permission first when it
     * is missing.
     */
    private void getLocations() {
        // Build flavour check; nothing is done for the "china" flavour.
        if (!"australia".equals("china")) {
            if (isLocationEnabled(mAgent.manager.getContext())) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    long diff = System.currentTimeMillis() - mLastLocation.getTime();
                    // A cached fix counts only if it is under 600000 ms (10 minutes) old. A fix
                    // taken 12 minutes ago gives diff 720000 and sends nothing now, so the first
                    // update waits for a fresh fix. With no cached fix at all, the update is sent
                    // and getTrackEvent reports "-1,-1".
                    if (diff < 10 * 60 * 1000)
                        sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
                } else {
                    sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
                }
                startLocationUpdates();

            } else {
                // Location services are off: fall back to the Android location manager.
                setLocationManager();
                // On Android 6 and later the fine location permission must be granted at runtime
                // before the location manager can be started.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mAgent.manager.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    CommandEvent requestPermissionEvent = new CommandEvent<>(REQUEST_LOCATION_PERMISSION);
                    requestPermissionEvent.permissionListener = new PermissionCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                            // Only a result for request code 102 with the first permission granted
                            // starts the location manager; a denial leaves location off.
                            if (requestCode == 102) {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    startAndroidLocationManager();
                                }
                            }
                        }
                    };
                    EventBus.getDefault().post(requestPermissionEvent);
                }else
                    startAndroidLocationManager();
            }
        }
    }

    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // True if either the GPS or the network provider is enabled, so network-only positioning
        // also counts as location being on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void registerReceiverGPS() {
        if (mGpsReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            mGpsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        // Each provider change starts fused updates if any provider is now on and
                        // stops them if both are off.
                        if (action != null && action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                            if (isLocationEnabled(AppFramework.getContext()))
                                startLocationUpdates();
                            else
                                stopLocationUpdates();
                        }
                    }
                }
            };
            AppFramework.getContext().registerReceiver(mGpsReceiver, filter);
        }
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        // The isUpdatingLocation flag stops a second request while one is active. It is cleared
        // only by stopLocationUpdates.
        if (!isUpdatingLocation) {
            // Without a connected client this disconnects the old one, builds and connects a new
            // one and returns; the request is made by the start call once it connects.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                isUpdatingLocation = true;
                boolean permitted = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mAgent.manager.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    permitted = false;
                if (permitted)
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListenerFused);
            } else {
                // The old client is disconnected before it is replaced. The new client's
                // onConnected reaches this method again through getLocations, and by then the
                // client is connected.
                if (mGoogleApiClient != null)
                    mGoogleApiClient.disconnect();
                buildGoogleApiClient();
                createLocationRequest();
            }

        }

    }

    private LocationListener locationListenerFused = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every non-null fix is stored for getTrackEvent. An update is sent only while the
            // agent is still in emergency.
            if (location != null) {
                mLastLocation = location;
                if(mAgent != null && mAgent.getState() == StateManager.WisoState.STATE_EMERGENCY) {
                    // Once the scheduled time has passed, an update is sent and the next time is
                    // pushed forward. Before that time, only fixes with accuracy of 200 m or
                    // better are sent. For example, a 50 m fix is sent early and a 500 m fix
                    // waits.
                    if (mNextUpdateLocationTime.compareTo(new Date()) <= 0) {
                        mNextUpdateLocationTime = getNextUpdateLocationTime();
                        sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
                    } else if (location.getAccuracy() <= 200) {
                        sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
                    }
                }

                // The display status is posted for every fix, whether or not the agent is in
                // emergency.
                CommandEvent event = new CommandEvent<>(UPDATE_EMERGENCY_DISPLAY_STATUS);
                event.statusType = CommandEvent.STATUS_TYPE_LOCATION;
                EventBus.getDefault().post(event);
            }
        }
    };

    @Override
    protected TrackEvent getTrackEvent(String time) {
        String location;
        float accuracy, speed, bearing;
        if (mLastLocation != null) {
            location = mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
            accuracy = mLastLocation.getAccuracy();
            speed = (mLastLocation.hasSpeed()) ? mLastLocation.getSpeed() : -1f;
            bearing = (mLastLocation.hasBearing()) ? mLastLocation.getBearing() : -1f;
        } else {
            location = "-1,-1";
            accuracy = speed = bearing = -1;
        }
        return new TrackEvent(location, accuracy, time, speed, bearing);
    }


    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks =
            new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    // Without the location permission, send an update at once and ask for the permission;
                    // the locations are fetched once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mAgent.manager.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // An update is sent before the permission request so the server gets a
                        // track entry, with whatever mLastLocation holds, even if the user never
                        // answers.
                        sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
                        CommandEvent requestPermissionEvent = new CommandEvent<>(REQUEST_LOCATION_PERMISSION);
                        requestPermissionEvent.permissionListener = new PermissionCallback() {
                            @Override
                            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                                if (requestCode == 102) {
                                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        getLocations();
                                    }
                                }
                            }
                        };
                        EventBus.getDefault().post(requestPermissionEvent);
                    } else
                        getLocations();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    // The connection to Google Play services was lost for some reason. We call connect() to
                    // attempt to re-establish the connection.
                    mGoogleApiClient.connect();
                }
            };

    /**
     * Runs when there is a error connecting to Google Play Services.
     */
    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    // Without Play services, locations come from the Android location manager.
                    setLocationManager();
                    startAndroidLocationManager();
                }
            };

    /**
     * Starts a new emergency; Agent uses this when it has no stored emergency id or group.
     */
    public void onCreate() {
        stateOnCreate();
    }

    /**
     * Resumes an emergency from stored values; Agent passes "update" as the type.
     */
    public void onCreate(long id, String type, String group_id, boolean sendEndMessage) {
        stateOnCreate(id, type, group_id, sendEndMessage);
    }

    @Override
    protected void prepareGetLocations() {
        registerReceiverGPS();
        buildGoogleApiClient();
        createLocationRequest();
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // The flag is cleared even if the client is disconnected, so a later start call makes a
        // new request.
        if (isUpdatingLocation) {
            isUpdatingLocation = false;
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListenerFused);
            }
        }

    }

    /**
     * Updates are removed before the client disconnects, because removal needs a connected client.
     * After the receiver is unregistered, provider changes no longer restart updates.
     */
    public void stopState() {
        stopLocationUpdates();
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        if (mGpsReceiver != null) {
            AppFramework.getContext().unregisterReceiver(mGpsReceiver);
            mGpsReceiver = null;
        }

        stopBodyState();
    }
}
