/*
 * Shows a swipe-refreshable list of servers held in the shared DataStorage and reloads that list
 * from a remote JSON endpoint when the cache is empty, lacks a sock password or is more than an
 * hour old. refreshListAdapter is the hub: onResume, the reload broadcast and the refresh gestures
 * lead to it, and it either starts LoadAllServers or fills the adapter from storage, then may
 * start a throttled ping sweep. LoadAllServers decrypts each entry with MCrypt, writes it into
 * DataStorage, prunes ids the reply no longer lists, saves, and on success refills the adapter.
 * Ping threads write their results into the VpnServer objects, and each row's view reads them; a
 * tap on a row either selects that server or prompts for an upgrade, depending on the account
 * type.
 */
package com.calnovel.vpn.fragments;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevex.vpn.R;
import com.bralevex.vpn.activities.MainActivity;
import com.calnovel.vpn.AccountType;
import com.calnovel.vpn.CommonUtils;
import com.calnovel.vpn.DataStorage;
import com.calnovel.vpn.MCrypt;
import com.calnovel.vpn.VpnProtocol;
import com.calnovel.vpn.VpnServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the swipe listener; a swipe, the refresh menu item and a stale cache all end in
 * reloadServers.
 */
public class LocationFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created lazily by refreshListAdapter, so it stays null until the first refresh, and
     * scrollToSelectedItem returns early while it is null.
     */
    private ArrayAdapter<VpnServer> mArrayadapter;

    public MainActivity parentActivity;


    private DataStorage dataStorage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar spinner;

    private BroadcastReceiver mLocationBroadcastReceiver;


    /**
     * Queried by LoadAllServers; its reply needs success and servers keys to be used at all, and
     * servers2 is read as well.
     */
    public static final String url_all_servers = "https://www.server-list.example/api/get_servers.php";

    /**
     * JSON keys of the server reply; the values under every key except svnote are encrypted
     * strings passed through MCrypt.decrypt. VPN entries take their address from svdns, while sock
     * entries use svip.
     */
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "svname";
    private static final String TAG_IP = "svip";
    private static final String TAG_DNS = "svdns";
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_SERVERS = "servers";
    private static final String TAG_SERVERS2 = "servers2";
    private static final String TAG_COUNTRY = "country";
    private static final String TAG_PACK = "svpack";
    private static final String TAG_PORT = "svport";
    private static final String TAG_PROTOCOL = "svprotocol";
    private static final String TAG_NOTE = "svnote";
    private static final String TAG_LOCALPORT = "localport";
    private static final String TAG_PASSWORD = "password";

    /**
     * Reads the int constant of the named field on the generated R.drawable class by reflection,
     * so "flag_fr" returns the value of field flag_fr. A missing field or any other failure is
     * logged and gives -1, which getView's resId > 0 check turns into the default pin icon.
     */
    private int getResId(String drawableName) {
        try {
            Field field = R.drawable.class.getField(drawableName);
            return field.getInt(null);
        } catch (Exception e) {
            Log.e("CountryCodePicker", "Failure to get drawable id.", e);
        }
        return -1;
    }

    /**
     * Shows a cancelable dialog with the given note. OK switches MainActivity to tab 2, and Cancel
     * only dismisses the dialog. Nothing happens while the fragment is detached.
     */
    private void gotoUpgradePage(String note) {
        if (getActivity() != null) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
            alertDialogBuilder.setMessage(note);
            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // The click arrives on the UI thread, so runOnUiThread runs this at once,
                    // right after the dialog is cancelled.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.setCurrentTab(2);
                        }
                    });
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
    }

    /**
     * Unregisters first, so repeated onCreateView calls do not stack receivers on the activity.
     * The reload_locations broadcast then triggers refreshListAdapter. Any failure, such as a null
     * activity, is printed and swallowed.
     */
    private void registerReceivers() {
        try {
            unregisterReceivers();
            IntentFilter filter = new IntentFilter();
            filter.addAction("calnovel.api.broadcast.reload_locations");

            mLocationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("calnovel.api.broadcast.reload_locations".equals(intent.getAction())) {
                        refreshListAdapter();
                    }
                }
            };
            getActivity().registerReceiver(mLocationBroadcastReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field keeps its value after unregistering, so a repeat call makes the activity reject
     * the unknown receiver, and that exception is caught here.
     */
    private void unregisterReceivers() {
        try {
            if (mLocationBroadcastReceiver != null) {
                getActivity().unregisterReceiver(mLocationBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Shared storage singleton built from the application context. refreshListAdapter, getView
        // and the loader all read it, so it must be set before the view is created.
        dataStorage = DataStorage.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the adapter is still null, so this scroll returns early; the refresh
        // that follows builds the adapter.
        scrollToSelectedItem();
        refreshListAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreateView is only released here, so broadcasts still reach
        // refreshListAdapter while paused; that method checks for a null activity.
        unregisterReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain swipe_refresh_layout and progressBar. If either lookup fails,
        // the exception is caught, and registerReceivers is skipped as well.
        View v = inflater.inflate(R.layout.vpn_server_list, container, false);
        try {
            swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(this);

            spinner = (ProgressBar) v.findViewById(R.id.progressBar);
            // The spinner is only shown while LoadAllServers runs, from onPreExecute to
            // onPostExecute.
            spinner.setVisibility(View.INVISIBLE);

            registerReceivers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds rows to vpn_server_item with vpn_item_title as the base text view. It then chooses
     * between a network reload and the cached lists, and in both cases asks for a ping sweep.
     */
    public void refreshListAdapter() {
        try {
            if (getActivity() == null)
                return;
            if (mArrayadapter == null) {
                mArrayadapter = new VPNArrayAdapter(getActivity(), R.layout.vpn_server_item, R.id.vpn_item_title);
                setListAdapter(mArrayadapter);
            }

            long currentTime = System.currentTimeMillis();
            long lastUpdate = dataStorage.getLastUpdateServer();
            // The cache is used only if both server maps are non-empty, the sock password is
            // present and the last update is at most 3,600,000 ms old. For example, a last update
            // 3,600,001 ms ago triggers a reload.
            if (dataStorage.getVpnServers().isEmpty() || dataStorage.getSockServers().isEmpty() || dataStorage.isSockServerPasswordEmpty() || (currentTime - lastUpdate) > 3600 * 1000) {
                reloadServers();
            } else {
                // With the iPSEC protocol the sock servers are listed; any other protocol lists
                // the VPN servers. List order follows the sorted sets from storage.
                mArrayadapter.clear();
                if (dataStorage.getCurrentServerProtocol() == VpnProtocol.iPSEC)
                    mArrayadapter.addAll(dataStorage.getSortedSockServers());
                else
                    mArrayadapter.addAll(dataStorage.getSortedVpnServers());
                mArrayadapter.notifyDataSetChanged();
                scrollToSelectedItem();
            }
            // Runs in both branches without waiting for the asynchronous reload; pingAllServers
            // limits how often a sweep actually starts.
            pingAllServers();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stamps last_ping before any thread starts, so the three-minute throttle holds while a sweep
     * is running. One outer thread walks the sorted VPN servers (sock servers are not pinged) and
     * starts one thread per entry that has an address and no ping in flight.
     */
    private void doPingServers() {
        dataStorage.last_ping = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("xnvpn", "Start Ping All Server");
                try {
                    TreeSet<VpnServer> servers = dataStorage.getSortedVpnServers();
                    if (servers.size() > 0) {
                        final Runtime rt = Runtime.getRuntime();
                        for (final VpnServer entry : servers) {
                            if (!entry.do_ping) {
                                if (!entry.mAddress.isEmpty() && !entry.do_ping) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Process mIpAddrProcess = null;
                                            try {
                                                // do_ping marks the entry as being pinged; the
                                                // finally block clears it on every path, including
                                                // exceptions.
                                                entry.do_ping = true;
                                                // Sends a single echo request through the system
                                                // ping binary and reads its standard output line by
                                                // line.
                                                mIpAddrProcess = rt.exec("/system/bin/ping -c 1 " + entry.mAddress);
                                                BufferedReader input = new BufferedReader(new InputStreamReader(mIpAddrProcess.getInputStream()));
                                                int pingTime = -1;
                                                String line = "";
                                                while ((line = input.readLine()) != null) {
                                                    // Only the first reply line containing TTL= or ttl=
                                                    // is parsed. If no such line appears, pingTime stays
                                                    // -1, which the row shows as Timeout.
                                                    if (line.contains("TTL=") || line.contains("ttl=")) {
                                                        String[] n = line.trim().split(" ");
                                                        for (int i = 0; i < n.length; i++) {
                                                            if (n[i].contains("time=")) {
                                                                // For the token "time=23.4", each run of characters
                                                                // outside '-', '?', digits and '.' becomes a space,
                                                                // giving " 23.4"; trimming and parsing yields 23.4,
                                                                // and the cast truncates it to 23 ms. If parsing
                                                                // fails, the value stays -1.
                                                                String tmp = n[i].replaceAll("[^-?0-9.]+", " ");
                                                                tmp = tmp.trim();
                                                                try {
                                                                    pingTime = (int) Double.parseDouble(tmp);
                                                                } catch (Exception ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                                // The result is -1 when no reply was parsed and -2
                                                // when an exception occurred. The adapter is not
                                                // notified here, so a new value appears only when
                                                // its row is next bound.
                                                entry.duration = pingTime;
                                                input.close();
                                            } catch (Exception ex) {
                                                entry.duration = -2;
                                                ex.printStackTrace();
                                            } finally {
                                                // Destroying the process also closes its pipes.
                                                if (mIpAddrProcess != null)
                                                    mIpAddrProcess.destroy();
                                                entry.do_ping = false;
                                            }

                                        }
                                    }).start();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Allows at most one sweep per 180,000 ms: with the last sweep 100,000 ms ago this returns,
     * and with it 200,000 ms ago a new sweep starts.
     */
    private void pingAllServers() {
        if (System.currentTimeMillis() - dataStorage.last_ping < 3 * 60 * 1000)
            return;
        doPingServers();

    }

    /**
     * Shows the swipe indicator and runs the loader on the thread pool executor, so it does not
     * queue behind other AsyncTasks on the default serial executor. If called before onCreateView,
     * the null layout throws, and that is caught.
     */
    public void reloadServers() {
        try {
            swipeRefreshLayout.setRefreshing(true);
            new LoadAllServers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.locationmenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.do_refresh) {
            reloadServers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The base ArrayAdapter fills vpn_item_title from the item's toString; getView then overwrites
     * the title and fills the other row views.
     */
    class VPNArrayAdapter extends ArrayAdapter<VpnServer> {
        public VPNArrayAdapter(@NonNull Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
            View ret = super.getView(position, convertView, parent);
            // The item is read through getListAdapter, which is this adapter once
            // refreshListAdapter has set it.
            final VpnServer server = (VpnServer) getListAdapter().getItem(position);
            try {

                // An UNDEFINED account goes to view 4. A server with mPack 0 is selected for any
                // other account type. A paid server shows the expired note to VIP_Expired and the
                // upgrade note to FREE, and is selected for VIP. Selecting stores the server for
                // the current protocol and returns home; any other account type tapping a paid
                // server gets no response.
                ret.findViewById(R.id.vpn_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getActivity() != null) {
                            final DataStorage dataStorage = DataStorage.getInstance(getActivity().getApplicationContext());
                            final AccountType aType = dataStorage.getAccountType();
                            final VpnProtocol protocol = dataStorage.getCurrentServerProtocol();
                            final MainActivity mainActivity = (MainActivity) getActivity();
                            if (aType == AccountType.UNDEFINED) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.displayView(4);
                                    }
                                });
                            } else if (server.mPack == 0) {
                                dataStorage.updateCurrentServer(protocol, server);
                                if (mainActivity != null) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainActivity.gobackHome();
                                        }
                                    });
                                }
                            } else if (aType == AccountType.VIP_Expired) {
                                String note = getActivity().getResources().getString(R.string.expired_note);
                                gotoUpgradePage(note);
                            } else if (aType == AccountType.FREE) {
                                String note = getActivity().getResources().getString(R.string.upgrade_request);
                                gotoUpgradePage(note);
                            } else if (aType == AccountType.VIP)

                            {
                                dataStorage.updateCurrentServer(protocol, server);
                                if (mainActivity != null) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainActivity.gobackHome();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                TextView titleLbl = (TextView) ret.findViewById(R.id.vpn_item_title);
                ImageView vpnIcon = (ImageView) ret.findViewById(R.id.vpn_item_icon);
                TextView noteLbl = (TextView) ret.findViewById(R.id.vpn_item_note);
                TextView pingLbl = (TextView) ret.findViewById(R.id.vpn_item_ping);
                titleLbl.setText(server.mName);
                noteLbl.setText(server.mNote);

                // Maps the negative duration codes to labels (-1 Timeout, -2 Fail, -3 an
                // ellipsis); any other value is printed as milliseconds.
                if (server.duration == -1) {
                    pingLbl.setText("Timeout");
                } else if (server.duration == -2) {
                    pingLbl.setText("Fail");
                } else if (server.duration == -3) {
                    pingLbl.setText("...");
                } else {
                    pingLbl.setText(server.duration + " ms");
                }

                // Colour bands: -3 and 1 to 149 are green, 150 to 200 inclusive are orange, and
                // everything else, including 0, -1, -2 and 201, is red.
                if (server.duration == -3) {
                    pingLbl.setTextColor(Color.parseColor("#32CD32"));
                } else if (server.duration > 0 && server.duration < 150) {
                    pingLbl.setTextColor(Color.parseColor("#32CD32"));
                } else if (server.duration >= 150 && server.duration <= 200) {
                    pingLbl.setTextColor(Color.parseColor("#FF8C00"));
                } else {
                    pingLbl.setTextColor(Color.RED);
                }

                // The current server for the active protocol is highlighted by id. Other titles
                // follow the same account rules as a tap: grey italic where a tap would not select
                // the server, black normal where it would.
                VpnProtocol vpnProtocol = dataStorage.getCurrentServerProtocol();
                VpnServer currentServer = dataStorage.getCurrentServer(vpnProtocol);
                if (currentServer != null) {
                    if (server.id.equals(currentServer.id)) {
                        titleLbl.setTextColor(Color.parseColor("#36c6d3"));
                        titleLbl.setTypeface(null, Typeface.BOLD);
                    } else {

                        AccountType aType = dataStorage.getAccountType();
                        if (aType == AccountType.UNDEFINED) {
                            titleLbl.setTextColor(Color.GRAY);
                            titleLbl.setTypeface(null, Typeface.ITALIC);
                        } else if (server.mPack == 0) {
                            titleLbl.setTextColor(Color.BLACK);
                            titleLbl.setTypeface(null, Typeface.NORMAL);
                        } else if (aType == AccountType.VIP_Expired) {
                            titleLbl.setTextColor(Color.GRAY);
                            titleLbl.setTypeface(null, Typeface.ITALIC);
                        } else if (aType == AccountType.FREE) {
                            titleLbl.setTextColor(Color.GRAY);
                            titleLbl.setTypeface(null, Typeface.ITALIC);
                        } else if (aType == AccountType.VIP) {
                            titleLbl.setTextColor(Color.BLACK);
                            titleLbl.setTypeface(null, Typeface.NORMAL);
                        }
                    }
                }


                // Lowercasing with Locale.ENGLISH keeps a country such as "IT" mapped to flag_it
                // even under locales with different case rules, such as Turkish.
                String flagFileName = "flag_" + server.mCountry.toLowerCase(Locale.ENGLISH);
                int resId = getResId(flagFileName);

                if (getActivity() != null) {
                    // Only a positive id counts as found, so the -1 from getResId falls back to
                    // ic_room_black_24dp.
                    if (resId > 0) {
                        vpnIcon.setBackgroundDrawable(getActivity().getResources().getDrawable(resId));
                    } else {
                        vpnIcon.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_room_black_24dp));
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }
    }


    /**
     * The swipe gesture follows the same path as the refresh menu item.
     */
    @Override
    public void onRefresh() {
        try {
            reloadServers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * http_ok carries the outcome from doInBackground to onPostExecute. It is cleared in
     * onPreExecute and set only at the end of a fully parsed, saved reply.
     */
    class LoadAllServers extends AsyncTask<String, String, String> {
        boolean http_ok = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
            http_ok = false;
        }

        protected String doInBackground(String... args) {
            int success;
            try {
                // Runs on a background thread. A null reply makes the next line throw; the outer
                // catch handles that, leaving http_ok false.
                JSONObject json = CommonUtils.getJSONObjectFromURL(url_all_servers);
                Log.d("LocationFragment::", "url_all_servers::" + url_all_servers);
                System.out.println(json);
                // Both success and servers must be present, and success must equal 1. Otherwise
                // storage is left as it was and the list keeps its previous contents.
                if (json.has(TAG_SUCCESS) && json.has(TAG_SERVERS)) {
                    success = json.getInt(TAG_SUCCESS);
                    Log.d("LocationFragment", "::TAG_SUCCESS::TAG_SUCCESS");
                    if (success == 1) {
                        dataStorage.clearAllServers();
                        Log.d("LocationFragment", "::products found::" + url_all_servers);
                        JSONArray servers = json.getJSONArray(TAG_SERVERS);
                        // A reply without servers2 throws here, which ends parsing with http_ok
                        // still false.
                        JSONArray servers2 = json.getJSONArray(TAG_SERVERS2);
                        MCrypt mcrypt = new MCrypt();
                        List<String> listId = new ArrayList<>();
                        // Each entry has its own try block, so an entry whose field fails to
                        // decrypt or parse is logged and skipped while the rest are stored. The
                        // skipped id never reaches listId, so it is pruned below.
                        for (int i = 0; i < servers.length(); i++) {
                            try {
                                JSONObject jServer = servers.getJSONObject(i);
                                Log.d("LocaltionFragment:222", jServer.toString());
                                String Id = new String(mcrypt.decrypt(jServer.getString(TAG_ID)));
                                String name = new String(mcrypt.decrypt(jServer.getString(TAG_NAME)));
                                String address = new String(mcrypt.decrypt(jServer.getString(TAG_DNS)));
                                String country = new String(mcrypt.decrypt(jServer.getString(TAG_COUNTRY)));
                                String pack = new String(mcrypt.decrypt(jServer.getString(TAG_PACK)));
                                String port = new String(mcrypt.decrypt(jServer.getString(TAG_PORT)));
                                String protocol = new String(mcrypt.decrypt(jServer.getString(TAG_PROTOCOL)));
                                Log.d("LocaltionFragment:name", name);
                                Log.d("LocaltionFragment:pack", pack);
                                Log.d("LocaltionFragment:", "country" + country);
                                String note = "";
                                try {
                                    // The note is taken as a plain string without decryption; if
                                    // the key is missing, the note stays empty.
                                    note = jServer.getString(TAG_NOTE);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                int iport = Integer.parseInt(port);
                                int iprotocol = Integer.parseInt(protocol);
                                // The id is recorded before pack is parsed, so an entry with a
                                // non-numeric pack is neither updated nor pruned.
                                listId.add(Id);
                                int ipack = Integer.parseInt(pack);
                                dataStorage.updateVpnServer(Id, name, address, iport, iprotocol, country, ipack, note);
                            } catch (Exception ex) {
                                Log.e("xnvpn", "" + ex.getMessage());
                            }
                        }

                        // drop vpn servers no longer listed
                        Set<String> keysToRemove_vpn = new HashSet<>();
                        HashMap<String, VpnServer> tmpVPN = dataStorage.getVpnServers();
                        // Keys are collected first and removed in a second loop, because removing
                        // from a HashMap key set while iterating it throws
                        // ConcurrentModificationException.
                        for (String key : tmpVPN.keySet()) {
                            if (!listId.contains(key)) {
                                keysToRemove_vpn.add(key);
                            }
                        }
                        for (String key : keysToRemove_vpn) {
                            tmpVPN.keySet().remove(key);
                        }

                        // sock
                        listId = new ArrayList<>();
                        for (int i = 0; i < servers2.length(); i++) {
                            try {
                                JSONObject jServer = servers2.getJSONObject(i);
                                String Id = new String(mcrypt.decrypt(jServer.getString(TAG_ID)));
                                String name = new String(mcrypt.decrypt(jServer.getString(TAG_NAME)));
                                String address = new String(mcrypt.decrypt(jServer.getString(TAG_IP)));
                                String country = new String(mcrypt.decrypt(jServer.getString(TAG_COUNTRY)));
                                String pack = new String(mcrypt.decrypt(jServer.getString(TAG_PACK)));
                                String port = new String(mcrypt.decrypt(jServer.getString(TAG_PORT)));
                                String localport = new String(mcrypt.decrypt(jServer.getString(TAG_LOCALPORT)));
                                String password = new String(mcrypt.decrypt(jServer.getString(TAG_PASSWORD)));
                                listId.add(Id);
                                Log.d("LocaltionFragment:name", "servers2:" + name);
                                Log.d("LocaltionFragment:pack", "servers2:" + pack);
                                Log.d("LocaltionFragment:", "country servers2:" + country);
                                // Sock entries are stored with a fixed protocol value of 1 and
                                // take their address from svip rather than svdns.
                                dataStorage.updateSockServer(Id, name, address, Integer.valueOf(port), 1, country, Integer.valueOf(localport), password, Integer.valueOf(pack));
                            } catch (Exception ex) {
                                Log.e("xnvpn", "" + ex.getMessage());
                            }
                        }
                        // drop sock servers no longer listed

                        Set<String> keysToRemove = new HashSet<>();
                        HashMap<String, VpnServer> tmpSock = dataStorage.getSockServers();
                        for (String key : tmpSock.keySet()) {
                            if (!listId.contains(key)) {
                                keysToRemove.add(key);
                            }
                        }
                        for (String key : keysToRemove) {
                            tmpSock.remove(key);
                        }
                        // Persists both maps and stamps the update time, so refreshListAdapter
                        // uses the cache for the next hour.
                        dataStorage.saveVpnServers();
                        dataStorage.saveSockServers();
                        dataStorage.updateLastUpdateServer();
                        http_ok = true;

                    } else {
                        Log.d("LocationFragment::", "NOT TAG_SUCCESS");

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        /**
         * onPostExecute already runs on the UI thread, so runOnUiThread executes at once. The list
         * is refilled only when http_ok is set, while the scroll happens either way.
         */
        protected void onPostExecute(final String file_url) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.INVISIBLE);
                        if (http_ok) {
                            mArrayadapter.clear();
                            if (dataStorage.getCurrentServerProtocol() == VpnProtocol.iPSEC)
                                mArrayadapter.addAll(dataStorage.getSortedSockServers());
                            else
                                mArrayadapter.addAll(dataStorage.getSortedVpnServers());
                            mArrayadapter.notifyDataSetChanged();
                            Log.i("xnvpn", "vpn servers changedhttps://www.server-list.example");
                        }
                        scrollToSelectedItem();
                    }
                });
            }
            // Stops the indicator whether the load succeeded or the activity is gone.
            swipeRefreshLayout.setRefreshing(false);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Does a linear search of the adapter for the current server's id, and scrolls only when a
     * match is found. getListView throws before the content view exists; that exception is caught
     * here.
     */
    public void scrollToSelectedItem() {
        try {
            if (getListView() == null)
                return;
            if (mArrayadapter == null)
                return;
            Log.d("xnvpn", "scrollToSelectedItem");
            int selectedPosition = -1;
            VpnProtocol vpnProtocol = dataStorage.getCurrentServerProtocol();
            VpnServer currentServer = dataStorage.getCurrentServer(vpnProtocol);
            if (currentServer != null) {
                for (int i = 0; i < mArrayadapter.getCount(); i++) {
                    VpnServer item = mArrayadapter.getItem(i);
                    if (item == null)
                        continue;
                    if (item.id.equals(currentServer.id)) {
                        selectedPosition = i;
                        break;
                    }
                }
            }

            // selectedPosition stays -1 when there is no current server or no matching row, so no
            // scroll happens.
            if (selectedPosition >= 0 && selectedPosition < mArrayadapter.getCount()) {
                getListView().smoothScrollToPosition(selectedPosition);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
