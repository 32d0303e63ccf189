/*
 * Shows a scanning page and connects to a device over one of the Wi-Fi networks found by the host
 * activity. On resume it fetches the scan list once per created view. With one result it connects
 * at once, with several it opens a dialog listing their SSIDs, and with none it does nothing.
 * Connecting starts the scan animation, dispatches action code 13 with the chosen list index, and
 * shows a connecting status line. The dialog's back button dispatches action code 1 instead.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

import java.util.List;
import java.util.Objects;

public class SearchDeviceFragment extends Fragment {

    /**
     * Taken from the scanning image in onCreateView; only connectToDevice starts it.
     */
    private AnimationDrawable scanAnimation = null;

    WizardActionListener wizardListener = null;

    /**
     * WifiListAdapter reads this list on each call, so list positions are the indexes passed to
     * connectToDevice.
     */
    List<ScanResult> scanResults;

    private TextView statusText;

    /**
     * Cleared in onCreateView and set in onResume, so each new view runs the selection once.
     */
    private boolean connectStarted = false;

    /**
     * index is a position in scanResults and reaches the host under the index key. The status line
     * uses the host's static getSsid(), not the list entry.
     */
    private void connectToDevice(int index) {
        scanAnimation.start();
        Bundle bundle = new Bundle();
        bundle.putInt("action", 13);
        bundle.putInt("index", index);
        wizardListener.dispatch(bundle);

        statusText.setText(FragmentActivityWizard.getSsid()
                + " " + getString(R.string.tips_setting_wizard_connecting_to_device));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched once per created view, so pausing and resuming does not dispatch
        // another connect.
        if (connectStarted) {
            return;
        }
        connectStarted = true;
        scanResults = ((FragmentActivityWizard) Objects.requireNonNull(getActivity())).getScanResults();
        // An empty list leaves the page showing, with no dialog and no dispatch.
        if (scanResults.size() > 0) {
            if (scanResults.size() == 1) {
                connectToDevice(0);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(getActivity(), 3).create();
                dialog.setTitle("Select Wi-Fi AP");
                dialog.setIcon(android.R.drawable.ic_menu_more);
                // Inflated without a parent because the dialog takes the view through setView.
                View customView = dialog.getLayoutInflater().inflate(R.layout.search_dev, null);
                dialog.setView(customView);
                ListView ssidList = (ListView) customView.findViewById(R.id.lstSearchResult);
                Button backButton = (Button) customView.findViewById(R.id.btn_back);
                View againButton = customView.findViewById(R.id.btn_again);
                // The again button is hidden, so this dialog offers no rescan.
                againButton.setVisibility(View.GONE);
                ssidList.setAdapter(new WifiListAdapter(dialog.getLayoutInflater()));
                // position matches scanResults order because the adapter reads that list directly.
                ssidList.setOnItemClickListener((parent, view, position, id) -> {
                    connectToDevice(position);
                    dialog.dismiss();
                });
                // Dismisses first, then dispatches action code 1 instead of connecting.
                backButton.setOnClickListener(v -> {
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putInt("action", 1);
                    wizardListener.dispatch(bundle);
                });
                dialog.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_searching_device, container, false);
        // Clears the flag so that the next onResume runs the selection for this new view.
        connectStarted = false;

        statusText = (TextView) view.findViewById(R.id.tvSettingWizardPageSearchingDeviceTitle);
        ImageView img = (ImageView) view.findViewById(R.id.ivSettingWizardPageSearchingScanning);
        // The cast requires the layout's image to hold an AnimationDrawable.
        scanAnimation = (AnimationDrawable) img.getDrawable();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            wizardListener = (FragmentActivityWizard) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 the host is assigned here; onAttach(Context) assigns it on any version when
        // the context is an Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            wizardListener = (FragmentActivityWizard) activity;
        }
    }

    /**
     * Adapter over the fragment's scanResults that shows one SSID per row.
     */
    private class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        WifiListAdapter (LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return SearchDeviceFragment.this.scanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return SearchDeviceFragment.this.scanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a new row and caches its text view in a ViewHolder tag; recycled rows reuse
            // the cached view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_dev_result, null);
                viewHolder = new ViewHolder();
                viewHolder.ssidView = (TextView) convertView.findViewById(R.id.did);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.ssidView.setText(SearchDeviceFragment.this.scanResults.get(position).SSID);
            return convertView;
        }

        public final class ViewHolder {
            public TextView ssidView;
        }
    }
}
