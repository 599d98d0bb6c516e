/*
 * Shows a searchable list of nearby places for a fans group and saves the chosen one as the
 * group's location. On construction it tries to resolve the current city from the device's last
 * known position or a first GPS fix, then sets up a LocationSearchLoader whose pages arrive in
 * onDataLoaded. Each search-bar edit clears the list and restarts the search with a new name
 * query, and the footer pulls further pages. Saving posts the selected address, or an empty one
 * when nothing is selected, and on success hands the model to the listener from setListener and
 * goes back.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.chat.search.SearchBarView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DividerDecoration;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StatusBarUtils;
import unnamed.DataListener;
import unnamed.UserManager;

/**
 * Receives result pages from the loader through the DataListener callbacks; only onDataLoaded acts
 * on them.
 */
public class NearbyLocationView extends FrameLayout implements DataListener.Listener<LocationModel>{
    private SearchBarView searchBar;
    private LocationSearchLoader locationLoader;
    private TextView saveButton;

    private WaSelectRecycleView<LocationModel> locationRecycleView;
    private  final RecycleFooterView footerView;

    /**
     * Holds the last search URL built from the search bar; it is handed to the loader on each
     * search.
     */
    private String requestUrl = "";

    /**
     * Locality from reverse geocoding, or "" until a position has been resolved; onDataLoaded
     * reads it to decide whether to insert the current-location row.
     */
    private String cityName = "";
    /**
     * Text last typed into the search bar; "" marks an unfiltered list, the only case that gets
     * the current-location row.
     */
    private String keyword = "";

    private LocationManager locationManager;
    private String locationProvider;
    private ArrayList<LocationModel> locationList;

    private ResultCallback2<LocationModel> resultCallback;

    private WaRecycleAdapter adapter;

    /**
     * Set only when no last known position was available and GPS updates were requested;
     * onDetachedFromWindow uses it to unregister.
     */
    private GpsLocationListener locationListener;

