/*
 * Drives the home screen of a VPN client: it fills the connection state, traffic counters,
 * selected server location and an info banner from the DataStorage singleton, and acts on the
 * connect button. A connect tap first posts a device registration in DoDeviceAdd, and only a
 * success reply reaches VpnConnector.connect. A disconnect tap sets a flag, so the next idle
 * refresh posts a device removal in DoDeviceDel. VpnConnector listeners set in onCreate push state
 * and traffic changes back into the views. A second path binds to the external OpenVPN API
 * service, turns its text status callbacks into VpnState values through a Handler, stores them and
 * rebroadcasts them inside the app's own package.
 */
package com.calnovel.vpn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bralevex.vpn.R;
import com.bralevex.vpn.activities.LogWindow;
import com.bralevex.vpn.activities.MainActivity;
import com.calnovel.vpn.AccountType;
import com.calnovel.vpn.CommonUtils;
import com.calnovel.vpn.DataStorage;
import com.calnovel.vpn.OnConnectionStatusChangeListener;
import com.calnovel.vpn.OnVpnStateChangeListener;
import com.calnovel.vpn.VpnConnector;
import com.calnovel.vpn.VpnProtocol;
import com.calnovel.vpn.VpnServer;
import com.calnovel.vpn.VpnState;
import com.calnovel.vpn.views.SegmentedGroup;

import de.blinkt.openvpn.api.APIVpnProfile;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Implements Handler.Callback so that mRemoteHandler, built in onStart with this fragment as its
 * callback, delivers remote status messages to handleMessage on the thread that ran onStart, which
 * is the main thread.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, Handler.Callback{
	private static final String TAG = "HomeFragment";
	private static final String TAG_COUNTRY = "country";
	private static final String TAG_COUNTRY_CODE = "countryCode";
	private static final String TAG_IP = "query";
	private static final String TAG_SUCCESS = "success";
	private static String api_ip_url = "http://ip-api.com/json";
	/**
	 * POST target of DoDeviceAdd; the body is a form-encoded query built with Uri.Builder.
	 */
	public static final String url_device_add = "https://api.vpn-provider.example/api/device_add.php";
	/**
	 * POST target of DoDeviceDel, with the same parameter names as the add request.
	 */
	public static final String url_device_del = "https://api.vpn-provider.example/api/device_del.php";
	/**
	 * Assigned in onCreate from the application context; every view method here assumes onCreate
	 * has already run.
	 */
	private DataStorage dataStorage;

	private ImageView location_flag_selected;
	private TextView location_server_selected;

    private TextView mConnectionStatus;
    private ImageButton mConnectionBtn;
	private TextView status_recv_values;
	private TextView status_sent_values;
	private ImageView status_recv_img;
	private ImageView status_sent_img;

	private SegmentedGroup segmentedGroup;
	private RadioButton sslBtn;
	private RadioButton vpsecBtn;

	private LinearLayout location_selected;
	private VpnConnector vpnConnector;

	// INFO LAYER
	private LinearLayout info_layout;
	private TextView    info_title;

	/**
	 * Carries the once-a-second duration tick in mRunnable; reloadConnectionStatus removes and
	 * re-posts it so that only one tick chain runs.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set when the user disconnects with the button. It is consumed only in the idle branch of
	 * reloadConnectionStatus, so the removal request waits until the state has left CONNECTED,
	 * CONNECTING, WAITING_FOR_NET and DISCONNECTING.
	 */
	private boolean do_device_del=false;
	/**
	 * The login sent by DoDeviceDel. DoDeviceAdd and checkAccountInfo refresh it from the stored
	 * SSL username, so a removal uses the login of the last registration or check.
	 */
	private String login_name="";

	// Updates the connection duration once per second while connected
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// The state is checked again on every tick, so the chain ends by itself once the state
			// leaves CONNECTED. It also ends once the fragment is detached, because the next post
			// only happens inside the UI runnable.
			try {
				if(dataStorage.getVpnState()== VpnState.CONNECTED) {
					if(getActivity()!=null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(mConnectionStatus!=null){
									mConnectionStatus.setText(CommonUtils.convertDurationToString(System.currentTimeMillis() - dataStorage.getConnectionTime()));
								}
								// Re-posting from inside the UI update keeps each tick about one
								// second after the last text change.
								mHandler.postDelayed(mRunnable, 1000);
							}
						});
					}
				}
			}catch(Exception e){

			}
		}
	};

