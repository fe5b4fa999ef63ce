/*
 * Finds the device's last known location through Google Play services and turns coordinates into
 * street addresses. findLocation connects the GoogleApiClient if needed and onConnected then calls
 * requestLastLocation; when already connected, findLocation calls it directly. Either way, one
 * findLocation call yields at most one location. The result reaches the listener set with
 * setOnLocationListener, and stopLocation disconnects the client. The two address lookups and the
 * provider checks work without that connection.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Shared instance that getInstance creates with the first Context it receives; later calls
     * reuse it and ignore their own context.
     */
    private static LocationHelper instance = null;

    private Context context = null;

    private LocationManager locationManager = null;
    private LocationChangeListener locationListener = null;
    private GoogleApiClient apiClient = null;

    /**
     * Builds the client without connecting it; the connection starts only in findLocation.
     */
    public LocationHelper(Context context) {

        this.context = context;

        locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

    }

    /**
     * Uses the device locale and returns the first result's first address line. It returns an
     * empty string when there is no result or the lookup throws, which includes a null lat or lng
     * failing to unbox.
     */
    public static String getAddressFromLocation(Context context, Double lat, Double lng) {
        String address = "";

        try {

            Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

            List<Address> list = geoCoder.getFromLocation(lat, lng, 1);

            if (list.size() > 0) {

                address = list.get(0).getAddressLine(0);

                String locality = list.get(0).getLocality();

                String administrativeArea = list.get(0).getAdminArea();

                String country = list.get(0).getCountryName();

                String postalCode = list.get(0).getPostalCode();

                String knownName = list.get(0).getFeatureName();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return address;
    }

    public static LocationHelper getInstance(Context context) {

        if (instance == null) {
            instance = new LocationHelper(context);
        }

        return instance;
    }

    /**
     * Opens the system location settings screen; any failure to start it is printed and ignored.
     */
    public static void gpsOn(Context context) {
        try {
            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            gpsOptionsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(gpsOptionsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up with the Korean locale and returns the highest-indexed address line of the first
     * result, or an empty string.
     */
    public String GetAddress(double lat, double lng)
    {
        String nowAddress ="";

        try {
            int cnt = 0;

            Locale.getDefault();
            Geocoder geocoder = new Geocoder(context, Locale.KOREA);

            List<Address> address;

            try
            {
                // Retries up to three times while the geocoder returns null
                while(true){
                    address = geocoder.getFromLocation(lat,lng,1);

                    if(address != null && address.size() >= 1) {
                        Address currentAddress = address.get(0);
                        nowAddress = "" + currentAddress.getAddressLine(currentAddress.getMaxAddressLineIndex());
                        break;
                    }

                    // If the geocoder returns null every time: call 1 sets cnt to 1 and continues,
                    // call 2 sets it to 2 and continues, call 3 sets it to 3 and breaks, so there
                    // are three calls in all. An empty non-null list breaks after the first call.
                    Thread.sleep(10);
                    cnt++;
                    if((address == null) && (cnt < 3))
                        continue;
                    break;
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        return nowAddress;
    }

    protected void requestLastLocation() {
        try {
            FusedLocationProviderClient providerClient = LocationServices.getFusedLocationProviderClient(context);

            // The success listener is tied to an Activity, so the context given at creation must
            // be one. Otherwise the cast throws, the generic catch prints it, and no location is
            // delivered.
            providerClient.getLastLocation().addOnSuccessListener((Activity) context, new OnSuccessListener<Location>() {

                @Override
                public void onSuccess(Location location) {

                    // A null last location, as when none is available, is dropped without any
                    // callback.
                    if (locationListener != null && location != null) {
                        locationListener.onLocationChanged(location);
                    }
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void findLocation() {

        try {

            if (apiClient != null) {
                if (!apiClient.isConnected()) {
                    apiClient.connect();
                } else {
                    requestLastLocation();
                }
            }

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isConnected() {

        if (apiClient == null) return false;

        return apiClient.isConnected();
    }

    public boolean isGPSLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when either the network or the GPS provider is enabled.
     */
    public boolean isLocationStatus() {
        return isWIFILocation() || isGPSLocation();
    }

    public boolean isWIFILocation() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        requestLastLocation();
    }

    /**
     * A failed connection leaves onConnected uncalled, so that findLocation call delivers no
     * location to the listener.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    public void setOnLocationListener(LocationChangeListener listener) {
        this.locationListener = listener;
    }

    /**
     * Disconnects only a connected client and leaves the listener set, so a later findLocation
     * reconnects and reports to the same listener.
     */
    public void stopLocation() {

        try {
            if (this.apiClient.isConnected()) {
                this.apiClient.disconnect();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
