/*
 * Shows nearby members as markers on a Google map and opens a memo dialog when a marker's info
 * window is tapped. onCreateView builds the HTTP client, analytics, MapView and dialog, asks for
 * fine location permission and requests the map. onMapReady then configures the map, centres it on
 * the stored location and asks the server for members nearby. Each reply passes through
 * onJsonResult_HTTP and MapHandler to handleAreaListMessage, which clears the map and adds one
 * marker per member through addUserMarker. The my-location button starts a location lookup whose
 * listener sends a fresh request, and each lifecycle callback is forwarded to the MapView.
 */
package net.melnetor.elan;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyMapFragment extends Fragment implements HttpCallback, View.OnClickListener,
                                                           OnMapReadyCallback,
                                                           GoogleMap.OnInfoWindowClickListener,
                                                           GoogleMap.OnMarkerClickListener
{
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int REQUEST_PERMISSION_LOCATION = 3001;

    private ElanApplication application = null;

    private HttpClient httpRequest = null;

    private FirebaseAnalytics analytics = null;


    private MapView mapView = null;
    private GoogleMap googleMap = null;

    private LocationHelper locationHelper = null;


    /**
     * Cached once in onCreateView and used by requestAreaList, whereas the location listener reads
     * the token from the application on every fix.
     */
    private String appToken = "";


    /**
     * Created once and reused for every info-window tap; only its uid and nickname are replaced
     * before each show.
     */
    private MemoDialog userDialog = null;


    /**
     * Bound to the looper of the thread that creates the fragment, so area-list replies are
     * handled where the map may be touched.
     */
    private final MapHandler handler = new MapHandler(this);


    /**
     * Keeps only a weak reference, so pending replies do not keep a destroyed fragment reachable;
     * a message that arrives after the fragment is collected is dropped.
     */
    private static class MapHandler extends Handler
    {
        private final WeakReference<NearbyMapFragment> fragmentRef;
        public MapHandler(NearbyMapFragment fragment)
        {
            fragmentRef = new WeakReference<NearbyMapFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            NearbyMapFragment fragment = fragmentRef.get();
            if (fragment != null)
                fragment.handleAreaListMessage(msg);
        }
    }

    /**
     * Stops further updates as soon as a fix arrives. It then stores the fix as the application's
     * current location, which displayMyLocation and requestAreaList read later, and requests
     * members around it.
     */
    private LocationChangeListener locationListener = new LocationChangeListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            locationHelper.stopLocation();
            application.setCurrentLocation(location);

            String token = application.getAppToken();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // 지역 회원 목록 요청
            String url = String.format(Locale.US, "%s%s/%s/%f/%f", ApiUrls.getHost(getActivity()),
                                                        getString(R.string.area_list_url),
                                                        token,
                                                        latitude,
                                                        longitude);

            // The URL is the host, the area path, the token, the latitude and the longitude joined
            // by slashes. Locale.US keeps a decimal point, and %f gives six decimals, so 37.5665
            // becomes 37.566500.
            httpRequest.sendGetRequest(url, "", ApiUrls.REQUEST_CODE_AREA_USER);
        }
    };

    /**
     * Asks only when ACCESS_FINE_LOCATION is not yet granted; the answer comes back to
     * onRequestPermissionsResult under REQUEST_PERMISSION_LOCATION.
     */
    private void requestLocationPermission()
    {
        int result = ContextCompat.checkSelfPermission(getActivity(),
                permission.ACCESS_FINE_LOCATION);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[] { permission.ACCESS_FINE_LOCATION },
                               REQUEST_PERMISSION_LOCATION);
        }
    }

    private void handleAreaListMessage(Message msg)
    {
        // Only replies to the area-user request are handled here; a reply whose rsCode is not "0"
        // leaves the existing markers in place.
        if (msg.what == ApiUrls.REQUEST_CODE_AREA_USER)
        {
            Bundle data = msg.getData();
            String response = data.getString("data");

            try
            {
                JSONObject json = new JSONObject(response);
                String resultCode = json.getString("rsCode");

                // On success every marker is cleared first, so a repeated reply replaces the
                // earlier set instead of adding to it.
                if (resultCode.equals("0"))
                {
                    // Clear marker
                    googleMap.clear();

                    // Each entry in aLists becomes one Member and one marker. A missing field
                    // throws JSONException, which ends the loop with the earlier members already
                    // queued.
                    JSONArray aList = json.getJSONArray("aLists");
                    for (int i = 0; i < aList.length(); i++)
                    {
                        JSONObject item = aList.getJSONObject(i);

                        String uid = item.getString("fuidx");
                        String nickname = item.getString("nickname");
                        String gender = item.getString("sex");
                        String age = item.getString("age");
                        String profileUrl = item.getString("url");
                        String latitude = item.getString("latitude");
                        String longitude = item.getString("longitude");

                        // User marker 생성하기
                        Member user = new Member();
                        user.setUid(uid);
                        user.setNickname(nickname);
                        user.setGender(gender);
                        user.setAge(age);
                        user.setProfileUrl(profileUrl);
                        user.setLatitude(latitude);
                        user.setLongitude(longitude);

                        // Coordinates are parsed inside addUserMarker before its thread starts, so
                        // a non-numeric latitude or longitude throws here, is caught below and
                        // stops the loop.
                        addUserMarker(user);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the application's stored location and treats a fix with either coordinate exactly 0 as
     * no location, so neither the camera move nor the request happens. Otherwise it centres at
     * zoom level 13 when the map is ready and always requests the member list.
     */
    public void displayMyLocation()
    {
        Location location = application.getCurrentLocation();
        if ((location.getLatitude() != 0) && (location.getLongitude() != 0))
        {
            LatLng currentPos = new LatLng(location.getLatitude(), location.getLongitude());
            if (googleMap != null)
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPos, 13));

            requestAreaList();
        }
    }

    /**
     * Builds the icon off the UI thread: the bitmap is decoded, scaled to 100 by 100 pixels and
     * rounded on a new thread. The marker itself is added back on the UI thread, because GoogleMap
     * may only be used there, so markers can appear in any order.
     */
    protected void addUserMarker(Member user)
    {
        final String uid = user.getUid();
        final String profileUrl = user.getProfileUrl();
        final Double latitude = Double.valueOf(user.getLatitude());
        final Double longitude = Double.valueOf(user.getLongitude());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Bitmap originalPhoto = null;
                    // Gender M picks the man icon; any other value picks the woman icon.
                    if (user.getGender().equals("M"))
                        originalPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.icon_profile_man);
                    else
                        originalPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.icon_profile_woman);

                    Bitmap profileBmp = Bitmap.createScaledBitmap(originalPhoto, 100, 100, false);
                    profileBmp = ElanUtils.getRoundedBitmap(profileBmp);

                    final BitmapDescriptor userIcon = BitmapDescriptorFactory.fromBitmap(profileBmp);

                    final LatLng userPosition = new LatLng(latitude, longitude);

                    // The title is the nickname followed by the age in brackets; for example, nick
                    // and 25 give "nick (25)".
                    final String markerTitle = String.format("%s (%s)", user.getNickname(),
                                                             user.getAge());

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MarkerOptions userMarker = new MarkerOptions();
                            userMarker.title(markerTitle);
                            userMarker.icon(userIcon);
                            userMarker.position(userPosition);

                            // The Member goes into the marker's tag so onInfoWindowClick can read
                            // it back.
                            googleMap.addMarker(userMarker).setTag(user);
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the same request as the location listener, but with the stored location and the token
     * cached in onCreateView; handleAreaListMessage handles the reply.
     */
    protected void requestAreaList()
    {
        try
        {
            // 지역 회원 목록 요청
            Location location = application.getCurrentLocation();
            String url = String.format(Locale.US, "%s%s/%s/%f/%f", ApiUrls.getHost(getActivity()),
                                                        getString(R.string.area_list_url),
                                                        appToken,
                                                        location.getLatitude(),
                                                        location.getLongitude());

            httpRequest.sendGetRequest(url, "", ApiUrls.REQUEST_CODE_AREA_USER);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // MapView needs onCreate with the saved state before it can render; the null check covers
        // a view that was never created.
        if (mapView != null)
            mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_area, null);

        application = ElanApplication.getInstance();
        appToken = application.getAppToken();

        // Http request Setting
        httpRequest = new HttpClient(getActivity());
        httpRequest.setOnHttpCallback(this);

        // Firebase Analytics Setting
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "지도 화면", null);

        // Map View 설정하기
        mapView = (MapView)view.findViewById(R.id.map);
        // The map arrives later through onMapReady, and until then googleMap stays null.
        mapView.getMapAsync(this);

        // 회원 정보 다이얼로그 생성하기
        userDialog = new MemoDialog(getActivity());

        requestLocationPermission();

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mapView.onDestroy();
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // The tag holds the Member that addUserMarker stored; its uid and nickname fill the shared
        // dialog before it is shown.
        Member userInfo = (Member)marker.getTag();

        userDialog.setUid(userInfo.getUid());
        userDialog.setNickname(userInfo.getNickname());
        userDialog.show();
    }

    @Override
    public void onJsonResult_HTTP(String response, int resultCode)
    {
        // Moves the reply into a Message under the key data, with what carrying the request code,
        // so handleAreaListMessage runs on the handler's thread.
        Message msg = handler.obtainMessage();
        msg.what = resultCode;

        Bundle b = new Bundle();
        b.putString("data", response);
        msg.setData(b);

        handler.sendMessage(msg);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        try
        {
            this.googleMap = googleMap;
            // Without location permission this throws SecurityException, and every later step here
            // is skipped, including the info-window listener and displayMyLocation.
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.setOnInfoWindowClickListener(this);

            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
            this.googleMap.getUiSettings().setZoomGesturesEnabled(true);

            this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener()
            {
                @Override
                public boolean onMyLocationButtonClick()
                {
                    // The helper is created on the first tap only and reused on later taps.
                    if (locationHelper == null)
                    {
                        locationHelper = new LocationHelper(getActivity());
                        locationHelper.setOnLocationListener(locationListener);
                    }

                    // A lookup starts only when the helper is not connected. requestAreaList below
                    // runs at once with the previously stored location, and locationListener sends
                    // another request once the new fix arrives.
                    if (!locationHelper.isConnected())
                        locationHelper.findLocation();

                    requestAreaList();

                    // false : 현재 위치도 표시
                    return false;
                }
            });

            displayMyLocation();
        }
        catch (SecurityException e1)
        {
            e1.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        Member userInfo = (Member)marker.getTag();

        // Returning false lets the map apply its default marker handling: it centres the marker
        // and opens the marker's info window.
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_LOCATION:
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ;

                break;
        }
    }

    @Override
    public void onResume()
    {
        // Each lifecycle method forwards the matching event to the MapView, which the Maps SDK
        // requires of whatever hosts it.
        super.onResume();

        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        mapView.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        mapView.onStop();
    }
}
