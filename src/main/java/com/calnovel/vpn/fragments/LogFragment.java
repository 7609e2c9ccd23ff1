/*
 * Shows the stored log text, reloads it when a log-update broadcast arrives, and offers menu
 * actions to clear it or share it through a send chooser. onCreateView fills the TextView from
 * DataStorage and registers the broadcast receiver, and onDestroy unregisters it. The receiver and
 * the clear action both go through refreshLogContent, which rereads the whole log from storage
 * rather than appending to the view.
 */
package com.calnovel.vpn.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevex.vpn.R;
import com.calnovel.vpn.DataStorage;

public class LogFragment extends Fragment {
	/**
	 * Set in onCreateView; the menu actions and shareLog use it, so they depend on onCreateView
	 * having run.
	 */
	private DataStorage dataStorage;
	private BroadcastReceiver mStateBroadcastReceiver;
	
	private TextView mLogMessage;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Clearing writes an empty string to storage and then rereads it, so the view and storage
		// stay in step.
		case R.id.clearlog:
			dataStorage.updateLogContent("");
			refreshLogContent();
			return true;
		case R.id.send:
			shareLog();
			return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This menu only appears because onCreateView calls setHasOptionsMenu(true).
		inflater.inflate(R.menu.logmenu, menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void registerReceivers() {
		try {
			// Drops a receiver left from an earlier onCreateView before making a new one, so
			// recreating the view does not stack registrations.
			unregisterReceivers();
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("calnovel.api.update.log.action");
			
			mStateBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// The message extra is read but not used; the log is always reloaded in full
					// from DataStorage.
					if ("calnovel.api.update.log.action".equals(action)) {
						intent.getStringExtra("calnovel.api.broadcast.message");
						refreshLogContent();
					}
				}
			};
			// Registered on the activity, so it keeps firing until unregisterReceivers runs,
			// independent of the fragment's view.
			getActivity().registerReceiver(mStateBroadcastReceiver, iFilter);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void unregisterReceivers() {
		try {
			// Unregistering a receiver that is no longer registered throws
			// IllegalArgumentException, which the catch absorbs.
			if (mStateBroadcastReceiver != null) {
				getActivity().unregisterReceiver(mStateBroadcastReceiver);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.log_fragment, container, false);
		setHasOptionsMenu(true);
		try {
			//Text Log
			mLogMessage = (TextView)v.findViewById(R.id.log_message);
			dataStorage = DataStorage.getInstance(getActivity().getApplicationContext());
			mLogMessage.setText(dataStorage.getLogContent());
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		try {
			registerReceivers();
		} catch (Exception e){
			e.printStackTrace();
		}
		return v;
	} 
	
	public void refreshLogContent() {
		try {
			// If the view was never created, mLogMessage is null and the resulting exception is
			// caught, leaving nothing shown.
			DataStorage dstorage = DataStorage.getInstance(getActivity().getApplicationContext());
			String logContent = dstorage.getLogContent();
			mLogMessage.setText(logContent);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	private void shareLog() {
		try {
			// The whole log goes as the plain-text body, with the support address as recipient and
			// the subject taken from a string resource.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
					"support@vpn-service.example" });
			sendIntent.putExtra(Intent.EXTRA_TEXT, dataStorage.getLogContent());
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.ics_openvpn_log_file));
			sendIntent.setType("text/plain");

			// createChooser shows the app picker every time; if no app can handle the send, the
			// exception is absorbed by the catch.
			startActivity(Intent.createChooser(sendIntent, "Send Logfile"));

		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
}
