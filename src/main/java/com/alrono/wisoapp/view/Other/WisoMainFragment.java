/*
 * Main screen that hosts two child tabs, a device list and a history list, in a FragmentTabHost,
 * and restyles the tab headers whenever the selection changes. While its view exists it subscribes
 * to the default EventBus, where CommandEvents switch tabs or start a location-settings check.
 * Building the view closes the loading spinner, connects a Google API client with the location
 * API, checks location settings and checks Play services availability. On resume it turns
 * Bluetooth on if it is off, showing LoadingDialog meanwhile. The info button posts an event
 * asking for the user profile fragment.
 */
package com.alrono.wisoapp.view.Other;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.view.DeviceList.DeviceListFragment;
import com.alrono.wisoapp.view.HistoryList.HistoryListFragment;
import com.alrono.wisoapp.view.Information.UserProfileFragment;
import com.directau.fyndralert.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import de.greenrobot.event.EventBus;

public class WisoMainFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks
{
	/**
	 * Tab tags; the device tab is added first (index 0) and history second (index 1), and
	 * onTabChanged compares against TAB_DEVICE.
	 */
	public static final String TAB_DEVICE = "tab.device";
	public static final String TAB_HISTORY = "tab.history";
	private FragmentTabHost mTabHost;
    private AQuery aq;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True while a settings check is in flight, so repeat requests are dropped until its result
     * arrives.
     */
    private boolean isLocationRequestShow = false;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Returns false when Play services is not usable, first showing the library's error dialog
     * with request code 9000 if the user can resolve the problem.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();

        int status = instance.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        if (status != ConnectionResult.SUCCESS)
        {
            if (instance.isUserResolvableError(status))
            {
                Dialog errorDialog = instance.getErrorDialog(getActivity(), status, 9000);
                errorDialog.show();
            }
            return false;
        }

