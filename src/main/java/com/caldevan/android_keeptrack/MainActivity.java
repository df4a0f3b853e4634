/*
 * Shows the user's tracked cars on a Google map, with a horizontal car list, a details panel for
 * the selected car, route history and stops over a chosen date range, and an address search.
 * onCreate checks the lock and login state, loads cars from local storage (or none in child mode)
 * and asks for the map. onMapLoaded then places markers and starts a PositionsDownloaderTask, or
 * in child mode pins the latest locally stored stop. Background AsyncTasks call SkyFMSApiClient,
 * parse the XML on the worker thread and apply results on the UI thread. The loadingState counter
 * they share drives the spinners. Tracking-service broadcasts are received only between onResume
 * and onPause and update the drawer header.
 */
package com.caldevan.android_keeptrack;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.caldevan.android_keeptrack.components.CarsParser;
import com.caldevan.android_keeptrack.components.MyLinearLayoutManager;
import com.caldevan.android_keeptrack.components.SkyFMSApiClient;
import com.caldevan.android_keeptrack.database.CarsDatasource;
import com.caldevan.android_keeptrack.database.PositionsDatasource;
import com.caldevan.android_keeptrack.helpers.GeoHelper;
import com.caldevan.android_keeptrack.helpers.MapUtils;
import com.caldevan.android_keeptrack.helpers.MathHelper;
import com.caldevan.android_keeptrack.locationFinder.AddressResultsDialogFragment;
import com.caldevan.android_keeptrack.locationFinder.GeocodeRepository;
import com.caldevan.android_keeptrack.locationFinder.StreetListItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, CarMapListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLoadedCallback, AddressResultsDialogFragment.Listener {

	private static final String TAG = MainActivity.class.getName();

	/**
	 * Delay in milliseconds before retrying when there is no data: setMarkers schedules a new
	 * download and showChildModePosition schedules a new local lookup.
	 */
	public static final int GET_POSITIONS_RETRY_TIMEOUT = 5000;
	/**
	 * Upper bound applied after the camera is fitted to a bounds box, so a single point or a tight
	 * cluster does not end up at the map's maximum zoom.
	 */
	public static final int MAX_AUTO_ZOOM = 16;
	/**
	 * Zoom used to centre one car; onCarSelected keeps the current zoom only when it is already at
	 * or above this value, and child mode uses it directly.
	 */
	public static final int MIN_SINGLE_MARKER_ZOOM = 13;

	/**
	 * Read once in onCreate; changing it takes effect only when the activity is created again.
	 */
	public static final String PREF_KEY_CHILD_MODE = "pref_child_mode";

	public boolean childMode;

	/**
	 * True between onResume and onPause. Retry timers are scheduled only while it is set, so no
	 * retry is queued for a paused screen. It starts as true, so retries scheduled before the
	 * first onResume are allowed.
	 */
	boolean mActive = true;

	/**
	 * A cancelled java.util.Timer cannot take new tasks, so each retry replaces this field with a
	 * fresh Timer, and onPause cancels whichever one is current.
	 */
	Timer mPositionsGetterTimer = new Timer();

	/**
	 * Actions exchanged with the tracking service; the receivers below are registered in onResume
	 * and unregistered in onPause.
	 */
	public static final String BROADCAST_TRACKING_DATA = "com.caldevan.keeptrack.BROADCAST_TRACKING_DATA";
	public static final String BROADCAST_TRACKING_STARTED = "com.caldevan.keeptrack.BROADCAST_TRACKING_STARTED";
	public static final String BROADCAST_TRACKING_STOPPED = "com.caldevan.keeptrack.BROADCAST_TRACKING_STOPPED";
	public static final String BROADCAST_LOGIN_REQUIRED = "com.caldevan.keeptrack.BROADCAST_LOGIN_REQUIRED";
	public static final String BROADCAST_TRACKING_STATUS = "com.caldevan.keeptrack.BROADCAST_TRACKING_STATUS";

	/**
	 * Extra keys are built from the action name, e.g.
	 * "com.caldevan.keeptrack.BROADCAST_TRACKING_STATUS.state".
	 */
	public static final String EXTRA_TRACKING_STATUS_STATE = BROADCAST_TRACKING_STATUS + ".state";
	/**
	 * The reason extra holds one of the TRACKING_STATUS_REASON_* codes; any other value, including
	 * the default 0, leaves the reason line empty.
	 */
	public static final String EXTRA_TRACKING_STATUS_REASON = BROADCAST_TRACKING_STATUS + ".reason";

	/**
	 * Codes matched in setTrackingStatus to pick the "stopped because" message.
	 */
	public static final int TRACKING_STATUS_REASON_BATTERY = 1;
	public static final int TRACKING_STATUS_REASON_LOCATION_SERVICES = 2;
	public static final int TRACKING_STATUS_REASON_WORK_TIME = 3;

	/**
	 * Static filters shared by every instance; they only describe actions, so sharing them across
	 * activities holds no per-screen state.
	 */
	public static IntentFilter trackingDataIntentFilter = new IntentFilter(BROADCAST_TRACKING_DATA);
	public static IntentFilter trackingStartedIntentFilter = new IntentFilter(BROADCAST_TRACKING_STARTED);
	public static IntentFilter trackingStoppedIntentFilter = new IntentFilter(BROADCAST_TRACKING_STOPPED);
	public static IntentFilter loginRequiredIntentFilter = new IntentFilter(BROADCAST_LOGIN_REQUIRED);
	public static IntentFilter trackingStatusIntentFilter = new IntentFilter(BROADCAST_TRACKING_STATUS);

	/**
	 * Stays null until onMapReady, so the methods that touch it either check for null or assert
	 * it.
	 */
	private GoogleMap map;

	private TextView trackingStatusName;
	private TextView trackingStatusReason;
	private View trackingStatus;

	/**
	 * Looked up in both directions: from a car to its marker in onCarSelected, and from a marker
	 * to its car in onMarkerClick.
	 */
	private MarkerKeeper markers = new MarkerKeeper();

	/**
	 * The list position of a car decides its colour: getPinBitmap(i), getIconBitmap(i) and
	 * getColorForCar all index the same markers colour array. PositionsDownloaderTask replaces the
	 * whole list.
	 */
	private ArrayList<Car> cars = new ArrayList<>();

	private SupportMapFragment mapFragment;

	private CarsAdapter adapter;
	private TextView lastUpdate;

	private View details;
	private TextView detailsName;
	private TextView detailsAddress;
	private TextView detailsAgo;
	private View detailsLoadingIndicator;

	/**
	 * Null while the details panel is closed. Async results compare their car's id with this one
	 * and are dropped when the selection has changed.
	 */
	public Car selectedCar;

	private CarsDatasource carsDatasource;

	private PositionsDatasource positionsDatasource;

	/**
	 * The history line and the numbered stop markers form one overlay, and clearHistoryStops
	 * removes both together.
	 */
	private Polyline historyPolyline;
	private ArrayList<Marker> stopsMarkers = new ArrayList<>();

	/**
	 * Number of loads still running: +1 on start and -1 on finish through loadingInProgress.
	 * Reload and date-range queries start only when it is 0.
	 */
	public int loadingState = 0;

	private View mapLoadingIndicator;

	/**
	 * The only marker in child mode; it is removed and created again on each refresh.
	 */
	private Marker mChildMarker;

	/**
	 * Indefinite, so it stays visible until data arrives and setMarkers or showChildModePosition
	 * dismisses it.
	 */
	public Snackbar mNoDataSnackbar;
	private View mCarMenuIcon;

	/**
	 * Each receiver only forwards to a public handler, so the handling logic lives in ordinary
	 * methods.
	 */
	private BroadcastReceiver trackingDataBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			onTrackingDataBroadcast(context, intent);
		}
	};
	private BroadcastReceiver trackingStartedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			onTrackingStartedBroadcast(context, intent);
		}
	};
	private BroadcastReceiver trackingStoppedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			onTrackingStoppedBroadcast(context, intent);
		}
	};
	private BroadcastReceiver loginRequiredBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			onLoginRequiredBroadcast(context, intent);
		}
	};

	private BroadcastReceiver trackingStatusBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			onTrackingStatusBroadcast(context, intent);
		}
	};
	ActionBarDrawerToggle toggle;
	DrawerLayout drawer;

	private EditText editAddressSearch;
	/**
	 * Switches the action bar between its title and the search_bar custom view; back press and the
	 * menu action both toggle it.
	 */
	private boolean isAddressSearchOpened = false;

	/**
	 * At most one search result pin exists; it is replaced on every found address and removed when
	 * the search bar closes.
	 */
	private Marker foundAddressMarker = null;
	/**
	 * Set in onPrepareOptionsMenu. handleMenuAddressSearch swaps its icon, so the options menu
	 * must have been prepared before searching.
	 */
	private MenuItem addressSearchMenuAction;

	/**
	 * Holds the geocoding subscriptions so that onDestroy can cancel them.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Registers the receivers and then asks the service for its status, because status broadcasts
	 * sent while the activity was paused were never received.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mActive = true;
		registerReceiver(trackingDataBroadcastReceiver, trackingDataIntentFilter);
		registerReceiver(trackingStartedBroadcastReceiver, trackingStartedIntentFilter);
		registerReceiver(trackingStoppedBroadcastReceiver, trackingStoppedIntentFilter);
		registerReceiver(loginRequiredBroadcastReceiver, loginRequiredIntentFilter);
		registerReceiver(trackingStatusBroadcastReceiver, trackingStatusIntentFilter);
		sendBroadcast(new Intent("com.caldevan.keeptrack.BROADCAST_REQUEST_STATUS"));
	}

	/**
	 * Unregisters the same five receivers that onResume registered. It also cancels any pending
	 * retry, so no download or local lookup fires while the screen is not visible.
	 */
	@Override
	protected void onPause() {
		mActive = false;
		unregisterReceiver(trackingDataBroadcastReceiver);
		unregisterReceiver(trackingStartedBroadcastReceiver);
		unregisterReceiver(trackingStoppedBroadcastReceiver);
		unregisterReceiver(loginRequiredBroadcastReceiver);
		unregisterReceiver(trackingStatusBroadcastReceiver);
		mPositionsGetterTimer.cancel();
		mPositionsGetterTimer.purge();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A pending address search must not reach this activity once it is gone.
		disposables.clear();
		super.onDestroy();
	}

	/**
	 * Returns early when locked or not logged in. In that case no layout is set and fields such as
	 * the adapter and datasources stay null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (locked) return;

		if (!isLoggedIn()) {
			navigateToLogin();
			return;
		}

		childMode = settings.getBoolean(PREF_KEY_CHILD_MODE, false);
		Log.wtf(TAG, "child mode: " + childMode);
		carsDatasource = new CarsDatasource();
		// In child mode the car list stays empty. Otherwise the locally stored active cars are
		// shown at once, before the first download finishes.
		cars = childMode ? new ArrayList<Car>() : carsDatasource.findAllActive();

		positionsDatasource = new PositionsDatasource();

		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.title_map);

		drawer = findViewById(R.id.drawer_layout);
		toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// The status area in the drawer header opens the dashboard section of the settings.
		trackingStatus = navigationView.getHeaderView(0).findViewById(R.id.tracking_status);
		trackingStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
				intent.putExtra(SettingsActivity.EXTRA_SECTION, SettingsActivity.SECTION_DASHBOARD);
				startActivity(intent);
			}
		});
		TextView loginName = navigationView.getHeaderView(0).findViewById(R.id.login_name);
		loginName.setText(settings.getString("username", "-"));
		lastUpdate = navigationView.getHeaderView(0).findViewById(R.id.last_update);
		trackingStatusName = navigationView.getHeaderView(0).findViewById(R.id.tracking_status_name);
		trackingStatusReason = navigationView.getHeaderView(0).findViewById(R.id.tracking_status_reason);
		// Shows the stored service state with no reason first; the status request broadcast just
		// below lets the service replace it with live values.
		setTrackingStatus(settings.getBoolean("service_active", false), 0);
		sendBroadcast(new Intent("com.caldevan.keeptrack.BROADCAST_REQUEST_STATUS"));

		navigationView.getMenu().getItem(0).setChecked(true);

		// Created once and shown or dismissed as data appears and disappears.
		mNoDataSnackbar = Snackbar.make(findViewById(R.id.container), R.string.no_data_wait, Snackbar.LENGTH_INDEFINITE);

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// Map setup continues in onMapReady and then in onMapLoaded.
		mapFragment.getMapAsync(this);
		mapLoadingIndicator = findViewById(R.id.loading_indicator_map);

		adapter = new CarsAdapter(this);
		RecyclerView carsList = findViewById(R.id.cars_list);
		// The adapter and the cars field point to the same list until PositionsDownloaderTask
		// hands a new list to both.
		adapter.setData(cars);
		carsList.setAdapter(adapter);

		MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		carsList.setLayoutManager(layoutManager);

		details = findViewById(R.id.details);
		detailsName = findViewById(R.id.name);
		detailsAgo = findViewById(R.id.ago);
		detailsAddress = findViewById(R.id.location);
		detailsLoadingIndicator = findViewById(R.id.loading_indicator_details);
		((ProgressBar) detailsLoadingIndicator).getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);

		TextView detailsChat = findViewById(R.id.action_chat);
		mCarMenuIcon =  findViewById(R.id.action_car_menu);

		findViewById(R.id.action_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDatePickerDialog();
			}
		});

		detailsChat.setVisibility(View.INVISIBLE);

		detailsChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.wtf(TAG, "tap tap tap 2");
				Toast.makeText(getBaseContext(), R.string.not_implemented_yet, Toast.LENGTH_SHORT).show();
			}
		});

		// Popup for the selected car. Reload runs only when nothing is loading and child mode is
		// off. Requesting a location with no selected car passes a null name, and
		// PositionRequesterTask then reports failure.
		mCarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Returning true marks the item as handled; unknown items fall through to
						// false.
						boolean state = true;
						switch (item.getItemId()) {
							case R.id.action_reload: //only works in non child mode
								if (loadingState == 0 && !childMode) {
									new PositionsDownloaderTask().execute();
								}
								break;
							case R.id.action_request_location:
								onPositionRequested(selectedCar);
								break;
							default:
								state = false;
						}
						return state;
					}
				});
				popupMenu.inflate(R.menu.car_menu);
				popupMenu.show();
			}
		});
	}

	/**
	 * Keeps a reference to the search menu item each time the menu is prepared, so the search
	 * toggle can change its icon.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// every time popup is opened
		addressSearchMenuAction = menu.findItem(R.id.action_search_address);
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.overview_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Unlike the car popup, this path does not check loadingState. In child mode it
            // re-reads the latest local stop instead of downloading.
            case R.id.action_reload:
				if (!childMode) {
					new PositionsDownloaderTask().execute();
				} else {
					showChildModePosition();
				}
                return true;
			// Asks the location service, by broadcast, to send a position now. The break leads to
			// the final return true.
			case R.id.action_force_send_loc: {
				Intent intent = new Intent("com.caldevan.keeptrack.locationService.action_location_request");
				sendBroadcast(intent);
				break;
			}
			// Asks for confirmation first; the negative button has no action beyond closing the
			// dialog.
			case R.id.action_sos: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.do_you_want_send_sos)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Toast.makeText(getBaseContext(), R.string.this_feature_is_not_implemented_yet, Toast.LENGTH_SHORT).show();
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				// Create the AlertDialog object
				AlertDialog alert = builder.create();
				// show it
				alert.show();
				break;
			}
			case R.id.action_search_address:
				handleMenuAddressSearch();
				break;
            default:
                return super.onOptionsItemSelected(item);
        }
		return true;
	}

	/**
	 * Toggles the search bar. Closing restores the title, hides the keyboard, removes the
	 * found-address pin and sets the search icon. Opening installs a fresh search_bar view, wires
	 * its search key, focuses it, shows the keyboard and sets the close icon.
	 */
	protected void handleMenuAddressSearch() {
		ActionBar action = getSupportActionBar(); //get the actionbar

		if(isAddressSearchOpened){ //test if the search is open
			action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
			action.setDisplayShowTitleEnabled(true); //show the title in the action bar

			//hides the keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// editAddressSearch is assigned when the bar opens, and this branch runs only after an
			// open, so it is set here.
			imm.hideSoftInputFromWindow(editAddressSearch.getWindowToken(), 0);

			// removing searched marker from map
			if (foundAddressMarker != null) {
				foundAddressMarker.remove();
			}

			//add the search icon in the action bar
			addressSearchMenuAction.setIcon(getResources().getDrawable(R.drawable.ic_search_white_24dp));

			isAddressSearchOpened = false;
		} else { //open the search entry

			action.setDisplayShowCustomEnabled(true); //enable it to display a
			// custom view in the action bar.
			action.setCustomView(R.layout.search_bar);//add the custom view
			action.setDisplayShowTitleEnabled(false); //hide the title

			// The custom view is inflated again on every open, so the editor listener is attached
			// to the new field each time.
			editAddressSearch = action.getCustomView().findViewById(R.id.address_search); //the text editor

			//this is a listener to do a search when the user clicks on search button
			editAddressSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the keyboard's search action runs a query. Other editor actions return
					// false so the default handling still applies.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						searchAddress(editAddressSearch.getText().toString());

						//hides the keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editAddressSearch.getWindowToken(), 0);

						handled = true;
					}
					return handled;
				}
			});

			editAddressSearch.requestFocus();

			//open the keyboard focused in the edtSearch
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editAddressSearch, InputMethodManager.SHOW_IMPLICIT);


			//add the close icon
			addressSearchMenuAction.setIcon(getResources().getDrawable(R.drawable.ic_close_white_24dp));

			isAddressSearchOpened = true;
		}
	}

	/**
	 * Geocodes the text and delivers results on the main thread. doOnSubscribe adds the
	 * subscription to disposables and raises the loading count; completion or an error lowers it
	 * again.
	 */
	private void searchAddress(String addressText) {
		GeocodeRepository.getInstance().findAddress(addressText).observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(new Consumer<Disposable>() {
					@Override
					public void accept(Disposable disposable) throws Exception {
						disposables.add(disposable);

						loadingInProgress(true);
					}
				})
				.doOnComplete(new Action() {
					@Override
					public void run() throws Exception {
						loadingInProgress(false);
					}
				})
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object items) {
						// The emitted value is cast to a list of StreetListItem before it is
						// shown.
						showAddressCandidatesDialog((List<StreetListItem>) items);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable e) {
						Log.e(TAG, "address search failed", e);
						loadingInProgress(false);
					}
				});
	}

	private static final String FRAGMENT_ADDRESS_CANDIDATES_DIALOG = "fragment_dialog_address_candidates";

	/**
	 * With results, shows a picker dialog whose choice comes back through addressLocationFound.
	 * With none, closes the search bar (the toggle runs while it is open) and shows a toast.
	 */
	final void showAddressCandidatesDialog(List<StreetListItem> items) {
		if (items.size() > 0) {
			FragmentManager fm = getSupportFragmentManager();
			AddressResultsDialogFragment dialogFragment = AddressResultsDialogFragment.newInstance(items);
			dialogFragment.show(fm, FRAGMENT_ADDRESS_CANDIDATES_DIALOG);
		} else {
			handleMenuAddressSearch();
			Toast.makeText(this, R.string.overview_no_addresses_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces any earlier search pin, opens its info window and animates the camera to it at zoom
	 * 15.
	 */
	@Override
	public void addressLocationFound(String addressName, LatLng location) {
		if (foundAddressMarker != null) {
			foundAddressMarker.remove();
		}

		foundAddressMarker = map.addMarker(new MarkerOptions()
				.position(location)
				.title(addressName));

		foundAddressMarker.showInfoWindow();

		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(foundAddressMarker.getPosition(), 15);
		map.animateCamera(cu);
	}

	/**
	 * Updates the drawer header: background, label and icon follow the state, and the reason code
	 * picks a message. For example, status false with reason 2 shows the error background, the
	 * not-tracking label and the location-services message. The last-update line is then reset
	 * from the latest stored stop.
	 */
	public void setTrackingStatus(boolean status, int reason) {
		// The header views are null when onCreate returned before binding them.
		if (trackingStatusName != null) {
			if (status) {
				trackingStatus.setBackgroundResource(R.drawable.status_background);
				trackingStatusName.setText(getString(R.string.status_stracking));
				trackingStatusName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_start_18_8), null, null, null);
			} else {
				trackingStatus.setBackgroundResource(R.drawable.status_background_err);
				trackingStatusName.setText(getString(R.string.status_not_stracking));
				trackingStatusName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_stop_18_8), null, null, null);
			}
		}
		if (trackingStatusReason != null) {
			String msg = "";
			switch (reason) {
				case TRACKING_STATUS_REASON_BATTERY:
					msg = getString(R.string.stopped_because_battery);
					break;
				case TRACKING_STATUS_REASON_LOCATION_SERVICES:
					msg = getString(R.string.stopped_because_location_services);
					break;
				case TRACKING_STATUS_REASON_WORK_TIME:
					msg = getString(R.string.stopped_because_work_time);
					break;
			}
			trackingStatusReason.setText(msg);
		}
		// Overrides any "now" time set by onTrackingDataBroadcast with the time of the newest
		// stored stop, or with the dash when there is none.
		Position lastPos = positionsDatasource.getLatestStop();
		if (lastPos != null) {
			setLastUpdate(lastPos.getTime());
		} else {
			setLastUpdate(null);
		}
	}

	/**
	 * true unlocks the drawer and shows the hamburger icon. false locks the drawer closed and
	 * shows an up arrow whose click closes the details. onCarSelected and closeDetails switch
	 * between the two.
	 */
	public void setDrawerState(boolean isEnabled) {
		if (isEnabled) {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			toggle.setDrawerIndicatorEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			toggle.syncState();

		} else {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			toggle.setDrawerIndicatorEnabled(false);
			toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDetails();
				}
			});
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(false);
			toggle.syncState();
		}
	}

	/**
	 * Clears the selection and rebinds the list so the highlight disappears, then hides the panel
	 * and removes the history overlay.
	 */
	public void closeDetails() {
		setTitle(R.string.title_map);
		setDrawerState(true);
		selectedCar = null;
		adapter.notifyDataSetChanged();
		details.setVisibility(View.GONE);

		clearHistoryStops();
	}

	/**
	 * With a null date the text ends in " - "; the label comes from resources.
	 */
	public void setLastUpdate(Date date) {
		if (lastUpdate != null) {
			String s = getString(R.string.last_update) + ": ";
			if (date != null) {
				SimpleDateFormat df = new SimpleDateFormat("d. MMM HH:mm:ss");
				s += df.format(date);
			} else {
				s += " - ";
			}
			lastUpdate.setText(s);
		}
	}

	/**
	 * Only the arrival of data counts here; the intent's contents are not read.
	 */
	public void onTrackingDataBroadcast(Context context, Intent intent) {
		setLastUpdate(new Date());
	}

	public void onTrackingStartedBroadcast(Context context, Intent intent) {
	}

	public void onTrackingStoppedBroadcast(Context context, Intent intent) {
	}

	/**
	 * Missing extras fall back to false and 0, which shows "not tracking" with no reason line.
	 */
	public void onTrackingStatusBroadcast(Context context, Intent intent) {
		if (locked) return;
		boolean status = intent.getBooleanExtra(EXTRA_TRACKING_STATUS_STATE, false);
		int reason = intent.getIntExtra(EXTRA_TRACKING_STATUS_REASON, 0);
		setTrackingStatus(status, reason);
	}

	/**
	 * Markers are not placed yet; newLatLngBounds camera updates without a size need the map view
	 * to be laid out, so the work waits for onMapLoaded.
	 */
	@Override
	public void onMapReady(GoogleMap m) {
		map = m;
		map.setOnMapLoadedCallback(this);
	}

	/**
	 * Outside child mode, the cached cars are drawn first and a download refreshes them. The
	 * marker click listener is attached once this first placement has been started.
	 */
	@Override
	public void onMapLoaded() {
		if (!childMode) {
			setMarkers(cars);
			new PositionsDownloaderTask().execute();
		} else {
			showChildModePosition();
		}

		map.setOnMarkerClickListener(this);
	}

	/**
	 * Removes the previous child marker so that only one exists, then pins the latest local stop
	 * with palette colour 0 and centres on it at MIN_SINGLE_MARKER_ZOOM.
	 */
	public void showChildModePosition() {
		if (mChildMarker != null) {
			mChildMarker.remove();
			mChildMarker = null;
		}
		// With no stored stop yet, the "no data" snackbar stays up and the check repeats every
		// GET_POSITIONS_RETRY_TIMEOUT ms while the activity is active.
		Position lastPosition = positionsDatasource.getLatestStop();
		if (lastPosition != null) {
			mNoDataSnackbar.dismiss();
			// The anchor (0.5, 1.0) puts the pin's bottom centre on the location.
			mChildMarker = map.addMarker(new MarkerOptions()
					.position(lastPosition.getLocation())
					.anchor(0.5f, 1.0f)
					.icon(BitmapDescriptorFactory.fromBitmap(getPinBitmap(0))));

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition.getLocation(), MIN_SINGLE_MARKER_ZOOM));
		} else {
			Log.wtf(TAG, "no position ");
			mNoDataSnackbar.show();
			if (mActive) {
				// Cancelling first also drops any retry already pending, so at most one retry is
				// queued.
				mPositionsGetterTimer.cancel();
				mPositionsGetterTimer = new Timer();
				mPositionsGetterTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The timer runs on its own thread; the map is changed on the UI thread only.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showChildModePosition();
							}
						});
					}
				}, GET_POSITIONS_RETRY_TIMEOUT);
			}
		}
	}

	/**
	 * Fetches the selected car's route between two dates and draws it as a polyline. Returns null
	 * when the request fails with an IOException, when the content is blank or when parsing fails;
	 * null makes onPostExecute show a toast.
	 */
	public class HistoryGetterTask extends AsyncTask<Date, Void, ArrayList<Line>> {

		private Car car;

		public HistoryGetterTask(Car c) {
			car = c;
		}

		@Override
		protected void onPreExecute() {
			loadingInProgress(true);
		}

		@Override
		protected void onPostExecute(ArrayList<Line> result) {
			// The user may have switched cars or closed the details while this ran, so only a
			// result for the still-selected car is drawn. The loading count is lowered in every
			// case.
			if (selectedCar != null && car.id.equals(selectedCar.id)) {
				if (result != null) {
					createHistoryPolyline(result);
				} else {
					Toast.makeText(getBaseContext(), R.string.could_not_get_hist_data, Toast.LENGTH_SHORT).show();
				}

			}
			loadingInProgress(false);
		}

		@Override
		protected ArrayList<Line> doInBackground(Date... args) {
			try {
				SkyFMSApiClient apiClient = new SkyFMSApiClient(getBaseContext());
				SkyFMSApiClient.SkyFMSResult response = apiClient.callGetHistory(car.regName, args[0], args[1]);
				if (response != null) {
					String result = response.content;
					if (result != null && !result.trim().equals("")) {
						return parse(result);
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "problem downloading history data", e);
				Crashlytics.logException(e);
			}

			return null;
		}

		/**
		 * Walks the pull-parser events and turns each "num" start tag into a Line. Attributes are
		 * read by position: 0 latitude, 1 longitude, 2 date-time, so the attribute order in the
		 * response matters. Any XML or IO error discards the whole list and returns null.
		 */
		public ArrayList<Line> parse(String xml) {
			ArrayList<Line> result = new ArrayList<>();
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));

				while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
					// A Line is created for every event but kept only when the current tag is
					// "num".
					Line l = new Line();
					if ((xpp.getEventType() == XmlPullParser.START_TAG) && (xpp.getName().equals("num"))) {
						result.add(l);
						l.setLat(xpp.getAttributeValue(0));
						l.setLon(xpp.getAttributeValue(1));
						l.setDateTime(xpp.getAttributeValue(2));
						l.setLocation();
					}
					xpp.next();
				}
			} catch (XmlPullParserException | IOException e) {
				Log.e(TAG, "could not parse the gethistory result", e);
				Crashlytics.logException(e);
				result = null;
			}
			return result;
		}
	}

	/**
	 * Fetches the stops for the same date range as HistoryGetterTask and draws them as numbered
	 * markers. A null result (IO failure or parse error) leads to a toast, and only a result for
	 * the still-selected car is drawn.
	 */
	public class StopPointsGetterTask extends AsyncTask<Date, Void, ArrayList<Stop>> {

		private Car car;

		public StopPointsGetterTask(Car c) {
			car = c;
		}

		@Override
		protected void onPreExecute() {
			loadingInProgress(true);
		}

		@Override
		protected void onPostExecute(ArrayList<Stop> result) {
			if (selectedCar != null && car.id.equals(selectedCar.id)) {
				if (result != null) {
					createStopsMarkers(result);
				} else {
					Toast.makeText(getBaseContext(), R.string.could_not_get_stops_data, Toast.LENGTH_SHORT).show();
				}

			}
			loadingInProgress(false);
		}

		@Override
		protected ArrayList<Stop> doInBackground(Date... args) {
			ArrayList<Stop> res = null;
			try {
				SkyFMSApiClient apiClient = new SkyFMSApiClient(getBaseContext());
				SkyFMSApiClient.SkyFMSResult response = apiClient.callGetStops(car.regName, args[0], args[1]);
				String result = response.content;
				if (!result.trim().equals("")) {
					res = parse(result);
				}
			} catch (IOException e) {
				Log.e(TAG, "problem downloading stops data", e);
				Crashlytics.logException(e);
			}

			return res;
		}

		/**
		 * Reads stop attributes by position, with index 7 skipped. Where the two trailing values
		 * sit depends on the count: with 11 attributes they are at 9 and 10, with 12 at 10 and 11,
		 * and with any other count they are left unset. Any exception, not only XML errors, turns
		 * the result into null.
		 */
		public ArrayList<Stop> parse(String xml) {
			ArrayList<Stop> result = new ArrayList<>();
			try {

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));

				long previousDate = 0;
				while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
					Stop stop = new Stop();
					if ((xpp.getEventType() == XmlPullParser.START_TAG) && (xpp.getName().equals("num"))) {
						result.add(stop);
						stop.setLat(xpp.getAttributeValue(0));
						stop.setLon(xpp.getAttributeValue(1));
						stop.setSt(xpp.getAttributeValue(2));
						stop.setEt(xpp.getAttributeValue(3));
						stop.setPt(xpp.getAttributeValue(4));
						stop.setAi(xpp.getAttributeValue(5));
						stop.setOi(xpp.getAttributeValue(6));
						stop.setTravDist(xpp.getAttributeValue(8));
						if (xpp.getAttributeCount() == 11) {
							stop.setStu(xpp.getAttributeValue(9));
							stop.setEtu(xpp.getAttributeValue(10));
						} else if (xpp.getAttributeCount() == 12) {
							stop.setStu(xpp.getAttributeValue(10));
							stop.setEtu(xpp.getAttributeValue(11));
						}
						// Each stop's interval is formatted against the previous stop's getEtu
						// value; the first stop gets 0.
						stop.setTimeIntervalFormatted(previousDate);
						previousDate = stop.getEtu();
					}
					xpp.next();
				}
			} catch (Exception e) {
				Log.e(TAG, "stops parser failed", e);
				Crashlytics.logException(e);
				result = null;
			}
			return result;
		}
	}

	/**
	 * Sends a position request for one registration name and shows a toast. The result is true
	 * only for a non-blank name and an HTTP 200 response.
	 */
	public class PositionRequesterTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(MainActivity.this, result ? R.string.position_request_sent : R.string.position_request_failed, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				if (args[0] != null && !args[0].trim().equals("")) {
					SkyFMSApiClient apiClient = new SkyFMSApiClient(getBaseContext());
					SkyFMSApiClient.SkyFMSResult response = apiClient.callRequestPosition(args[0]);
					if (response != null && response.code == HttpURLConnection.HTTP_OK) {
						return true;
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "problem requesting position", e);
				Crashlytics.logException(e);
			}
			return false;
		}


		public ArrayList<Line> parse(String xml) {
			ArrayList<Line> result = new ArrayList<>();
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));

				while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
					Line l = new Line();
					if ((xpp.getEventType() == XmlPullParser.START_TAG) && (xpp.getName().equals("num"))) {
						result.add(l);
						l.setLat(xpp.getAttributeValue(0));
						l.setLon(xpp.getAttributeValue(1));
						l.setDateTime(xpp.getAttributeValue(2));
						l.setLocation();
					}
					xpp.next();
				}
			} catch (XmlPullParserException | IOException e) {
				Log.e(TAG, "could not parse the gethistory result", e);
				Crashlytics.logException(e);
				result = null;
			}
			return result;
		}
	}

	/**
	 * Binds cars to the horizontal list. The listener is the context cast to CarMapListener, so
	 * the context passed in must implement it.
	 */
	public class CarsAdapter extends RecyclerView.Adapter<CarsAdapter.MarkerViewHolder> {

		public final String TAG = CarsAdapter.class.getName();

		private Context mContext;
		private CarMapListener mListener;

		public CarsAdapter(Context context) {
			mContext = context;
			mListener = (CarMapListener) context;
		}

		/**
		 * Keeps the list reference without notifying; callers call notifyDataSetChanged
		 * themselves.
		 */
		public void setData(ArrayList<Car> cars) {
			data = cars;
		}

		private ArrayList<Car> data;

		@Override
		public int getItemCount() {
			// setData must have been called before the list is laid out; onCreate sets it before
			// attaching the adapter.
			return data.size();
		}

		public Car getItem(int position) {
			return data.get(position);
		}

		@Override
		public void onBindViewHolder(MarkerViewHolder vh, int i) {
			final Car car = data.get(i);
			vh.name.setText(car.getName());
			// Coloured by list position, the same index setMarkers gives the car's map pin.
			vh.icon.setImageBitmap(getIconBitmap(i));
			if (selectedCar != null && car.id.equals(selectedCar.id)) {
				vh.iconWrapper.setBackgroundResource(R.drawable.highlighted_circle);
				vh.name.setVisibility(View.GONE);
				vh.selectorTriangle.setVisibility(View.VISIBLE);
			} else {
				vh.iconWrapper.setBackgroundResource(R.drawable.white_circle);
				vh.name.setVisibility(View.VISIBLE);
				vh.selectorTriangle.setVisibility(View.GONE);
			}
			vh.vView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mListener.onCarSelected(car);
				}
			});
		}

		/**
		 * Tints a mutable ARGB_8888 copy of the round marker by multiplying it with a palette
		 * colour. The modulo cycles the palette: with 5 colours, num 7 uses colour 2.
		 */
		public Bitmap getIconBitmap(int num) {

			int[] colors = mContext.getResources().getIntArray(R.array.markers);
			int color = colors[num % colors.length];

			Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_marker_round);
			Bitmap mutableB = b.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(mutableB);
			canvas.drawColor(color, PorterDuff.Mode.MULTIPLY);
			return mutableB;
		}

		@Override
		public MarkerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_car, viewGroup, false);
			return new MarkerViewHolder(itemView);
		}

		public class MarkerViewHolder extends RecyclerView.ViewHolder {
			private View vView;
			protected TextView name;
			protected ImageView icon;
			protected RelativeLayout iconWrapper;
			protected ImageView selectorTriangle;

			public MarkerViewHolder(View v) {
				super(v);
				vView = v;
				name = v.findViewById(R.id.name);
				icon = v.findViewById(R.id.icon);
				iconWrapper = v.findViewById(R.id.icon_wrapper);
				selectorTriangle = v.findViewById(R.id.selector_triangle);
			}
		}
	}

	/**
	 * Downloads the positions of all cars and parses them into Car objects. Any failure gives an
	 * empty list rather than null, which setMarkers handles as "no data" by showing the snackbar
	 * and scheduling a retry.
	 */
	private class PositionsDownloaderTask extends AsyncTask<Void, String, ArrayList<Car>> {

		@Override
		protected ArrayList<Car> doInBackground(Void... params) {
			// This local list shadows the cars field, so the worker thread never touches the
			// field.
			ArrayList<Car> cars = new ArrayList<>();

			publishProgress(getString(R.string.task_status_downloading_data));
			String result = null;
			try {
				SkyFMSApiClient apiClient = new SkyFMSApiClient(getBaseContext());
				SkyFMSApiClient.SkyFMSResult response = apiClient.callGetAllPositions();
				// Only an HTTP 200 body is parsed; any other code leaves result null.
				if (response != null && response.code == HttpURLConnection.HTTP_OK) {
					result = response.content;
				}
			} catch (IOException e) {
				Log.e(TAG, "Error getting getpositions from skyfms", e);
			}

			if (result != null) {
				publishProgress(getString(R.string.task_status_parsing_data));
				try {
					CarsParser parser = new CarsParser(result);
					cars = parser.readAll();
				} catch (IOException | XmlPullParserException e) {
					Log.e(TAG, "Error parsing getpositions", e);
					Crashlytics.logException(e);
				}
			}
			return cars;
		}

		@Override
		protected void onPostExecute(ArrayList<Car> c) {
			// The field and the adapter now share the new list, and markers are rebuilt from it.
			cars = c;
			setMarkers(cars);
			adapter.setData(cars);
			adapter.notifyDataSetChanged();

			// The scroll carets are made visible when the list holds more than four cars.
			if (cars.size() > 4) {
				findViewById(R.id.car_list_caret_left).setVisibility(View.VISIBLE);
				findViewById(R.id.car_list_caret_right).setVisibility(View.VISIBLE);
			}

			for (final Car car : cars) {
				carsDatasource.create(car);
				// The stored selectedCar comes from the old list. It is matched by id and the new
				// Car object is selected again, so the details show the fresh position.
				if (selectedCar != null && selectedCar.id.equals(car.id)) {
					onCarSelected(car);
				}
			}

			loadingInProgress(false);
		}

		@Override
		protected void onPreExecute() {
			loadingInProgress(true);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
	}

	/**
	 * Back first closes an open drawer, then an open search bar, and only then leaves the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else if (isAddressSearchOpened){
			handleMenuAddressSearch();
		} else  {
			super.onBackPressed();
		}
	}

	/**
	 * Settings opens the settings screen and the map item does nothing; every other item only
	 * closes the drawer. Returning true shows the item as selected.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.nav_settings) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
		} else if (id == R.id.nav_map) {
		} else {
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			if (drawer != null) {
				drawer.closeDrawer(GravityCompat.START);
			}
		}
		return true;
	}

	public void onPositionRequested(Car car) {
		new PositionRequesterTask().execute(car != null ? car.regName : null);
	}

	/**
	 * Selects the car, rebinds the list and switches the toolbar to the up arrow. The camera then
	 * centres on the car's marker without zooming out: from zoom 10 it goes to 13, from zoom 15 it
	 * stays at 15. Finally the details panel is filled and shown.
	 */
	@Override
	public void onCarSelected(Car car) {
		selectedCar = car;
		adapter.notifyDataSetChanged();

		setTitle(car.getName());
		setDrawerState(false);

		Marker marker = markers.getMarker(car);
		if (marker != null) {
			float currentZoom = map.getCameraPosition().zoom;
			// limiting zoom
			LatLng position = marker.getPosition();
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(position, currentZoom >= MIN_SINGLE_MARKER_ZOOM ? currentZoom : MIN_SINGLE_MARKER_ZOOM);
			map.animateCamera(cu);
		}

		detailsName.setText(car.getName());
		// Uses a relative time string, or an empty one when the car has no update time.
		detailsAgo.setText(car.lastPositionUpdate != null ? DateUtils.getRelativeTimeSpanString(car.lastPositionUpdate.getTime()) : "");
		detailsAddress.setText(getDistanceFromMeString(car));
		details.setVisibility(View.VISIBLE);
	}

	/**
	 * Distance from the car to the stored position whose id is saved under
	 * "state_sender_last_sent_id" (-1 when none). Either location missing gives the no-data text.
	 * Whole kilometres are shown only when at least 1, and the metre part only when at least 1. A
	 * distance of 0.5 m produces no text and yields the "your location" string.
	 */
	public String getDistanceFromMeString(Car car) {
		String s;
		Long lastSentPositionId = settings.getLong("state_sender_last_sent_id", -1);
		Position myPos = positionsDatasource.getById(lastSentPositionId);
		if (car.lastLocation != null && myPos != null) {
			float dist = GeoHelper.getDistance(car.lastLocation, myPos.getLocation());
			// make km and meters from the float value
			// e.g. distace = 1353.00
			// means 1 km and 353 meters
			String text = "";
			double km = Math.floor(dist / 1000);
			if((int)km > 0) {
				text += (int)km + getString(R.string.kilometres) + " ";
			}
			double m = dist - km * 1000;
			if (m >= 1) {
				text += MathHelper.round(m, 0) + getString(R.string.metres);
			}
			s = !text.equals("") ? text + " " + getString(R.string.from_your_last_pos) : getString(R.string.your_location);
		} else {
			s = getString(R.string.no_location_data);
		}
		return s;
	}

	/**
	 * Car markers open the car's details; other markers (search result, stops, child pin) only
	 * show their info window. Returning true stops the map's default click handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		Car car = markers.getCar(marker);
		if (car != null) {
			onCarSelected(car);
		} else {
			marker.showInfoWindow();
		}
		return true;
	}

	/**
	 * Call with true when a load starts and false when it ends, in pairs. With history and stops
	 * loading together the count goes 2, 1, 0, and the spinners hide only at 0. View changes go
	 * through runOnUiThread. The map spinner appears only while the details panel is hidden.
	 */
	public void loadingInProgress(boolean state) {
		loadingState += state ? 1 : -1;
		if (loadingState > 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					detailsLoadingIndicator.setVisibility(View.VISIBLE);
					if (details.getVisibility() != View.VISIBLE) {
						mapLoadingIndicator.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					detailsLoadingIndicator.setVisibility(View.INVISIBLE);
					mapLoadingIndicator.setVisibility(View.GONE);
				}
			});
			if (loadingState < 0) {
				Log.wtf(TAG, "loading state should never be lower than 0");
			}
		}
	}

	/**
	 * Shows the date-range dialog at six sevenths of the screen width. The integer arithmetic runs
	 * left to right: 1080 px gives 6480 / 7 = 925 px.
	 */
	public void showDatePickerDialog() {
		DateFilterDialog dateFilterDialog = new DateFilterDialog(this);
		dateFilterDialog.show();
		// this is after show() to override the width
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// tweak 6/7 and height to get the best values for the width/height (depends on the content)
		int width = metrics.widthPixels * 6/7;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dateFilterDialog.getWindow().setLayout(width, height);
	}

	/**
	 * Removes the previous overlay first. Both tasks start only when nothing is loading and a car
	 * is selected; otherwise, including when no car is selected, a "please wait" toast appears.
	 */
	public void onNewDateRangeSelected(Calendar startDate, Calendar endDate) {
		clearHistoryStops();
		if (loadingState == 0 && selectedCar != null) {
			new HistoryGetterTask(selectedCar).execute(startDate.getTime(), endDate.getTime());
			new StopPointsGetterTask(selectedCar).execute(startDate.getTime(), endDate.getTime());
		} else {
			Toast.makeText(MainActivity.this, R.string.please_wait_operation, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes the route and every stop marker from the map and empties the list.
	 */
	public void clearHistoryStops() {
		if (historyPolyline != null) {
			historyPolyline.remove();
		}
		for (Marker marker : stopsMarkers) {
			marker.remove();
		}
		stopsMarkers.clear();
	}

	/**
	 * Numbers the stops from 1 in list order and titles each with its getAi value and formatted
	 * stop time. The colour comes from the selected car, so selectedCar must be set; the calling
	 * task checks this.
	 */
	public void createStopsMarkers(ArrayList<Stop> stops) {
		if (map != null) {
			int count = stops.size();
			for (int i = 0; i < count; i++) {
				Stop stop = stops.get(i);
				Marker marker = map.addMarker(new MarkerOptions()
						.position(stop.getLocation())
						.title(stop.getAi() + " (" + stop.getFormattedStopTime() + ")")
						.anchor(0.5f, 0.5f)
						.icon(BitmapDescriptorFactory.fromBitmap(getStopPointBitmap(getColorForCar(selectedCar), String.valueOf(i + 1))))
				);
				stopsMarkers.add(marker);
			}
		}
	}

	/**
	 * Draws the route in the car's colour, 12 px wide and geodesic. The camera is then fitted to
	 * all points with padding of 20% of the shorter map side (1080 x 1600 gives 216) and capped at
	 * MAX_AUTO_ZOOM. A null or empty list draws nothing.
	 */
	public void createHistoryPolyline(ArrayList<Line> lines) {
		if (map != null && lines != null && lines.size() > 0) {

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			PolylineOptions lineOptions = new PolylineOptions();
			lineOptions.color(getColorForCar(selectedCar));
			lineOptions.geodesic(true);
			lineOptions.width(12);

			for (Line l : lines) {
				lineOptions.add(l.getLocation());
				builder.include(l.getLocation());
			}

			historyPolyline = map.addPolyline(lineOptions);

			LatLngBounds bounds = builder.build();
			if (mapFragment.getView() != null) {
				// gets edge widths and divides by a factor on how much space is needed on the sides
				int padding = (int) (Math.min(mapFragment.getView().getWidth(), mapFragment.getView().getHeight()) * 0.2);
				// creates the camera position
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
				// applies it to the map
				map.moveCamera(cu);

				// limits the zoom
				if (map.getCameraPosition().zoom > MAX_AUTO_ZOOM) {
					map.moveCamera(CameraUpdateFactory.zoomTo(MAX_AUTO_ZOOM));
				}
			}
		}
	}

	/**
	 * Finds the car's position in cars by id and returns the palette colour at that index. A car
	 * that is not found, or whose index is past the end of the palette, gets grey #666666.
	 */
	public int getColorForCar(Car car) {
		int count = cars.size();
		int index = -1;
		for (int i = 0; i < count; i++) {
			if (car.id.equals(cars.get(i).id)) {
				index = i;
				break;
			}
		}
		int[] colors = getResources().getIntArray(R.array.markers);
		return index != -1 && index < colors.length ? colors[index] : Color.parseColor("#666666");
	}

    /**
     * Inflates the stop marker layout, writes the number in the given colour and uses the tinted
     * ring drawable as its background. The whole view is then rendered to a bitmap by MapUtils.
     */
    public Bitmap getStopPointBitmap(int color, String text) {
		View markerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stop_marker_view, null);
		markerView.setLayoutParams(new ViewGroup.LayoutParams(24, 24));
		View container = markerView.findViewById(R.id.container);
		TextView tv = markerView.findViewById(R.id.text);
		tv.setText(text);
		tv.setTextColor(color);
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stop_ring);
		Bitmap mutableB = b.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableB);
		canvas.drawColor(color, PorterDuff.Mode.MULTIPLY);

		BitmapDrawable ob = new BitmapDrawable(getResources(), mutableB);
		container.setBackgroundDrawable(ob);
		return MapUtils.getBitmapFromView(markerView);
	}

	/**
	 * Draws a white disc on a copy of the pin, then draws the original pin over it tinted by
	 * multiply, so the disc shows wherever the pin is transparent. For a 100 px tall pin the disc
	 * has radius about 28.6 and is centred about 35.5 px from the top. The palette index wraps as
	 * in getIconBitmap.
	 */
	public Bitmap getPinBitmap(int num) {

		int[] colors = getResources().getIntArray(R.array.markers);
		int color = colors[num % colors.length];

		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_pin);
		Bitmap mutableB = b.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableB);
		float radius = canvas.getHeight() / 3.5f;
		float y = canvas.getHeight() / 2.82f;
		float x = canvas.getWidth() / 2;
		Paint whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		canvas.drawCircle(x, y, radius, whitePaint);
		Paint colorPaint = new Paint();
		colorPaint.setColor(color);

		colorPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(b, 0, 0, colorPaint);
		return mutableB;
	}

	/**
	 * Rebuilds all car markers; if the map is null, the assertion is logged and nothing changes. A
	 * car without a location is skipped but still uses up its index, so pin colours stay aligned
	 * with the list icons. An empty list shows the snackbar and retries the download while the
	 * activity is active.
	 */
	public void setMarkers(ArrayList<Car> cars) {
		try {
			Assert.assertNotNull(map);
			markers.clearAll();

			int count = cars.size();
			if (count != 0) {
				mNoDataSnackbar.dismiss();
				for (int i = 0; i < count; i++) {
					Car car = cars.get(i);
					if (car.lastLocation != null) {
						Marker marker = map.addMarker(new MarkerOptions()
								.position(car.lastLocation)
								.anchor(0.5f, 1.0f)
								.icon(BitmapDescriptorFactory.fromBitmap(getPinBitmap(i)))
						);
						markers.put(car, marker);
					} else {
						Log.wtf(TAG, "no position in local: " + car.regName);
					}
				}

				// With a car selected, the camera stays where onCarSelected put it.
				if (selectedCar == null) {
					zoomToShowAllMarkers();
				}
			} else {
				mNoDataSnackbar.show();
				if (mActive) {
					mPositionsGetterTimer.cancel();
					mPositionsGetterTimer = new Timer();
					mPositionsGetterTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							new PositionsDownloaderTask().execute();
						}
					}, GET_POSITIONS_RETRY_TIMEOUT);
				}
			}
		} catch (AssertionFailedError e) {
			Log.e(TAG, "Cannot set markers", e);
			Crashlytics.logException(e);
		}
	}

	/**
	 * Fits the camera around every car marker with 20% padding and caps the zoom. A single marker
	 * makes a bounds box of one point, so the cap decides the final zoom.
	 */
	public void zoomToShowAllMarkers() {
		try {
			Assert.assertNotNull(map);

			if (markers.size() > 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Marker marker : markers.toMarkerList()) {
					builder.include(marker.getPosition());
				}

				LatLngBounds bounds = builder.build();
				if (mapFragment.getView() != null) {
					// gets edge widths and divides by a factor on how much space is needed on the sides
					int padding = (int) (Math.min(mapFragment.getView().getWidth(), mapFragment.getView().getHeight()) * 0.2);
					// creates the camera position
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
					// applies it to the map
					map.moveCamera(cu);

					// limits the zoom
					if (map.getCameraPosition().zoom > MAX_AUTO_ZOOM) {
						map.moveCamera(CameraUpdateFactory.zoomTo(MAX_AUTO_ZOOM));
					}
				}
			}
		} catch (AssertionFailedError e) {
			Log.e(TAG, "Cannot zoom to show all markers", e);
			Crashlytics.logException(e);
		}
	}

	/**
	 * Collects a start and an end Calendar, either from the "today" and "yesterday" radio buttons
	 * or from two date pickers, and passes them to onNewDateRangeSelected on save.
	 */
	public class DateFilterDialog extends Dialog implements View.OnClickListener {

		public Activity activity;
		public Button save;
		public Button cancel;

		public View customFields;

		public Calendar selectedStart;
		public Calendar selectedEnd;

		public EditText customStart;
		public EditText customEnd;

		public DateFilterDialog(Activity a) {
			super(a);
			activity = a;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_history_date_picker);

			cancel = findViewById(R.id.btn_cancel);
			save = findViewById(R.id.btn_save);
			cancel.setOnClickListener(this);
			save.setOnClickListener(this);

			customFields = findViewById(R.id.custom_fields);
			customStart = findViewById(R.id.from);
			customEnd = findViewById(R.id.to);
			findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DateFilterDialog.this.dismiss();
				}
			});

			RadioGroup rg = findViewById(R.id.period);
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Choosing custom only reveals the fields. A range set earlier by another
					// button stays in effect until new dates are picked.
					switch (checkedId) {
						case R.id.radio_today:
							selectedStart = startOfDay((new Date()).getTime());
							selectedEnd = endOfDay((new Date()).getTime());
							customFields.setVisibility(View.GONE);
							break;
						case R.id.radio_yesterday:
							Calendar cal = Calendar.getInstance();
							// Calendar.add rolls over month and year boundaries, so yesterday is
							// correct on the first day of a month.
							cal.add(Calendar.DATE, -1);
							selectedStart = startOfDay(cal.getTimeInMillis());
							selectedEnd = endOfDay(cal.getTimeInMillis());
							customFields.setVisibility(View.GONE);
							break;
						case R.id.radio_custom:
							customFields.setVisibility(View.VISIBLE);
							break;
					}
				}
			});

			Calendar today = Calendar.getInstance();

			final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

			DatePickerDialog.OnDateSetListener startDatePickerListener =
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int selectedYear,
											  int selectedMonth, int selectedDay) {
							Calendar selectedDate = Calendar.getInstance();
							// set(year, month, day) keeps the current time of day, which
							// startOfDay then resets.
							selectedDate.set(selectedYear, selectedMonth, selectedDay);
							selectedStart = startOfDay(selectedDate.getTimeInMillis());
							customStart.setText(sdf.format(selectedStart.getTime()));
						}
					};

			// Both pickers open on today's date.
			final DatePickerDialog startDatePicker = new DatePickerDialog(this.activity, startDatePickerListener, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			// disable setting of date by touch outside the date picker
			startDatePicker.setCancelable(false);
			customStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startDatePicker.show();
				}
			});

			DatePickerDialog.OnDateSetListener endDatePickerListener =
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int selectedYear,
											  int selectedMonth, int selectedDay) {
							Calendar selectedDate = Calendar.getInstance();
							selectedDate.set(selectedYear, selectedMonth, selectedDay);
							selectedEnd = endOfDay(selectedDate.getTimeInMillis());
							customEnd.setText(sdf.format(selectedEnd.getTime()));
						}
					};
			final DatePickerDialog endDatePicker = new DatePickerDialog(this.activity, endDatePickerListener, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			endDatePicker.setCancelable(false);
			customEnd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					endDatePicker.show();
				}
			});
		}

		/**
		 * Sets hours, minutes and seconds to zero in the default time zone; milliseconds keep the
		 * value they had.
		 */
		public Calendar startOfDay(Long time) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			return cal;
		}

		/**
		 * Sets the time to 23:59:59 on the same day. No check here ensures that the end is not
		 * before the start.
		 */
		public Calendar endOfDay(Long time) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			return cal;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_cancel:
					dismiss();
					break;
				case R.id.btn_save:
					// Save needs both ends of the range; otherwise a toast appears and the dialog
					// stays open.
					if (selectedStart != null && selectedEnd != null) {
						onNewDateRangeSelected(selectedStart, selectedEnd);
						dismiss();
					} else {
						Toast.makeText(getBaseContext(), R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}
	}
}
