/*
 * Shows a map and a list of nearby places around the device, and hands a chosen location string,
 * address and map snapshot to a LocationDelegate. createView inflates the layout and calls
 * getMyGPSStatus. When a network is available and the GPS provider is on, that method stores the
 * device coordinates in the static lt and lg, starts a JSONParse task against a Places search URL
 * and begins map setup. Map setup runs in two passes: initMapData first creates the MapView and
 * requests the map, then onMapReady stores the map and calls initMapData again to configure it and
 * place a marker. Both the send button and list clicks end in CaptureMapScreen, which snapshots
 * the map when it is ready and reports to the delegate.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.LocationAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.LocationDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.GPSTracker;
import com.quasatec.cooee.android.LocationJSONParser;
import com.quasatec.cooee.messenger.NetworkUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends BaseFragment implements OnMapReadyCallback {
    /**
     * TAG_OS is the key of the place array that onPostExecute reads from the search response.
     */
    private static final String TAG_VER = "name", TAG_OS="results", TAG_API="vicinity";
    /**
     * Built by getMyGPSStatus before JSONParse starts and read by doInBackground; being static, it
     * is shared by all instances.
     */
    private static String url;
    private  JSONArray jsonArray=null;
    private Button btnSendLocation;
    private ProgressBar progressBar;
    /**
     * lt and lg are public static, so the last coordinates are kept across instances and readable
     * by other classes; they stay 0.0 until the GPS branch of getMyGPSStatus sets them.
     */
    public static double lt =0.0;
    public static double lg =0.0;
    private GoogleMap mGoogleMap;
    private LocationManager manager;
    private  ListView list;
    private GPSTracker gps;
    private MapView mapView;
    /**
     * Set through setDelegate and may be null, in which case selections are not reported anywhere.
     */
    private LocationDelegate delegate;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setTitle("Location");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            try {
                fragmentView = inflater.inflate(R.layout.activity_location, container, false);
                gps = new GPSTracker(getParentActivity());

                list = (ListView) fragmentView.findViewById(R.id.list);
                progressBar = (ProgressBar) fragmentView.findViewById(R.id.mapProgressbar);
                btnSendLocation = (Button) fragmentView.findViewById(R.id.current_location);
                // The progress bar acts as the list's empty view and is shown until places are
                // loaded.
                list.setEmptyView(progressBar);
                // Runs after btnSendLocation is found, because getMyGPSStatus enables or disables
                // that button.
                getMyGPSStatus();

                btnSendLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The location string joins the coordinates with "|"; for example, lt 12.5
                        // and lg 77.25 give "12.5|77.25".
                        String location = lt+"|"+lg;
                        String address = getAddress();
                        CaptureMapScreen(location, address);
                    }
                });
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        LocationDetails locationDetails = (LocationDetails) adapterView.getItemAtPosition(position);
                        // Only the address comes from the chosen place; the location string is
                        // still built from the device coordinates lt and lg.
                        String location = lt+"|"+lg;
                        String address = locationDetails.getAddress();
                        CaptureMapScreen(location, address);
                    }
                });
            } catch (InflateException e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }

        }
        return fragmentView;
    }

    private void getMyGPSStatus() {
        try {
            manager = (LocationManager) ApplicationLoader.applicationContext.getSystemService(Context.LOCATION_SERVICE);
            int state  = NetworkUtil.getConnectivityStatus(getParentActivity());
            // A connectivity state of 0 is treated as no network: the send button is disabled and
            // neither the search nor the map setup runs.
            if (state != 0) {
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lt = gps.getLatitude();
                    lg =gps.getLongitude();
                    // The URL embeds the current coordinates and a radius of 300; it must be set
                    // before execute because the background task reads the static field.
                    url = "https://maps.googleapis.com/maps/api/place/search/json?&location="+lt+","+lg+"&radius=300&names=hospital&sensor=true&key=YOUR_API_KEY";
                    btnSendLocation.setEnabled(true);
                    new JSONParse().execute();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getParentActivity());
                    alertDialogBuilder.setTitle("GPS is disabled");
                    alertDialogBuilder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                            .setCancelable(false)
                            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens the system location settings; the fragment stays open,
                                    // and GPS status is not checked again here.
                                    getParentActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .setNegativeButton("No",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Toast.makeText(ApplicationLoader.applicationContext, "Please enable GPS before Location Share", Toast.LENGTH_LONG).show();
                                    dialog.cancel();
                                    finishFragment();
                                }
                            });
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                }
                // Map setup runs whether or not GPS is enabled, so without the GPS branch it uses
                // whatever values lt and lg already hold.
                initMapData();
            }else {
                btnSendLocation.setEnabled(false);
                Toast.makeText(getParentActivity(), "Network Not Available, Try Again Later", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void setDelegate(LocationDelegate locationDelegate) {
        delegate = locationDelegate;
    }

    /**
     * Returns the first three address lines of the nearest geocoder match joined by " , ". Returns
     * null when the lookup throws or finds no match.
     */
    private String getAddress() {
        try {
            Geocoder geocoder = new Geocoder(getParentActivity(), Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(lt,lg,1);
            if(addresses!=null && !addresses.isEmpty()){
                Address match = addresses.get(0);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i <= match.getMaxAddressLineIndex() && i < 3; i++) {
                    if (i > 0) {
                        text.append(" , ");
                    }
                    text.append(match.getAddressLine(i));
                }
                return text.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return null;
    }

    @Override
    public void onResume() {
        // MapView needs the host's lifecycle calls forwarded; mapView stays null until
        // initilizeMap runs, hence the checks.
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }
    @Override
    public void onFragmentDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Creates the MapView with the fragment arguments as its saved state and requests the map
     * asynchronously; the map is delivered later to onMapReady.
     */
    private void initilizeMap() {
       try {
           mapView = (MapView) fragmentView.findViewById(R.id.map);
           mapView.onCreate(getArguments());
           MapsInitializer.initialize(getParentActivity());
           mapView.getMapAsync(this);
       } catch (Exception e) {
           e.printStackTrace();
           ExceptionHandlers.ServerExceptionNotifier(e);
       }
    }

    private void initMapData() {
        try {
            if (mapView == null) {
                initilizeMap();
            }
            // On the first pass the map has not been delivered yet, so setup stops here;
            // onMapReady calls this method again once mGoogleMap is set.
            if (mGoogleMap == null) {
                return;
            }
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Showing the my-location layer needs location permission at runtime; a
            // SecurityException from this call would be caught by the handler below.
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.getUiSettings().setRotateGesturesEnabled(true);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
            // zoom to current position:
            double latLon[] = createRandLocation(lt, lg);
            LatLng myLatLng = new LatLng(latLon[0], latLon[1]);
            String title = "Current Position ";
            MarkerOptions markerOptions = new MarkerOptions().position(myLatLng).title(title);
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
            mGoogleMap.addMarker(markerOptions);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latLon[0], latLon[1])).zoom(15).build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private double[] createRandLocation(double latitude, double longitude) {
        // Each coordinate offset is (Math.random() - 0.5) / 500, between -0.001 and just under
        // 0.001; for example, latitude 10.0 becomes a value from 9.999 to 10.001. The third value
        // lies between 145 and 155.
        return new double[] { latitude + ((Math.random() - 0.5) / 500),
                longitude + ((Math.random() - 0.5) / 500),
                150 + ((Math.random() - 0.5) * 10) };
    }

    /**
     * Fetches the search response off the main thread; a null result from a failed fetch makes
     * onPostExecute return early, leaving the progress bar showing.
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            LocationJSONParser jParser=null;
            try {
                // Getting JSON from URL
                jParser = new LocationJSONParser();
                JSONObject json = jParser.getJSONFromUrl(url);
                return json;
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
                return null;
            }
        }
        @Override
        protected void onPostExecute(JSONObject json) {
            if (json == null) {
                return;
            }
            try {
                // Getting array of nearby places
                List<LocationDetails> locationDetailsList = new ArrayList<LocationDetails>();
                // Each entry must have name, vicinity, icon and geometry.location.lat and lng; a
                // missing key throws JSONException, and the whole list is then dropped.
                jsonArray = json.getJSONArray(TAG_OS);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    String name = c.getString("name");
                    String address = c.getString("vicinity");
                    String icon = c.getString("icon");
                    double longitude = jsonArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                    double latitude = jsonArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                    locationDetailsList.add(new LocationDetails(name,address,icon,latitude,longitude));
                }
                // A null parent activity means the fragment is no longer attached, so no adapter
                // is set.
                if (getParentActivity() == null) {
                    return;
                }else {
                    LocationAdapter myAdapter = new LocationAdapter(getParentActivity(), (ArrayList<LocationDetails>) locationDetailsList);
                    list.setAdapter(myAdapter);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }

    /**
     * Both selection paths end here; the location string and address are captured by the snapshot
     * callback.
     */
    public void CaptureMapScreen(final String location, final String address) {
        final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                try {
                    if (delegate != null) {
                        delegate.didLocationSelect(location, address, bitmap);
                    }
                    finishFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        };
        try {
            if(mGoogleMap != null) {
                // The snapshot arrives asynchronously; the callback passes it to the delegate and
                // then closes the fragment.
                mGoogleMap.snapshot(callback);
            } else {
                if (delegate != null) {
                    // Without a map the delegate receives a null bitmap immediately, and in this
                    // branch the fragment stays open.
                    delegate.didLocationSelect(location, address, null);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Second pass of map setup: storing the map lets initMapData get past its null check.
        mGoogleMap = googleMap;
        initMapData();
    }

    /**
     * Receives the "lat|lng" location string, an address that may be null when geocoding fails,
     * and a bitmap that is null when no map was ready.
     */
    public interface LocationDelegate {
        void didLocationSelect(String location, String address,Bitmap bitmap);
    }
}