    public NearbyLocationView(@NonNull Context context, FansGroupModel model) {
        super(context);
        setBackgroundColor(Color.WHITE);

        // Runs before the loader is built, so a city resolved at once from a last known position
        // is already in cityName when it is passed in; a later GPS fix changes only this view's
        // field, not the String the loader received.
        getUrlFromLocation();

        requestUrl = "https://chatbot.api.example/group/map/shop/list/by/name?";
        locationLoader = new LocationSearchLoader(requestUrl, cityName);
        locationLoader.setDataListener(this);

        searchBar = new SearchBarView(context);
        // The watcher uses saveButton, adapter and footerView, which are assigned further down, so
        // it relies on the first edit coming after the constructor has returned.
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A new query invalidates the earlier results, so saving stays disabled until a
                // non-empty page of the new results arrives.
                saveButton.setTextColor(Color.LTGRAY);
                saveButton.setClickable(false);
                // Clearing the adapter makes the next onDataLoaded see an empty list, so it may
                // re-add the current-location row and scrolls back to the top.
                adapter.clear();
                footerView.reset();
                requestUrl = null;
                keyword = editable.toString();
                // An empty query requests the base URL with no parameters; otherwise the text is
                // URL-encoded, e.g. typing "a b" gives "...by/name?name=a%20b".
                if (editable.toString().equals("")) {
                    requestUrl = "https://chatbot.api.example/group/map/shop/list/by/name?";
                } else {
                    requestUrl = "https://chatbot.api.example/group/map/shop/list/by/name?name=" + Uri.encode(editable.toString());
                }
                locationLoader.search(requestUrl, editable.toString());
            }
        });

        searchBar.setHint("搜一搜当前位置");

        addView(searchBar);

        saveButton = new TextView(context);
        saveButton.setTextSize(16);
        saveButton.setText("保存");
        saveButton.setTextColor(Color.LTGRAY);
        saveButton.setClickable(false);
        saveButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // The first selected model is used; with no selection an address of "" is posted,
                // so saving without choosing a row still sends the request.
                List<LocationModel> list = locationRecycleView.getSelectModels();
                LocationModel locationModel;
                if (list == null || list.isEmpty()) {
                    locationModel = new LocationModel();
                    locationModel.setAddress("");
                }else{
                    locationModel = list.get(0);
                }
                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uid", UserManager.getInstance().getUserId());
                    jsonObject.put("group", model.groupId);
                    jsonObject.put("address", locationModel.getAddress());
                    final LocationModel selected = locationModel;
                    HttpClient.post("https://chatbot.api.example/group/location/put", jsonObject.toString(), new HttpClient.ResponseCallback() {
                        @Override
                        public void onResponse(Exception e, String data) {
                            // Transport errors, an empty body and a non-zero err_no all end here
                            // with the page left open; only err_no 0 reports back and navigates.
                            if (e != null || data == null) {
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.getInt("err_no");
                                if (code != 0) {
                                    return;
                                }
                                // Expects setListener to have been called before a save succeeds,
                                // since resultCallback is used without a check; the listener gets
                                // the posted model, including the empty-address one.
                                resultCallback.onResult(selected);
                                AppController.getInstance().goBack();
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        addView(saveButton);

        locationRecycleView = new WaSelectRecycleView<LocationModel>(context) {
            @Override
            protected WaSelectBaseRecycleItem<LocationModel> getSelectItemView(ViewGroup parent, int type) {
                // Every row type uses the same WaLocationItem.
                return new WaLocationItem(context);
            }
        };
        addView(locationRecycleView);

        footerView = new RecycleFooterView(context);
        footerView.setActionInterface(new FlowActions.ActionListener(){
            @Override
            public void onAction() {
                // The footer's action asks the loader for the next page of the current search;
                // results come back through onDataLoaded and are appended.
                locationLoader.loadMore();
            }
        });

        locationRecycleView.setFooterView(footerView);

        DividerDecoration divider = new DividerDecoration(context);
        divider.setShowLast(false);

        locationRecycleView.addItemDecoration(divider);

        // Cached so the watcher and onDataLoaded can clear and fill the list directly.
        adapter = locationRecycleView.getAdapter();

    }
    
    public void setListener(ResultCallback2<LocationModel> listener) {
        this.resultCallback = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The context must be an Activity for this cast; the status bar is white while the view is
        // attached and is set back to black on detach.
        StatusBarUtils.setStatusBarColor((Activity) getContext(), Color.WHITE);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        StatusBarUtils.setStatusBarColor((Activity) getContext(), Color.BLACK);
        // A page closed before the first fix stops listening for one.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Measuring with 0 specs lets the button take its own size before the search bar is fitted
        // beside it.
        saveButton.measure(0, 0);
        // The search bar gets the rest of the row minus one padding, e.g. width 1080, button 120
        // and padding 30 give 930; the list below takes the full width and the height left under
        // the bar.
        LayoutUtil.measure(searchBar, width - saveButton.getMeasuredWidth() - LayoutUtil.getDefaultPadding(), 0);
        LayoutUtil.measure(locationRecycleView, width, height - searchBar.getMeasuredHeight());

        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layout(searchBar, 0, 0);
        // The button sits right of the bar, centred in the bar's height plus the top offset, e.g.
        // bar 100, offset 60 and button 40 give a top of 60.
        LayoutUtil.layout(saveButton, searchBar.getRight(), (searchBar.getMeasuredHeight() + LayoutUtil.getTopOffset() - saveButton.getMeasuredHeight()) / 2);
        LayoutUtil.layout(locationRecycleView, 0, searchBar.getBottom());

    }

    @Override
    public void onStateChanged(boolean first, boolean clearAll) {

    }
    

    @Override
    public void onDataLoaded(ArrayList<LocationModel> arrayList) {
        // Read before the current-location row is added, so it marks the first page after a clear
        // and also decides the scroll to the top.
        boolean isEmpty = adapter.isEmpty();

        // The first page of an unfiltered list starts with the resolved city
        if (isEmpty && keyword.equals("") && cityName != null && !cityName.equals("")) {
            LocationModel currentLocation = new LocationModel();
            currentLocation.setAddress(cityName);
            currentLocation.setName("当前位置");
            adapter.add(currentLocation);
        }

        // The city row is added even when this page fails or is empty; a null list shows the
        // footer's error state and an empty one its end state, both without enabling saving.
        if (arrayList == null) {
            footerView.showError();
            return;
        }

        if (arrayList.isEmpty()) {
            footerView.showNoMore();
            return;
        }
        // Saving is enabled only once a page with results arrives; e.g. a first unfiltered page of
        // 3 places with a known city leaves 4 rows, the city first.
        saveButton.setTextColor(0xFF117BFD);
        saveButton.setClickable(true);
            
        adapter.addAll(arrayList);
        
        if (isEmpty) {
            locationRecycleView.scrollToPosition(0);
        }

    }

    @Override
    public void onItemChanged(LocationModel locationModel) {

    }

    /**
     * Without a location permission it only requests one (asynchronously) and returns; with
     * neither GPS nor network enabled it returns too. In both cases cityName stays "".
     */
    public void getUrlFromLocation() {
        // Either fine or coarse permission is enough to continue.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // This class does not handle the permission result, so a granted permission is only
            // used if getUrlFromLocation runs again; in the shown code only the constructor calls
            // it.
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 6);
            return;
        }
        locationManager = (LocationManager)getContext().getSystemService(getContext().LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers.
        List<String> accessibleProviders = locationManager.getProviders(true);
        if (accessibleProviders.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            if (accessibleProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                return;
            }
        }
        
        // The last known network location is tried first, GPS only as a fallback
        locationProvider = LocationManager.NETWORK_PROVIDER;
        
        // getLastKnownLocation returns null when the provider has no cached position, which drives
        // the fallbacks below.
        Location lastKnowLocation = locationManager.getLastKnownLocation(locationProvider);

        if (lastKnowLocation == null) {
            locationProvider = LocationManager.GPS_PROVIDER;

            lastKnowLocation = locationManager.getLastKnownLocation(locationProvider);

        }

        if (lastKnowLocation != null) {
            // A cached position resolves the city right away, before the constructor creates the
            // loader.
            resolveCityName(lastKnowLocation);
        } else {


            locationListener = new GpsLocationListener();
            // Minimum interval 0 ms and minimum distance 10 m; the listener removes itself after
            // the first fix, or when the page detaches.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);

        }
    }

    /**
     * Reverse-geocodes to at most one address in the default locale; returns null for a null
     * location or when the lookup throws, and may return an empty list.
     */
    private List<Address> geocodeLocation(final Location location) {
        List<Address> addresses = null;
        if (location != null) {
            try {
                final Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
        return addresses;
    }

    /**
     * Only cityName is updated, from the first address's locality; with no addresses it keeps its
     * earlier value, and a null locality is tolerated by onDataLoaded's null check.
     */
    private void resolveCityName(Location location) {

        ArrayList<Long> ids = new ArrayList<>();

        locationList = new ArrayList<>();

        List<Address> addresses = geocodeLocation(location);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            String fullAddress = address.getAddressLine(0);
            cityName = address.getLocality();


        }

    }

    /**
     * Handles the pending GPS request: the first non-null fix unregisters it, so later fixes do
     * not geocode again, and resolves the city. If the fix arrives after the first page has
     * loaded, the current-location row appears only on a later unfiltered load into an empty list.
     */
    private final class GpsLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(final Location location) {
            
            if (location == null) return;
            locationManager.removeUpdates(locationListener);
            
            resolveCityName(location);
            
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }
    }

}
