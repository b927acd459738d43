/*
 * Loads, caches and searches a tree of EBayLocation nodes, and finds the device's position.
 * getLocations downloads and parses the list, keeps the root level in mLocations and saves it
 * through MemoryUtils; getLocationFromCache restores it when still null. The lookups, nearest-leaf
 * search and ancestor path walk that tree depth first, so it must be loaded first. searchLocation
 * queries Foursquare instead and leaves the cache alone, while MyLocation listens to GPS and
 * network providers and falls back to the last known fix after 20 seconds.
 */
package com.ebay.kijiji.manager.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.crittercism.app.Crittercism;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.model.location.EBayLocation;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.parser.location.EBayLocationXMLParser;
import com.ebay.kijiji.parser.location.FourSquareLocationJSONParser;
import com.ebay.kijiji.utils.MemoryUtils;
import com.squareup.okhttp.ResponseBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EBayLocationManager {

    /**
     * Created lazily by the synchronized getInstance; the constructor is public too, and a
     * separately built instance has its own mLocations.
     */
    private static EBayLocationManager locationManager;
    /**
     * Root level of the tree; null until getLocations succeeds or getLocationFromCache finds saved
     * data. Lookups given a null list fall back to it.
     */
    private ArrayList<EBayLocation> mLocations;

    private ArrayList<String> networkTags;
    private static final String NETWORKFLAG = "EBayLocationManager";
    private static final int LOCATION_CACHE_TIME = 86400;//1 day

    public static synchronized EBayLocationManager getInstance() {
        if (locationManager == null) {
            locationManager = new EBayLocationManager();
        }
        return locationManager;
    }

    public EBayLocationManager() {
        init();
    }

    private void init() {
        networkTags = new ArrayList<String>();
    }

    /**
     * Reads the saved copy only while mLocations is null; returns null if nothing was saved.
     */
    public ArrayList<EBayLocation> getLocationFromCache() {
        if (mLocations == null) {
            mLocations = (ArrayList<EBayLocation>) MemoryUtils.getObjectData("KEY_CACHE_LOCATIONS");
        }
        return mLocations;
    }

    /**
     * Depth first, parent before children, comparing getIdName with equals, so the match is exact
     * and case-sensitive and the first in that order wins. A null list falls back to mLocations,
     * so one of the two must be non-null; null means no match.
     */
    public EBayLocation findLocationByName(ArrayList<EBayLocation> locations, String name) {
        if (locations == null) {
            locations = mLocations;
        }
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getIdName().equals(name)) {
                return locations.get(i);
            } else {
                if (locations.get(i).getChildrenCount() > 0) {
                    EBayLocation l = findLocationByName(locations.get(i).getChildren(), name);
                    if (l != null) {
                        return l;
                    }
                } else {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Searches mLocations directly, not through getLocationFromCache, so mLocations must already
     * be loaded.
     */
    public EBayLocation getLocationById(String id) {
        return getLocationById(mLocations, id);
    }

    /**
     * Same walk as findLocationByName, matching getId with equals.
     */
    public EBayLocation getLocationById(ArrayList<EBayLocation> locations, String id) {
        if (locations == null) {
            locations = mLocations;
        }
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getId().equals(id)) {
                return locations.get(i);
            } else {
                if (locations.get(i).getChildrenCount() > 0) {
                    EBayLocation l = getLocationById(locations.get(i).getChildren(), id);
                    if (l != null) {
                        return l;
                    }
                } else {
                    continue;
                }
            }
        }
        return null;
    }

    public void getLocations(final ObjectResponseHandler handler, EBayAPIRequestManager requestManager, String currentTag) {
        getLocations(handler, new EBayNetworkCache(true, LOCATION_CACHE_TIME), requestManager, currentTag);
    }

    public void getLocations(final ObjectResponseHandler handler, EBayNetworkCache cache, final EBayAPIRequestManager requestManager, final String currentTag) {
        // replace drops the .json suffix, leaving a path ending in /api/locations; this url also
        // goes to the parser and to error wrapping.
        final String url = "https://api.classifieds.example/api/locations.json".replace(".json", "");
        // The tag is registered before the request and removed in both callbacks after the handler
        // is told, so requestManager holds it while the call is in flight.
        requestManager.addRequest(currentTag);
        NetworkManager.getInstance().get(url,
                new ConnectionResponseHandler() {
                    @Override
                    public void onSuccess(ResponseBody body) {
                        final EBayLocationXMLParser parser = new EBayLocationXMLParser(EBayApplication.context);
                        try {
                            // mLocations and the saved copy are updated before the handler runs.
                            // An EBayResponseException from parsing passes through unchanged; any
                            // other exception is wrapped by createIOException with the url.
                            mLocations = parser.parseLocationList(body.byteStream(), url);
                            MemoryUtils.saveObjectData("KEY_CACHE_LOCATIONS", mLocations);
                            handler.onSuccess(mLocations);
                        } catch (EBayResponseException eBayResponseException) {
                            handler.onFailure(eBayResponseException);
                        } catch (Exception e) {
                            handler.onFailure(EBayResponseManager.getInstance().createIOException(e, url));
                        }
                        requestManager.removeRequest(currentTag);
                    }

                    @Override
                    public void onFailure(EBayResponseException eBayResponseException) {
                        handler.onFailure(eBayResponseException);
                        requestManager.removeRequest(currentTag);
                    }
                }, cache, NetworkManager.getInstance().getAuthorizationHeader(),requestManager.getAbsoluteRequestTag(currentTag));
    }

    /**
     * A non-null query adds near=Singapore and the URL-encoded query, or only near=Singapore if
     * encoding throws; a null query adds neither. For example, query cafe with lat 1.3 and lng
     * 103.8 appends &near=Singapore&query=cafe&ll=1.3,103.8.
     */
    public void searchLocation(String query, float lat, float lng,
                               final ObjectResponseHandler<List<EBayLocation>> handler, final EBayAPIRequestManager requestManager, final String currentTag) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://api.foursquare.com/v2/venues/search?client_id=FOURSQUARE_CLIENT_ID_PLACEHOLDER"
                + "&client_secret=FOURSQUARE_CLIENT_SECRET_PLACEHOLDER&v=20140806&m=foursquare");
        if (query != null) {
            try {
                builder.append("&near=Singapore&query=" + URLEncoder.encode(query, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                builder.append("&near=Singapore");
            }
        }
        // -1 marks a missing coordinate; ll is added only when neither is -1, so a single real
        // value is dropped.
        if (lat != -1 && lng != -1) {
            builder.append("&ll=" + lat + "," + lng);
        }
        // The parsed list goes straight to the handler and is not stored. On success the tag is
        // removed after the handler runs, on failure before it.
        final FourSquareLocationJSONParser parser = new FourSquareLocationJSONParser(EBayApplication.context);
        requestManager.addRequest(currentTag);
        NetworkManager.getInstance().get(builder.toString(), new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody body) {
                handler.onSuccess(parser.parseLocationList(body.byteStream()));
                requestManager.removeRequest(currentTag);
            }

            @Override
            public void onFailure(EBayResponseException eBayResponseException) {
                requestManager.removeRequest(currentTag);
                handler.onFailure(eBayResponseException);
            }
        }, new EBayNetworkCache(true), NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag));
    }

    /**
     * Result state of the last nearest search, shared across calls. findNearestLocation resets
     * only minDistance, so if the tree has no leaf, the previous result, or null, is returned.
     */
    EBayLocation nearestLocation;
    float minDistance = -1;

    /**
     * Needs getLocationFromCache to return a non-null list.
     */
    public EBayLocation findNearestLocation(EBayLocation location) {
        minDistance = -1;
        computeNearestLocation(getLocationFromCache(), location);
        return nearestLocation;
    }

    private void computeNearestLocation(List<EBayLocation> locations, EBayLocation location) {
        for (EBayLocation l : locations) {
            Location loc = new Location("point A");
            loc.setLatitude(location.getLatitude());
            loc.setLongitude(location.getLongitude());
            Location nextLoc = new Location("point B");
            nextLoc.setLatitude(l.getLatitude());
            nextLoc.setLongitude(l.getLongitude());
            // distanceTo gives meters. For leaves met at 800 m then 300 m, the first is taken
            // while minDistance is -1 and the second replaces it since 300 < 800; nodes with
            // children are searched but never chosen.
            float distance = loc.distanceTo(nextLoc);
            // Only leaves (no children) are candidates; -1 means no candidate yet, so the
            // first leaf is always taken.
            if ((distance < minDistance ||
                    minDistance == -1) && l.getChildrenCount() == 0) {
                minDistance = distance;
                nearestLocation = l;
            }
            if (l.getChildren() != null) {
                computeNearestLocation(l.getChildren(), location);
            }
        }
    }

    /**
     * get the location of user
     */
    public MyLocation getMyLocation() {
        // Each call returns a fresh MyLocation with its own listeners, timer and flags.
        return new MyLocation();
    }

    /**
     * Walks parent links up from the node with locationId, inserting each id at index 0 so the
     * root comes first: root R with child C holding leaf L gives [R, C, L] for L. An unknown id
     * gives an empty list; an exception, such as from an unloaded cache, is reported to
     * Crittercism and the list built so far is returned.
     */
    public ArrayList<String> getLocationPathIDs(String locationId) {
        ArrayList<String> ids = new ArrayList<String>();
        try {
            EBayLocation loc = getLocationById(getLocationFromCache(), locationId);
            if (loc != null) {
                ids.add(0, loc.getId());
                while (loc.getParent() != null) {
                    ids.add(0, loc.getParent().getId());
                    loc = loc.getParent();
                }
            }
        } catch (Exception e) {
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * default location of Singapore
     */
    public EBayLocation getDefaultLocation() {
        // Builds a new standalone node on each call, with no parent and an empty children list.
        EBayLocation location = new EBayLocation();
        location.setId("2800008");
        location.setIdName("Singapore");
        location.setAddress("");
        location.setChildren(new ArrayList<EBayLocation>());
        location.setParent(null);
        location.setLocalizedName("Singapore");
        location.setLatitude(1.2894114f);
        location.setLongitude(103.85273f);
        return location;
    }

    /**
     * The location passed to gotLocation can be null when no fix was found.
     */
    public abstract static class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /**
     * The fields are shared by getLocation, both listeners and the timer task; lm is kept across
     * calls while the flags and timer are set by each getLocation.
     */
    public class MyLocation {
        Timer timer1;
        LocationManager lm;
        LocationResult locationResult;
        boolean gps_enabled = false;
        boolean network_enabled = false;

        /**
         * Returns false when neither provider is enabled or neither location permission is
         * granted; a failing provider check leaves that flag false. Otherwise it registers each
         * enabled provider for every update (0 ms, 0 m), starts a 20000 ms timer and returns true,
         * and the position arrives later through result.
         */
        public boolean getLocation(Context context, LocationResult result) {
            locationResult = result;
            if (lm == null)
                lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            if (!gps_enabled && !network_enabled) {
                return false;
            }

            // Permission is checked against EBayApplication.context, not the context argument.
            if (ActivityCompat.checkSelfPermission(EBayApplication.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(EBayApplication.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (gps_enabled)
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            if (network_enabled)
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
            timer1 = new Timer();
            timer1.schedule(new GetLastLocation(), 20000);
            return true;
        }

        /**
         * The first GPS fix cancels the timer, delivers the location and unregisters both
         * listeners; if permission is gone by then, both stay registered.
         */
        LocationListener locationListenerGps = new LocationListener() {
            public void onLocationChanged(Location location) {
                timer1.cancel();
                locationResult.gotLocation(location);
                try {
                    if (ActivityCompat.checkSelfPermission(EBayApplication.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(EBayApplication.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    lm.removeUpdates(this);
                    lm.removeUpdates(locationListenerNetwork);
                } catch (Exception e) {
                }
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        /**
         * Same steps as the GPS listener, for the network provider.
         */
        LocationListener locationListenerNetwork = new LocationListener() {
            public void onLocationChanged(Location location) {
                timer1.cancel();
                locationResult.gotLocation(location);
                try {
                    if (ActivityCompat.checkSelfPermission(EBayApplication.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(EBayApplication.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    lm.removeUpdates(this);
                    lm.removeUpdates(locationListenerGps);
                } catch (Exception e) {
                }
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        /**
         * Runs on the Timer's own background thread, so gotLocation is called off the main thread
         * here. It unregisters both listeners and reports the newest last known fix of the enabled
         * providers; without permission it returns without reporting.
         */
        class GetLastLocation extends TimerTask {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(EBayApplication.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(EBayApplication.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                lm.removeUpdates(locationListenerGps);
                lm.removeUpdates(locationListenerNetwork);

                Location net_loc = null, gps_loc = null;
                if (gps_enabled)
                    gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (network_enabled)
                    net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                //if there are both values use the latest one
                if (gps_loc != null && net_loc != null) {
                    // With equal fix times the network fix wins, since the test is strictly
                    // greater.
                    if (gps_loc.getTime() > net_loc.getTime())
                        locationResult.gotLocation(gps_loc);
                    else
                        locationResult.gotLocation(net_loc);
                    return;
                }

                if (gps_loc != null) {
                    locationResult.gotLocation(gps_loc);
                    return;
                }
                if (net_loc != null) {
                    locationResult.gotLocation(net_loc);
                    return;
                }
                // Neither enabled provider has a last known fix.
                locationResult.gotLocation(null);
            }
        }
    }
}
