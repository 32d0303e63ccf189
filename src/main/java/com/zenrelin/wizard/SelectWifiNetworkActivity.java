/*
 * Collects the home Wi-Fi SSID and password for the camera and hands them on through
 * WebCredentials. The search button starts a scan behind a non-cancelable loading dialog and
 * registers ScanResultReceiver. When results arrive, the receiver fills networkNames, unregisters
 * itself, closes the dialog and shows a list, and a tap in that list copies the SSID into the
 * network field. Next requires both fields to be non-empty, stores them and opens
 * SetupCameraActivity. networkNames is shared by the receiver and the list adapter, and it is
 * cleared at the start of each scan.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.LoadingDialog;
import com.zenrelin.WebCredentials;

import java.util.ArrayList;
import java.util.List;

public class SelectWifiNetworkActivity extends Activity {
	
	private EditText networkEdit;
	private EditText passwordEdit;
	
	private WifiManager wifiManager;
	
	/**
	 * Non-null only while a scan is pending; the receiver dismisses it and sets it back to null.
	 */
	private LoadingDialog scanDialog;
	
	/**
	 * Backing list for the network dialog's adapter. One entry is added per scan result with no
	 * de-duplication, so an SSID seen from two access points appears twice.
	 */
	private ArrayList<String> networkNames = new ArrayList<String>();
	
	/**
	 * A new receiver is created for each scan; each receiver unregisters itself after its first
	 * broadcast.
	 */
	private ScanResultReceiver scanReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc_select_wifi_network);
		setupActionBar();
		bindViews();
	}
	
	private void bindViews() {
		networkEdit = (EditText)findViewById(R.id.editNetwork);
		// The hint is hidden while the field has focus and restored when focus leaves.
		networkEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					networkEdit.setHint(R.string.sc_network_hint);
				} else {
					networkEdit.setHint("");
				}
			}
			
		});
		
		passwordEdit = (EditText)findViewById(R.id.editPassword);
		passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					passwordEdit.setHint(R.string.sc_password_hint);
				} else {
					passwordEdit.setHint("");
				}
			}			
		});
		
		ImageButton btnNext = (ImageButton)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields must be non-empty, so a blank password blocks the step just as a
				// blank network does, with the same sc_null_wifi message.
				if (	(networkEdit.getText().toString().length() == 0)
					|| 	(passwordEdit.getText().toString().length() == 0)){
					showNoNetworkDialog();
				} else {
					// Values are stored before the next activity starts, so it can read them.
					WebCredentials.setWifiSsid(networkEdit.getText().toString());
					WebCredentials.setWifiPassword(passwordEdit.getText().toString());
					Intent intent = new Intent();
					intent.setClass(SelectWifiNetworkActivity.this, SetupCameraActivity.class);
					startActivity(intent);
				}
			}
			
		});
		
		ImageButton btnSearchWifi = (ImageButton)findViewById(R.id.btnSearchWifi);
		btnSearchWifi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startWifiScan();
			}
			
		});
		  
	}
	
	/**
	 * The steps run in order: show the dialog, register the receiver, clear the old names, start
	 * the scan. Registering before startScan means the results broadcast cannot be missed.
	 */
	private void startWifiScan() {		
		scanDialog = new LoadingDialog(SelectWifiNetworkActivity.this, 
				100, 
				R.string.tips_scanning, 
				null);
		scanDialog.setCancelable(false);
		scanDialog.show();
		
		wifiManager = (WifiManager)getSystemService(Service.WIFI_SERVICE);
		scanReceiver = new ScanResultReceiver();
		registerReceiver(scanReceiver,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		networkNames.clear();

		// The return value is ignored; the loading dialog closes only when a
		// SCAN_RESULTS_AVAILABLE_ACTION broadcast reaches the receiver.
		wifiManager.startScan();		
	}
	
	private void showNoNetworkDialog() {
		
		SpannableStringBuilder builderMessage = new SpannableStringBuilder();
		String msg = getResources().getString(R.string.sc_null_wifi);
		SpannableString m = new SpannableString(msg);
		m.setSpan(new ForegroundColorSpan(Color.BLACK), 0, msg.length(), 0);
		builderMessage.append(m);

		AlertDialog dlg = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AlertDialogCustom))
				.setMessage(m)
				.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                       
                            }
                        }).create();

		dlg.setCanceledOnTouchOutside(false);

		dlg.show();
		
		int textColor = getResources().getColor(R.color.light_blue);

        Button button;

        button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(textColor);
            button.invalidate();
        }

        // show message centered
        TextView messageView = (TextView) dlg.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);		
	}
	
	/**
	 * Shows networkNames as it stands in a cancel-only list dialog. The ListView is wrapped in a
	 * themed LinearLayout, and every row's text is forced to black.
	 */
	private void showNetworkListDialog() {
		
		LinearLayout ll = new LinearLayout(new ContextThemeWrapper(this, R.style.CustomListView));
		ll.setLayoutParams(new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ListView lv = new ListView(this);
		lv.setLayoutParams(new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));	
		lv.setDivider(new ColorDrawable(getResources().getColor(R.color.black)));
		lv.setDividerHeight(2);
		lv.setFadingEdgeLength(1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_list_item_1, 
				networkNames) {
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		            View view =super.getView(position, convertView, parent);              

		            TextView textView=(TextView) view.findViewById(android.R.id.text1);
		            textView.setTextColor(Color.BLACK);
		            
		            return view;
		    }
		};
		lv.setAdapter(adapter);
		ll.addView(lv);
		
		AlertDialog listDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.ListDialogCustom))
				.setView(ll)
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.create();
		
		listDialog.setCanceledOnTouchOutside(false);
		listDialog.show();
		
		// The listener is attached after show() and closes the same dialog it belongs to.
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// position indexes networkNames directly, which holds because the adapter displays
				// that same list and it doesn't change while the dialog is open.
				String ssid = networkNames.get(position);
				networkEdit.setText(ssid);
				listDialog.cancel();
			}
			
		});
		
		
	}

	private void setupActionBar() {
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = (LayoutInflater)LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.actionbar_sc_title, null);
		ImageButton backButton = (ImageButton)v.findViewById(R.id.imgBtnBack);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		TextView titleText = (TextView)v.findViewById(R.id.textTitle);
		titleText.setText(R.string.sc_title_sensor);
		
		actionBar.setCustomView(v, new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);	
		
	}

	
	
	/**
	 * A receiver registered without a Handler gets onReceive on the main thread, so the
	 * runOnUiThread block below runs at once.
	 */
	private class ScanResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			List<ScanResult> sr = wifiManager.getScanResults();
			
			for (int i = 0; i < sr.size(); i++) {
				String ssid = sr.get(i).SSID;
				networkNames.add(ssid);
			}	
			// Unregistering after the first delivery means one scan produces exactly one list
			// dialog.
			unregisterReceiver(scanReceiver);
			
			SelectWifiNetworkActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (scanDialog != null) {
						scanDialog.dismiss();
						scanDialog = null;
					}
					
					showNetworkListDialog();
				}
				
			});
	
		}
		
	}

}
