/*
 * Shows the signed-in user's account details from the shared DataStorage and lets the user refresh
 * them. onCreate fetches the DataStorage singleton and turns on the options menu, so it must run
 * before onCreateView and the menu handler, which both read that field. onCreateView inflates the
 * layout, binds the views and fills them through reloadData. A reload is started in three places,
 * each only while logged in: from onCreateView when the last reload is more than five minutes old,
 * from the toolbar Refresh item, and from a swipe-down gesture. Each starts a DoReloadAccount task
 * on the thread pool with the stored username and password.
 */
package com.calnovel.vpn.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevex.vpn.R;
import com.bralevex.vpn.activities.MainActivity;
import com.calnovel.vpn.AccountType;
import com.calnovel.vpn.DataStorage;

/**
 * Registered as the swipe layout's refresh listener in onCreateView, so a pull-down gesture lands
 * in onRefresh.
 */
public class AccountFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {



	private TextView account_username,account_username_type,account_type_value,account_enddate_value;
	private TextView account_email_value,account_status_value,noteContent,improve_btn;
	private LinearLayout noteLayout;
    private SwipeRefreshLayout swipeView;

    private DataStorage dataStorage;

    /**
     * Menu.FIRST is 1, giving the refresh item an id that onOptionsItemSelected matches against.
     */
    private static final int MENU_ACCOUNT_REFRESH = Menu.FIRST;

	
	public AccountFragment() {
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for the refresh id even when logged out marks the item as handled, so it
        // is not passed on to the activity.
        if (item.getItemId() == MENU_ACCOUNT_REFRESH) {
            if (this.dataStorage.isLogin()) {
                (new DoReloadAccount(getActivity(),getActivity(),swipeView)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{dataStorage.getSSLUsername(), dataStorage.getSSLPassword()});
            }
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the single Refresh item, and a repeated call does not add a second
        // one.
        menu.clear();
        menu.add(0, MENU_ACCOUNT_REFRESH, 0, "Refresh")
                .setIcon(R.drawable.ic_cached_white_24dp)
                .setAlphabeticShortcut('f')
                .setTitleCondensed("Refresh")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment framework adds the returned view
		// to the container itself.
		View result = inflater.inflate(R.layout.account_fragment,container,false);
        long current = System.currentTimeMillis();
        // 5 * 60 * 1000 is 300000 ms. For example, with the last reload at 1000000 and now
        // 1200000, the gap is 200000, so no task starts; at 1400000 the gap is 400000 and one
        // does.
        if(this.dataStorage.isLogin() && (current - this.dataStorage.getLastReloadAccount()) > (5 * 60 * 1000) ){
            (new DoReloadAccount(getActivity(),getActivity(),swipeView)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{dataStorage.getSSLUsername(), dataStorage.getSSLPassword()});
        }
		try{
            swipeView = (SwipeRefreshLayout) result.findViewById(R.id.swipe_view);
            swipeView.setOnRefreshListener(this );
            account_username = (TextView) result.findViewById(R.id.account_username);
            account_username_type = (TextView) result.findViewById(R.id.account_username_type);
            account_type_value = (TextView) result.findViewById(R.id.account_type_value);
            account_enddate_value = (TextView) result.findViewById(R.id.account_enddate_value);
            account_status_value = (TextView) result.findViewById(R.id.account_status_value);
            account_email_value = (TextView) result.findViewById(R.id.account_email_value);
            improve_btn = (TextView) result.findViewById(R.id.improve_btn);
            noteLayout = (LinearLayout) result.findViewById(R.id.noteLayout);
            noteContent = (TextView) result.findViewById(R.id.noteContent);
            improve_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try {
                        // getActivity() is null once the fragment is detached. The cast assumes
                        // the host is MainActivity, and any exception it throws is caught and
                        // printed below.
                        if(AccountFragment.this.getActivity() != null) {
                            ((MainActivity) AccountFragment.this.getActivity()).gobackHome(2);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            // Fills the views straight from stored data, so the screen shows cached values while
            // any reload task is still running.
            reloadData();
			

		} catch (Exception e) {
			e.printStackTrace();
		}
		

		return result;
	}

    /**
     * Uses only DataStorage, so it can be called again after a reload to redraw. It does nothing
     * while detached, and any exception, such as a view not bound yet, is caught and printed.
     */
    public void reloadData(){
        try {
            if(getActivity() != null){

                this.account_username.setText(this.dataStorage.getSSLUsername());
                this.account_username.setTextColor(Color.RED);

                String account_type = getActivity().getResources().getString(R.string.account_type_free);
                String account_type_vip = getActivity().getResources().getString(R.string.account_type_game_vip);

                AccountType accountType = this.dataStorage.getAccountType();
                String enddate = this.dataStorage.getAccountEnddate();
                Log.d("xnvpn","reloadData: accountType"+accountType);
                Log.d("xnvpn","reloadData: enddate"+enddate);

                // Both VIP states show the VIP label; only the end-date text and the expiry note
                // tell them apart.
                if(accountType == AccountType.VIP || accountType == AccountType.VIP_Expired ){
                    account_type = account_type_vip;
                    if(accountType == AccountType.VIP ) {
                        this.account_enddate_value.setText(getActivity().getResources().getString(R.string.account_end_date_unlimited));
                        this.account_enddate_value.setTextColor(Color.parseColor("#007e00"));
                    }else{
                        // For an expired VIP the stored end date is shown with "(Expired)"
                        // appended, in red.
                        this.account_enddate_value.setText(enddate + "(Expired)");
                        this.account_enddate_value.setTextColor(Color.RED);
                    }
                }else{
                    // Any other account type, including a null one, shows the free-account text in
                    // the end-date field.
                    this.account_enddate_value.setText(getActivity().getResources().getString(R.string.account_type_free));
                    this.account_enddate_value.setTextColor(Color.parseColor("#007e00"));
                }

                this.account_username_type.setText(account_type);
                this.account_type_value.setText(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()) + " " + account_type);
                // Any value above zero counts as active; zero or a negative value shows the
                // blocked text.
                if(this.dataStorage.getAccountCheckMember() > 0){
                    this.account_status_value.setText(getActivity().getResources().getString(R.string.account_status_active));
                    this.account_status_value.setTextColor(Color.parseColor("#007e00"));
                }else{
                    this.account_status_value.setText(getActivity().getResources().getString(R.string.account_status_blocked));
                    this.account_status_value.setTextColor(Color.RED);
                }

                this.account_email_value.setText(this.dataStorage.getAccountEmail());
                if(accountType == AccountType.VIP_Expired){
                    noteContent.setText(getActivity().getResources().getString(R.string.expired_note));
                    noteLayout.setVisibility(View.VISIBLE);
                }else{
                    // INVISIBLE hides the note but keeps its space in the layout, unlike GONE.
                    noteLayout.setVisibility(View.INVISIBLE);
                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Every other method reads this field, so it must be set before the view or the menu is
        // built.
        this.dataStorage = DataStorage.getInstance(getActivity().getApplicationContext());
        setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

    @Override
    public void onRefresh() {
        try {
            // The task gets the swipe layout so it can end the spinner itself.
            if (this.dataStorage.isLogin()) {
                (new DoReloadAccount(getActivity(),getActivity(),swipeView)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{dataStorage.getSSLUsername(), dataStorage.getSSLPassword()});
            } else {
                // No task runs to end the pull, so the spinner stops here.
                swipeView.setRefreshing(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