        return true;
    }

    /**
     * Builds and connects the client only once; later calls keep the existing one. connect()
     * returns at once, and onConnected or onConnectionSuspended arrive later on this fragment.
     */
    private void connectGoogleApiClient()
    {
        if (mGoogleApiClient == null)
        {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                        }
                    })
                    .build();

            mGoogleApiClient.connect();
        }
    }

    /**
     * Checks whether device settings meet a high-accuracy request with a 30 s interval and a 5 s
     * fastest interval. If a change is needed, the system dialog is started with request code
     * 4001; its result goes to the activity.
     */
    private void requestLocationPermission()
    {
        if (!isLocationRequestShow)
        {
            isLocationRequestShow = true;

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder settingRequestBuilder = new LocationSettingsRequest.Builder();
            settingRequestBuilder.addLocationRequest(locationRequest);
            settingRequestBuilder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, settingRequestBuilder.build());
            pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>()
            {
                @Override
                public void onResult(LocationSettingsResult result)
                {
                    // Cleared first, so any outcome lets the next request through.
                    isLocationRequestShow = false;
                    final Status status = result.getStatus();
                    switch (status.getStatusCode())
                    {
                        // Only RESOLUTION_REQUIRED is acted on; every other status code ends the
                        // callback with nothing done.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try
                            {
                                status.startResolutionForResult(getActivity(), 4001);
                            } catch (IntentSender.SendIntentException ignored)
                            {
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * position follows the order of addTab calls, 0 for devices and 1 for history; each call sets
     * the header text in the default typeface at 20 dp.
     */
    private void setTabBackground(int position, int textColorId, int backgroundId)
    {
        mTabHost.getTabWidget().getChildAt(position).setBackground(getResources().getDrawable(backgroundId));
        TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(position).findViewById(android.R.id.title);
        tv.setTypeface(Typeface.DEFAULT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        tv.setTextColor(getResources().getColor(textColorId));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnected(Bundle bundle)
    {
    }

    /**
     * Reconnects the same client after a suspension, so the client object stays the one built in
     * connectGoogleApiClient.
     */
    @Override
    public void onConnectionSuspended(int reason)
    {
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getAdapter may return null on a device without Bluetooth, which onResume checks before
        // use.
        mBluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wiso_main, container, false);
        aq = new AQuery(getActivity(), view);

        // Registered with each view; the matching unregister is in onDestroyView.
        EventBus.getDefault().register(this);

        aq.id(R.id.info_button).clicked(this, "showUserProfile");

		mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
		// setup must run before addTab; child fragments go into real_tab_content under the child
		// fragment manager.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.real_tab_content);

		// The device tab receives this fragment's own arguments; the history tab gets none.
		mTabHost.addTab(
				mTabHost.newTabSpec(TAB_DEVICE).setIndicator(getResources().getString(R.string.str_devices)),
				DeviceListFragment.class,
				getArguments()
		);

		mTabHost.addTab(
				mTabHost.newTabSpec(TAB_HISTORY).setIndicator(getResources().getString(R.string.str_history)),
				HistoryListFragment.class,
				null
		);

		// Styled by hand here because the change listener is only attached below, so the first
		// selection never reaches it.
		setTabBackground(0, R.color.tab_gray, R.drawable.img_list_tab_selected);
		setTabBackground(1, R.color.tab_light_gray, R.drawable.img_list_tab_unselected);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				if(tabId.equals(TAB_DEVICE))
				{
					setTabBackground(0, R.color.tab_gray, R.drawable.img_list_tab_selected);
					setTabBackground(1, R.color.tab_light_gray, R.drawable.img_list_tab_unselected);
				}
				else
				{
					setTabBackground(0, R.color.tab_light_gray, R.drawable.img_list_tab_unselected);
					setTabBackground(1, R.color.tab_gray, R.drawable.img_list_tab_selected);
				}
			}
		});

		mTabHost.setCurrentTab(0);

        LoadingDialog.dismiss();

        // The client is created before requestLocationPermission, which passes it to
        // checkLocationSettings.
        connectGoogleApiClient();

        requestLocationPermission();

        checkPlayServices();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		mTabHost.setCurrentTab(-1);
        mTabHost.clearAllTabs();

        EventBus.getDefault().unregister(this);

		super.onDestroyView();

		// Cleared after unregistering, so onEventMainThread can no longer be called with a null
		// tab host.
		mTabHost = null;
	}

    @Override
    public void onDestroy()
    {
        // The client built once in connectGoogleApiClient is let go with the fragment.
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * EventBus delivers this on the main thread because of its onEventMainThread name; it only
     * arrives between register in onCreateView and unregister in onDestroyView. Other commands
     * fall through the switch.
     */
    public void onEventMainThread(final CommandEvent event)
    {
        switch (event.command)
        {
            case POP_TO_HISTORY:
                mTabHost.setCurrentTab(1);
                break;
            case POP_TO_DEVICE_LIST:
                mTabHost.setCurrentTab(0);
                break;
            case CREATE_LOCATION_REQUEST:
                requestLocationPermission();
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Tab clicks are blocked while paused and enabled again in onResume.
        mTabHost.getTabWidget().setEnabled(false);
    }

	@Override
	public void onResume()
	{
		super.onResume();

		mTabHost.getTabWidget().setEnabled(true);

        if (mBluetoothAdapter != null)
        {
            // enable() switches the radio on without asking the user and returns before it is on.
            // The spinner uses the default five-second timeout, since show(context) passes 5000.
            if (!mBluetoothAdapter.isEnabled())
            {
                LoadingDialog.show(getActivity());
                mBluetoothAdapter.enable();
            }
        }
	}

	/**
	 * With no body and no super call, nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

    /**
     * Called by AQuery through the method name given to clicked. The new UserProfileFragment
     * travels in the event together with its simple class name.
     */
    public void showUserProfile(View caller)
    {
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT, new UserProfileFragment(), UserProfileFragment.class.getSimpleName()));
    }
}
