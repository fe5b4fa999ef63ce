/*
 * Lets the user pick a place on a Google map and returns it to the caller. When the map is ready,
 * the camera jumps to the app's current location and a marker is placed there. Moving the camera
 * keeps that marker at the centre. Tapping the marker's info window zooms in and requests a
 * snapshot. onSnapshotReady then saves a thumbnail to the app cache and returns latitude,
 * longitude and the image path with RESULT_OK.
 */
package net.melnetor.elan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileOutputStream;

public class MapActivity extends FragmentActivity implements View.OnClickListener,
        OnMapReadyCallback, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.SnapshotReadyCallback {

    /**
     * Request code compared in onRequestPermissionsResult.
     */
    public static final int REQ_PERMISSION_LOCATION = 3001;

    private ElanApplication app = null;
    private ImageButton backButton = null;

    private FirebaseAnalytics analytics = null;

    /**
     * Null until onMapReady; displayMyLocation checks it before moving the camera.
     */
    private GoogleMap map = null;
    /**
     * The one pick marker; it stays null when no location was shown.
     */
    private Marker marker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        app = ElanApplication.getInstance();

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "지도 화면", null);

        backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Map setup continues asynchronously in onMapReady.
        mapFrag.getMapAsync(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        if (requestCode == REQ_PERMISSION_LOCATION
                && grantResults.length > 0) {
            int perm = grantResults[0];
        }
    }

    /**
     * The info window opens at once so the user can tap it to confirm the spot; the tag keeps the
     * first position, while getPosition follows camera moves.
     */
    protected void showLocationMarker(LatLng latLng) {
        MarkerOptions options = new MarkerOptions();
        options.title(getString(R.string.msg_send_here));
        options.position(latLng);

        marker = map.addMarker(options);
        marker.setDraggable(true);
        marker.setTag(latLng);
        marker.showInfoWindow();
    }

    public void displayMyLocation() {
        Location currentLocation = app.getCurrentLocation();
        // Only coordinates with both latitude and longitude other than zero are shown; otherwise
        // no marker is placed and the camera is left where it is.
        if (currentLocation.getLatitude() != 0
                && currentLocation.getLongitude() != 0) {
            CameraUpdate update;
            LatLng latLng = new LatLng(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude());

            showLocationMarker(latLng);

            if (map != null) {
                // Zoom 15 for the first view; onInfoWindowClick zooms to 16 before the snapshot.
                update = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                map.moveCamera(update);
            }
        }
    }

    @Override
    public void onCameraMove() {
        // Keeps the marker at the screen centre while panning; onInfoWindowClick reads this
        // position. Without a location fix there is no marker to move.
        CameraPosition cameraPosition = map.getCameraPosition();
        LatLng latLng = cameraPosition.target;
        if (marker != null) {
            marker.setPosition(latLng);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            finish();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The camera is centred on the marker at zoom 16 before the snapshot so the saved image
        // shows the chosen point; the bitmap arrives in onSnapshotReady.
        CameraUpdate update;
        marker.hideInfoWindow();

        LatLng latLng = marker.getPosition();
        update = CameraUpdateFactory.newLatLngZoom(latLng, 16);

        map.moveCamera(update);
        map.snapshot(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            map = googleMap;
            // setMyLocationEnabled throws SecurityException without location permission. The catch
            // then skips every step below it, including the listeners and displayMyLocation.
            map.setMyLocationEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            map.setOnInfoWindowClickListener(this);
            map.setOnCameraMoveListener(this);

            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);

            displayMyLocation();
        }
        catch(SecurityException e) {
            e.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        try {
            // The thumbnail bound is 200 dp converted to pixels by FileUtil.pxFromDp.
            int thumbSize = (int)FileUtil.pxFromDp(this, 200);
            Bitmap thumbnail = ElanUtils.resizeBitmapImage(bitmap, thumbSize);
            // The file name myLocation is fixed, so each pick overwrites the image saved before
            // it.
            String imagePath = String.format("%s%s", app.getElanCacheDir(), "myLocation");
            FileOutputStream fos = new FileOutputStream(imagePath);
            // PNG is lossless, so Android ignores the quality argument of 100.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            Intent data = new Intent();
            // The coordinates are the marker's current position, which onCameraMove kept at the
            // camera centre.
            data.putExtra("latitude", marker.getPosition().latitude);
            data.putExtra("longitude", marker.getPosition().longitude);
            data.putExtra("map_bmp", imagePath);
            setResult(RESULT_OK, data);

            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