/**
 * Maps the stored VpnState to the status text and the button image. For CONNECTED it shows the
 * time since getConnectionTime; if that time was 65,000 ms ago, convertDurationToString receives
 * 65000. The method touches views, so it must run on the UI thread; reloadVpnStatus wraps it for
 * callers on other threads.
 */
public void reloadConnectionStatus(){

			try {
				Log.e("HomeFragment", "reloadConnectionStatus 00000000000000");
				if(getActivity()!=null){
					VpnState vpnState = dataStorage.getVpnState();
					Log.e("HomeFragment", "reloadConnectionStatus="+vpnState.toString());

					mConnectionBtn.setVisibility(View.VISIBLE);
					mConnectionStatus.setVisibility(View.VISIBLE);
					mConnectionBtn.setBackgroundColor(Color.TRANSPARENT);

					if(vpnState== VpnState.CONNECTED){
						mConnectionStatus.setText(CommonUtils.convertDurationToString(System.currentTimeMillis() - dataStorage.getConnectionTime()));
						mConnectionBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.state_connected));

						try {
							Log.e("HomeFragment", "removeCallbacks=mRunnable");
							// reloadConnectionStatus runs on every state change. Without the
							// remove, each CONNECTED refresh would start another chain, and the
							// text would update several times a second.
							mHandler.removeCallbacks(mRunnable);
							mHandler.postDelayed(mRunnable, 1000);
						}catch(Exception ex){
							ex.printStackTrace();
						}

					}
					else if(vpnState== VpnState.CONNECTING || vpnState == VpnState.WAITING_FOR_NET){
						mConnectionStatus.setText(getActivity().getResources().getString(R.string.state_connecting));
						mConnectionBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.state_connecting));
					}
					else if(vpnState==VpnState.DISCONNECTING){
						mConnectionStatus.setText(getActivity().getResources().getString(R.string.state_disconnecting));
						// DISCONNECTING keeps the connected drawable and shows only the
						// disconnecting text.
						mConnectionBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.state_connected));
					}
					else {
						mConnectionStatus.setText(getActivity().getResources().getString(R.string.state_noprocess));
						mConnectionBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.state_normal));

						Log.e("HomeFragment", "do_device_del:"+do_device_del);
						Log.e("HomeFragment", "getLogout:"+dataStorage.getLogout());

						// A stored logout flag requests a removal even when the user never pressed
						// disconnect on this screen.
						if(dataStorage.getLogout()){
							do_device_del=true;
						}

						if(do_device_del){
							Log.e("HomeFragment", "DoDeviceDel");
							// Cleared before the task starts, so a second idle refresh does not
							// post another removal for the same tap.
							do_device_del=false;
							// device delete
							new HomeFragment.DoDeviceDel().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}

					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}


		/**
		 * Checks the radio button for the protocol and makes sure that protocol has a current
		 * server. When none is stored, it takes the first entry of the sorted server set and
		 * persists it. Any protocol other than iPSEC takes the default SSL branch.
		 */
		public void reloadSelectedServer(VpnProtocol protocol){
		switch(protocol){
			default:{
				segmentedGroup.check(R.id.sslBtn);

				VpnServer currentServer = dataStorage.getCurrentServer(VpnProtocol.SSL);
				if(currentServer==null){
					// An SSL fallback comes from getSortedVpnServers and an iPSEC fallback from
					// getSortedSockServers. first() is the lowest element under the set's own
					// ordering, and a null or empty set leaves no current server.
					TreeSet<VpnServer> treeSet = dataStorage.getSortedVpnServers();
					if(treeSet!=null) {
						if(treeSet.isEmpty()==false)
							currentServer = treeSet.first();
					}
					if(currentServer!=null){
						dataStorage.updateCurrentServer(VpnProtocol.SSL, currentServer);
					}
				}


				// reloadSelectedLocation looks up the server for the protocol held in storage, not
				// for the argument, so the header follows whatever protocol is stored.
				if(currentServer!=null){
					reloadSelectedLocation();
				}
			}
			break;
			case iPSEC: {
				segmentedGroup.check(R.id.vpsecBtn);

				VpnServer currentServer = dataStorage.getCurrentServer(VpnProtocol.iPSEC);
				if(currentServer==null){
					TreeSet<VpnServer> treeSet = dataStorage.getSortedSockServers();
					if(treeSet!=null) {
						if(treeSet.isEmpty()==false)
							currentServer = treeSet.first();
					}
					if(currentServer!=null){
						dataStorage.updateCurrentServer(VpnProtocol.iPSEC, currentServer);
					}
				}


				if(currentServer!=null){
					reloadSelectedLocation();
				}
			}
			break;

		}
	}

	/**
	 * Formats the byte counters kept in DataStorage; this runs on each connection-history change
	 * reported by VpnConnector.
	 */
	public void reloadTraffics(){
		status_recv_values.setText(CommonUtils.convertBytesToString(dataStorage.getRecvBytes()));
		status_sent_values.setText(CommonUtils.convertBytesToString(dataStorage.getSentBytes()));
	}

	/**
	 * Builds a dialog on the calling thread, so callers must be on the UI thread. Nothing is shown
	 * while the fragment is detached. It also serves the info banner's content.
	 */
	public void showErrorDialog(String msg){
		if(getActivity()!=null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(msg);
			builder.setCancelable(true);
			builder.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert11 = builder.create();
			alert11.show();

		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Both singletons take the application context. The two listeners set here are set back to
		// null in onDestroy.
		dataStorage = DataStorage.getInstance(getActivity().getApplicationContext());

		vpnConnector = VpnConnector.getInstance(getActivity().getApplicationContext());

		vpnConnector.setOnVpnStateChangeListener(new OnVpnStateChangeListener() {
			@Override
			public void onStateChanged(VpnState state, String msg) {
				reloadVpnStatus(state, msg);
			}
		});
		vpnConnector.setOnConnectionHistoryChangeListener(new OnConnectionStatusChangeListener() {
			@Override
			public void onChanged(boolean recently_error) {
				// Before onCreateView has run, the traffic views are still null; the catch absorbs
				// the resulting NullPointerException, and the account check is skipped with it.
				try {
					reloadTraffics();
					checkAccountInfo();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Throttles account checks to one per 2*60*1000 = 120,000 ms. With the last reload at 100,000
	 * and the current time at 200,000, the gap is 100,000 and nothing runs; at 230,000 the gap is
	 * 130,000 and CheckExpireAccount starts with the stored credentials.
	 */
	protected void checkAccountInfo() {
		long currentTimeMillis = System.currentTimeMillis();
		if(dataStorage.isLogin()==true && (currentTimeMillis-dataStorage.getLastReloadAccount())>2*60*1000){
			login_name = dataStorage.getSSLUsername();
			new CheckExpireAccount(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataStorage.getSSLUsername(), dataStorage.getSSLPassword());
		}
	}

	/**
	 * The view refresh and the error dialog are posted to the UI thread, so this can be called
	 * from any thread.
	 */
	public void reloadVpnStatus(final VpnState state, final String msg){
		// The status refresh always comes first; an ERROR state then adds a dialog only when the
		// message is non-null and non-empty.
		if(getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reloadConnectionStatus();

					if(state== VpnState.ERROR){
						if(msg!=null && msg.isEmpty()==false){
							showErrorDialog(msg);
						}
					}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the connector's callbacks from reaching this fragment after it is destroyed.
		vpnConnector.setOnVpnStateChangeListener(null);
		vpnConnector.setOnConnectionHistoryChangeListener(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.home, container, false);

		// One try covers the whole setup. An exception partway through leaves the later listeners
		// unset, and the view is still returned.
		try {
			location_flag_selected = (ImageView) rootView.findViewById(R.id.location_flag_selected);
			location_server_selected = (TextView) rootView.findViewById(R.id.location_server_selected);
			mConnectionStatus = (TextView) rootView.findViewById(R.id.status_state);
			mConnectionBtn = (ImageButton) rootView.findViewById(R.id.connection_btn);


			segmentedGroup = (SegmentedGroup) rootView.findViewById(R.id.segmentedGroup);
			sslBtn = (RadioButton) rootView.findViewById(R.id.sslBtn);
			vpsecBtn = (RadioButton) rootView.findViewById(R.id.vpsecBtn);

			location_selected = (LinearLayout) rootView.findViewById(R.id.location_selected);

			status_recv_values = (TextView) rootView.findViewById(R.id.status_recv_values);
			status_sent_values = (TextView) rootView.findViewById(R.id.status_sent_values);
			status_recv_img = (ImageView) rootView.findViewById(R.id.status_recv_icon);
			status_sent_img = (ImageView) rootView.findViewById(R.id.status_sent_icon);

			// INFO layer


			info_layout = (LinearLayout) rootView.findViewById(R.id.info_layout);
			info_title = (TextView) rootView.findViewById(R.id.info_title);

			// An empty info title hides the banner. View.INVISIBLE keeps the banner's space in the
			// layout.
			if(dataStorage.getInfoTitle().isEmpty()==false){
				info_layout.setVisibility(View.VISIBLE);
				info_title.setText(dataStorage.getInfoTitle());
			}else info_layout.setVisibility(View.INVISIBLE);

			info_layout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					showErrorDialog(dataStorage.getInfoContent());
				}
			});

			// Connect button. It either disconnects an active session, or it checks account,
			// server and plan and then starts device registration, which leads to the actual
			// connect.
			mConnectionBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AccountType accountType = dataStorage.getAccountType();
					// An UNDEFINED account type sends the user to view 4 of MainActivity, and no
					// connection is attempted.
					if(accountType==AccountType.UNDEFINED) {
						MainActivity activity = (MainActivity) getActivity();
						if(activity!=null){
							activity.displayView(4);
						}
						return;
					}


					status_recv_img.setVisibility(View.VISIBLE);
					status_sent_img.setVisibility(View.VISIBLE);
					status_recv_values.setVisibility(View.VISIBLE);
					status_sent_values.setVisibility(View.VISIBLE);


					VpnState vpnState = dataStorage.getVpnState();
					// These three states count as active, so the tap disconnects. The flag is set
					// before disconnect so that the idle refresh which follows posts the device
					// removal.
					if (vpnState == VpnState.CONNECTED || vpnState == VpnState.CONNECTING || vpnState == VpnState.WAITING_FOR_NET) {
						try {
							do_device_del=true;
							vpnConnector.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// The checked radio button decides which protocol is stored before the
						// server lookup that follows.
						if (sslBtn.isChecked()) {
							dataStorage.updateCurrentServerProtocol(VpnProtocol.SSL);
						}
						else {
							dataStorage.updateCurrentServerProtocol(VpnProtocol.iPSEC);
						}
						VpnServer selectedServer = dataStorage.getCurrentServer(dataStorage.getCurrentServerProtocol());

						Log.d(TAG, "accountType:"+accountType);
						Log.d(TAG, "selectedServer mPack:"+(selectedServer!=null ? selectedServer.mPack : null));

						// With no server chosen, the user is moved to tab 1 of MainActivity to
						// pick one.
						if(selectedServer==null) {
							try {
								if (getActivity() != null) {
									((MainActivity) getActivity()).setCurrentTab(1);
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// mPack above zero marks a server only a VIP account may use. With mPack
						// 0, any account continues; with mPack 2 and a non-VIP account, the
						// upgrade dialog shows and nothing connects.
						if(selectedServer.mPack>0 && accountType!=AccountType.VIP){// if FreeUser
							showErrorDialog(getActivity().getResources().getString(R.string.upgrade_request));
							return;
						}

						// The connect itself waits for DoDeviceAdd's success reply, but the
						// connection time is stamped here, so the displayed duration counts from
						// the tap.
						try {
							if(dataStorage.getShowlogwindow()==true){
								showLogWindow();
							}
							// device add
							new DoDeviceAdd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							dataStorage.updateConnectionTime();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			});

			location_selected.setClickable(true);
			// Tapping the location header opens tab 1 of MainActivity, where the server is chosen.
			location_selected.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.e(TAG, "tttt");
					MainActivity activity = (MainActivity) getActivity();
					if(activity!=null){
						activity.setCurrentTab(1);
					}
				}
			});

			// A protocol switch stores the protocol, refreshes the server and location, then
			// broadcasts reload_locations. setPackage limits delivery to receivers in this app.
			segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
						case R.id.sslBtn: {
							dataStorage.updateCurrentServerProtocol(VpnProtocol.SSL);
							reloadSelectedServer(VpnProtocol.SSL);
							if(getActivity()!=null) {
								Intent intent = new Intent("calnovel.api.broadcast.reload_locations");
								intent.setPackage(getActivity().getPackageName());
								getActivity().sendBroadcast(intent);
							}
						}
						break;
						case R.id.vpsecBtn: {
							dataStorage.updateCurrentServerProtocol(VpnProtocol.iPSEC);
							reloadSelectedServer(VpnProtocol.iPSEC);
							if(getActivity()!=null) {
								Intent intent = new Intent("calnovel.api.broadcast.reload_locations");
								intent.setPackage(getActivity().getPackageName());
								getActivity().sendBroadcast(intent);
							}
						}
						break;
					}
				}
			});

			// Runs after every listener is attached, so the first render and any checked-change it
			// triggers see a complete setup.
			reload();
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}

		return rootView;
	}


	/**
	 * Order matters: reloadSelectedServer may store a fallback server and redraw the location that
	 * the first call had drawn as empty.
	 */
	public void reload(){
		reloadSelectedLocation();
		reloadConnectionStatus();
		reloadSelectedServer(dataStorage.getCurrentServerProtocol());
		reloadTraffics();
	}

	/**
	 * The local dataStorage shadows the field but comes from the same getInstance call. The flag
	 * name is built from the server's country, so a country of US looks for flag_us.
	 * Locale.ENGLISH keeps the lowercasing independent of the device language.
	 */
	public void reloadSelectedLocation(){
		if(getActivity()!=null) {
			DataStorage dataStorage = DataStorage.getInstance(getActivity().getApplicationContext());
			VpnServer selectedServer = dataStorage.getCurrentServer(dataStorage.getCurrentServerProtocol());
			if (selectedServer != null) {
				int resId = getResId("flag_" + selectedServer.mCountry.toLowerCase(Locale.ENGLISH));

				// getResId returns -1 when no drawable has that name; a valid id is positive, so
				// the generic pin icon is the fallback.
				if (resId > 0)
					location_flag_selected.setBackgroundDrawable(getActivity().getResources().getDrawable(resId));
				else
					location_flag_selected.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_room_black_24dp));
				location_server_selected.setText(selectedServer.mName);
			} else{
				location_flag_selected.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_room_black_24dp));
				location_server_selected.setText(getActivity().getResources().getString(R.string.selected_location_null));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Looks up a static field of R.drawable by name through reflection. A missing field or any
	 * other failure returns -1.
	 */
	private int getResId(String resName) {

		try {
			Field idField = R.drawable.class.getField(resName);
			return idField.getInt(null);
		} catch (Exception e) {
			Log.e("HomeFragment", "Failure to get drawable id.");
			return -1;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing LogWindow forward instead of starting
	 * another copy.
	 */
	void showLogWindow(){
		Intent intent = new Intent(getActivity().getBaseContext(), LogWindow.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	/**
	 * Reads the asset test.conf line by line, joins it with newlines, and fills in the server
	 * address, port, username and password placeholders. With add set, it registers the text as a
	 * profile named nonEditable; otherwise it starts a VPN with the text directly. A null mService
	 * throws into the catch.
	 */
	private void startEmbeddedProfile(boolean add){
		try {
			InputStream conf = getActivity().getAssets().open("test.conf");
			InputStreamReader isr = new InputStreamReader(conf);
			BufferedReader br = new BufferedReader(isr);
			String config = "";
			String line;
			while (true) {
				line = br.readLine();
				if (line == null)
					break;
				config += line + "\n";
			}
			line = br.readLine();

			VpnServer selectedServer = dataStorage.getCurrentServer(dataStorage.getCurrentServerProtocol());
			if(selectedServer!=null){
			    // String.replace changes every occurrence of each placeholder. Without a selected
			    // server, the placeholders stay in the config text.
			    config = config.replace("VPN_IP_SERVER",selectedServer.mAddress)
                        .replace("VPN_SERVER_PORT",selectedServer.port+"")
				    			.replace("VPN_USERNAME",dataStorage.getSSLUsername())
							    .replace("VPN_PASSWORD",dataStorage.getSSLPassword());
            }
			if(add){
				mService.addNewVPNProfile("nonEditable", false, config);
			}else
				mService.startVPN(config);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Built here on the main thread, so the remote status messages that newStatus posts are
		// handled on the main thread.
		mRemoteHandler = new Handler(this);
		// The null checks cover views left unassigned when onCreateView failed.
		if(status_recv_img!=null) status_recv_img.setVisibility(View.VISIBLE);
		if(status_sent_img!=null) status_sent_img.setVisibility(View.VISIBLE);
		if(status_recv_values!=null) status_recv_values.setVisibility(View.VISIBLE);
		if(status_sent_values!=null) status_sent_values.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Binds to the OpenVPN API service by action name and explicit package; service binding on
     * current Android needs an explicit intent. BIND_AUTO_CREATE starts the service if it is not
     * running, and mConnection receives the binder.
     */
    private void bindService() {
        Intent icsopenvpnService = new Intent(IOpenVPNAPIService.class.getName());
        icsopenvpnService.setPackage("de.blinkt.openvpn");
        getActivity().bindService(icsopenvpnService, mConnection, Context.BIND_AUTO_CREATE);

    }
	/**
	 * Logs every profile of the bound service as name:uuid, one per line.
	 */
	protected void listVPNs() {
		try {
			List<APIVpnProfile> list = mService.getProfiles();
			String data = "List:";
			for (APIVpnProfile vp : list) {
				data += vp.mName + ":" + vp.mUUID + "\n";
			}
			Log.e(TAG, data);

		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	/**
	 * Exceptions from unbinding, such as when nothing was bound, are swallowed.
	 */
	private void unbindService() {
		try{
			getActivity().unbindService(mConnection);
		}catch (Exception e){
		}
	}

	/**
	 * prepareVPNService returns null once VPN permission is granted. In that case onActivityResult
	 * is called directly with RESULT_OK, so both paths end in the same dispatch.
	 */
	private void prepareStartProfile(int requestCode) throws RemoteException {
		Intent requestpermission = mService.prepareVPNService();

		// Test if is prepared
		if (requestpermission == null) {
			onActivityResult(requestCode, Activity.RESULT_OK, null);
		} else {
			startActivityForResult(requestpermission, requestCode);
		}
	}


	/**
	 * Dispatches on the request code, and only a RESULT_OK result acts. Code 2 starts the embedded
	 * profile, 3 starts mStartUUID, 7 registers the status callback, and 8 adds the embedded
	 * profile.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == START_PROFILE_EMBEDDED)
				startEmbeddedProfile(false);
			if (requestCode == START_PROFILE_BYUUID)
				try {
					mService.startProfile(mStartUUID);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			if (requestCode == ICS_OPENVPN_PERMISSION) {
				try {
					mService.registerStatusCallback(mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if (requestCode == PROFILE_ADD_NEW) {
				startEmbeddedProfile(true);
			}
		}
	}

	@Override
	public void onClick(View view) {

	}
	/**
	 * Broadcasts within this app's package, carrying the current VpnState name and the given
	 * message as extras.
	 */
	public void broadcastMessage(String broadcast_action,String message){
		Intent intent = new Intent(broadcast_action);
		intent.setPackage(getActivity().getPackageName());
		intent.putExtra("calnovel.api.broadcast.state", dataStorage.getVpnState().name());
		intent.putExtra("calnovel.api.broadcast.message", message);
		getActivity().sendBroadcast(intent);
	}

	// Implementation of the status callbacks
	private IOpenVPNStatusCallback mCallback = new IOpenVPNStatusCallback.Stub() {

		/**
		 * This is called by the remote service regularly to tell us about
		 * new values.  Note that IPC calls are dispatched through a thread
		 * pool running in each process, so the code executing here will
		 * NOT be running in our main thread like most other things -- so,
		 * to update the UI, we need to use a Handler to hop over there.
		 */
		@Override
		public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
			// Packs state and message into one string, so state CONNECTED with message ok becomes
			// CONNECTED|ok. The prefix tests in getLocalizedState still match on the state part.
			Message msg = Message.obtain(mRemoteHandler, MSG_UPDATE_STATE, state + "|" + message);
			msg.sendToTarget();

		}

	};

	/**
	 * Assigned in onStart; a status callback that arrives earlier would have no target handler.
	 */
	private Handler mRemoteHandler;
	private final static int MSG_UPDATE_STATE = 0;


    /**
     * On connect, stores the API proxy and asks for API permission. A null prepare intent means
     * permission is already held, and the status callback is registered at once through
     * onActivityResult. On disconnect, mService is set back to null, so later calls throw into
     * their own catch blocks.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IOpenVPNAPIService.Stub.asInterface(service);
            try {
                // Request permission to use the API
                Intent i = mService.prepare(getActivity().getPackageName());
                if (i != null) {
                    startActivityForResult(i, ICS_OPENVPN_PERMISSION);
                } else {
                    onActivityResult(ICS_OPENVPN_PERMISSION, Activity.RESULT_OK,
                            null);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;

        }

    };

    /**
     * Set by onServiceConnected and read by every remote call in this fragment.
     */
    protected IOpenVPNAPIService mService = null;
    private String mStartUUID = null;
    /**
     * Request codes for the activity-result dispatch in onActivityResult.
     */
    private static final int START_PROFILE_EMBEDDED = 2;
    private static final int START_PROFILE_BYUUID = 3;
    private static final int ICS_OPENVPN_PERMISSION = 7;
    private static final int PROFILE_ADD_NEW = 8;
    private static final int MSG_UPDATE_MYIP = 1;

	/**
	 * Maps the packed status to a VpnState and stores it. It broadcasts the new state, appends the
	 * raw status to the stored log, and broadcasts that line. It returns true for every message,
	 * which marks it handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_UPDATE_STATE) {
			try {
				final String status = msg.obj.toString();
				Log.e(TAG, status);
				VpnState vpnState = getLocalizedState(status);
					dataStorage.setVpnState(vpnState);
					broadcastMessage("calnovel.api.broadcast.action", "");
					String log_content = dataStorage.getLogContent()+status+"\n";
					dataStorage.updateLogContent(log_content);
					broadcastMessage("calnovel.api.update.log.action", status);



			}catch(Exception e){
				e.printStackTrace();
			}
		}


		return true;
	}
	/**
	 * Matches by prefix, in order. CONNECTED does not start with CONNECTING, so the two never
	 * collide. For example, ASSIGN_IP gives CONNECTING, EXITING gives DISCONNECTING, and any
	 * unlisted prefix falls through to IDLE.
	 */
	public static VpnState getLocalizedState(String state) {
		if (state.startsWith("CONNECTING")) {
			return VpnState.CONNECTING;
		} else if (state.startsWith("WAIT")) {
			return VpnState.CONNECTING;
		} else if (state.startsWith("AUTH")) {
			return VpnState.CONNECTING;
		}
		else if (state.startsWith("GET_CONFIG")) {
			return VpnState.CONNECTING;
		}
		else if (state.startsWith("ASSIGN_IP")) {
			return VpnState.CONNECTING;
		}else if (state.startsWith("CONNECTED")) {
			return VpnState.CONNECTED;
		} else if (state.startsWith("DISCONNECTED")) {
			return VpnState.IDLE;
		}else if (state.startsWith("RECONNECTING")) {
			return VpnState.CONNECTING;
		}else if (state.startsWith("EXITING")) {
			return VpnState.DISCONNECTING;
		}else if (state.startsWith("RESOLVE")) {
			return VpnState.CONNECTING;
		}else if (state.startsWith("ADD_ROUTE")) {
			return VpnState.CONNECTING;
		}else if (state.startsWith("TCP_CONNECT")) {
			return VpnState.CONNECTING;
		}else if (state.startsWith("VPN_GENERATE_CONFIG")) {
			return VpnState.CONNECTING;
		}
		return VpnState.IDLE;
	}

	/**
	 * Offers to open the store page for the OpenVPN package. The dialog is built on the UI thread,
	 * so this may be called from any thread.
	 */
	public void showInstallOpenvpnDialog(final String msg) {
		if(getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(msg);
					builder.setCancelable(true);
					builder.setPositiveButton(getActivity().getResources().getString(R.string.install),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://market.android.com/details?id=" + "de.blinkt.openvpn"));
									getActivity().startActivity(intent);
								}
							});
					builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					AlertDialog alert11 = builder.create();
					alert11.show();
				}
			});

		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which yields false.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = getActivity().getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	/**
	 * Posts a removal for login_name on the current server's address and protocol, with an empty
	 * device field. The reply is parsed, but nothing acts on it.
	 */
	private class DoDeviceDel extends AsyncTask<String, String, String> {
		private URL url = null;
		private HttpURLConnection conn;

		protected void onPreExecute() {

			super.onPreExecute();
			Log.d(TAG, "DoDeviceAdd");
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				url = new URL(url_device_del);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return e.getMessage();
			}
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				VpnServer selectedServer = dataStorage.getCurrentServer(dataStorage.getCurrentServerProtocol());
				try {
					// Only logs ANDROID_ID; unlike the add request, the removal request sends no
					// device id.
					Log.d("HomeFragment:", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.d("HomeFragment Exception", ex.getMessage());
				}

				Log.d("HomeFragment ", "login_name" + login_name);
				// selectedServer must be non-null here; a null throws a NullPointerException,
				// which is not an IOException, so the IOException catch below does not handle it.
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("login", login_name)
						.appendQueryParameter("node", selectedServer.mAddress)
						.appendQueryParameter("device_name", "android")
						.appendQueryParameter("protocol", dataStorage.getCurrentServerProtocol().name())
						.appendQueryParameter("device", "");

				String query = builder.build().getEncodedQuery();
				Log.d("HomeFragment query", query);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));

				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				conn.connect();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("HomeFragment printStackTrace", e.getMessage());
				if (conn != null)
					conn.disconnect();
				return e.getMessage();
			}

			try {
				// On 200, the body lines are joined without separators. Any other status returns
				// unsuccessful, which fails JSON parsing later, and the finally block always
				// disconnects.
				int response_code = conn.getResponseCode();

				// Check if successful connection made
				if (response_code == HttpURLConnection.HTTP_OK) {

					// Read data sent from server
					InputStream input = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuilder result = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						// Pass data to onPostExecute method
						result.append(line);
					}
					return (result.toString());

				} else {
					return ("unsuccessful");
				}

			} catch (IOException e) {
				e.printStackTrace();
				return e.getMessage();
			} finally {
				conn.disconnect();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			try{
				// A non-JSON result, a missing success key or a failing error_message lookup all
				// end in the empty catch.
				JSONObject json = new JSONObject(result);
				Log.i("HomeFragment", "response del account login=" + json.toString());

				int success = json.getInt("success");

				Log.d("HomeFragment", "onPostExecute:: DoDeviceDel reset do_device_del status-----------" );

				if(success!=1){
					String error_message = json.getString("error_message");
				}
			}catch(Exception e){
			}
		}
	}



	/**
	 * Registers this device, by ANDROID_ID, for the selected node and account. The VPN connect
	 * starts only when the server answers success == 1; any other answer, a non-200 status or an
	 * I/O error shows a dialog instead.
	 */
	private class DoDeviceAdd extends AsyncTask<String, String, String> {
		private URL url = null;
		private HttpURLConnection conn;

		protected void onPreExecute() {

			super.onPreExecute();
			Log.d(TAG, "DoDeviceAdd");
		}

		@Override
		protected String doInBackground(String ... params) {
			try {
				url = new URL(url_device_add);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return e.getMessage();
			}
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);


				// ANDROID_ID is what identifies this device to the registration endpoint.
				String deviceIMEI = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

				VpnServer selectedServer = dataStorage.getCurrentServer(dataStorage.getCurrentServerProtocol());

				// Remembered so that a later DoDeviceDel removes the device under the same login.
				login_name = dataStorage.getSSLUsername();
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("login", dataStorage.getSSLUsername())
						.appendQueryParameter("node", selectedServer.mAddress)
						.appendQueryParameter("device_name", "android")
						.appendQueryParameter("protocol", dataStorage.getCurrentServerProtocol().name())
						.appendQueryParameter("device",deviceIMEI);

				String query = builder.build().getEncodedQuery();

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter( os, "UTF-8"));

				writer.write( query );
				writer.flush();
				writer.close();
				os.close();

				conn.connect();
			} catch (IOException e) {
				e.printStackTrace();
				if (conn != null)
					conn.disconnect();
				return e.getMessage();
			}

			try {
				// Same reply handling as the removal request: on 200 the body lines are joined
				// without separators, and any other status returns unsuccessful.
				int response_code = conn.getResponseCode();

				// Check if successful connection made
				if (response_code == HttpURLConnection.HTTP_OK) {

					// Read data sent from server
					InputStream input = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuilder result = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						// Pass data to onPostExecute method
						result.append(line);
					}
					return( result.toString());

				} else {
					return("unsuccessful");
				}

			} catch (IOException e) {
				e.printStackTrace();
				return e.getMessage();
			} finally {
				conn.disconnect();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			try{
				JSONObject json = new JSONObject(result);
				Log.i("HomeFragment", "register=" + json.toString());

				// Storing each json item in variable
				int success = json.getInt("success");

				// success must be exactly 1. A missing key or a non-JSON result throws into the
				// dialog below.
				if(success==1){

					// Passes false to VpnConnector.connect; the state it reports then flows back
					// through the listener set in onCreate.
					vpnConnector.connect(false);
					Log.d(TAG, "dologin finish");
				} else{
					String error_message = json.getString("error_message");
					if(getActivity()!=null)
						showErrorDialog("Fail to register device:" + error_message);
				}
			}catch(Exception e){
				// A non-200 status or an I/O error leaves its text in result instead of JSON.
				if(getActivity()!=null)
					showErrorDialog("Fail to register device:" + result);
			}
		}
	}
}
