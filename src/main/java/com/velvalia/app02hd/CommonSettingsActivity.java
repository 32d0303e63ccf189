/*
 * Builds a settings screen of four expandable groups of rows and acts on taps according to each
 * row's integer tag: a LAN device search, a bulk rename, log viewers, a phone info dialog, and
 * database backup and restore. Switch rows save their on/off state as text in the private
 * preferences file "preference_common_settings". Two static maps link each switch tag to its
 * default state and its preference key, and the static isSwitchOn lets other code read a switch
 * without this screen being open. onCreate must call setupGroups before setupList, because the
 * adapter and loadSwitchStates both read groups. The starting activity receives result 100 after
 * devices are added or a database import succeeds, and result 101 after a rename.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.atomslabs.camsees.gcm.R;
import com.kyleduo.switchbutton.SwitchButton;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.app02hd.ItemGroup.SettingItem;

import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.DeviceManager;
import app.camera.PushClient;
import app.diagnostics.DeviceLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommonSettingsActivity extends Activity
{
    private List<ItemGroup> groups;
    private boolean debug =false;
    private Context context;
    private ExpandableGroupAdapter adapter;
    private String dbPath;
    private DeviceLogger logger;
    private ProgressDialog progressDialog;
    /**
     * Keyed by row tag, this holds each switch's default state and later its loaded or last
     * successfully saved state. It is static, so it keeps its values across instances of this
     * screen and isSwitchOn can read it.
     */
    private static HashMap<Integer, Boolean> switchStates = new HashMap<>();
    /**
     * Maps a row tag to its preference key. A tag without an entry yields a null key, which
     * getPref answers with null and putPref refuses to store.
     */
    private static HashMap<Integer, String > switchKeys = new HashMap<>();
    static {
        // Defaults for the six tags. Only 108 starts on, so with nothing saved isSwitchOn(108) is
        // true and the other five are false.
        switchStates.put(100, false); switchKeys.put(100,"quick_add_all_drvices");
        switchStates.put(101, false); switchKeys.put(101,"fast_rename_devices_nickname");
        switchStates.put(102, false); switchKeys.put(102,"show_session_info");
        switchStates.put(106, false); switchKeys.put(106,"parallel_connect");
        switchStates.put(107, false); switchKeys.put(107,"force_relay_connect");
        switchStates.put(108, true) ; switchKeys.put(108, "liveview_reconnect");
    }

    /**
     * Finds the tapped row through its group and child positions and dispatches on the row's tag.
     * Switch tags and device row tags match no case, yet the method still returns true, so the tap
     * is consumed with no action.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
    {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id)
        {
            ItemGroup g = groups.get(groupPosition);
            SettingItem item = g.getItem(childPosition);
            // When the group yields no item, returning false leaves the tap to the list view's
            // default handling.
            if(item == null)
                return false;

            switch (item.tag)
            {
                case 100:
                    searchLanDevices();
                    break;

                case 101:
                    renameAllDevices();
                    break;

                case 103:
                    showLogDialog(new File(logger.getTraceFilePath()));
                    break;
                case 104:
                    showLogDialog(new File(logger.getLogFilePath()));
                    break;

                case 105:
                    showAlert("My Phone", buildInfoText(), android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                    break;

                case 109:
                    // Backs up the database using dbPath, which onCreate sets to a file inside the
                    // record directory or, if that directory cannot be ensured, to the directory
                    // itself.
                    CameraDatabase.getInstance(context).backupDatabase(context, dbPath);
                    break;

                case 110:
                    // Result 100 is reported only when the import returns true. The screen stays
                    // open either way.
                    boolean ok = CameraDatabase.getInstance(context).importDatabase(context, dbPath);
                    if(ok)
                        setResult(100);
                    break;

            }
            return true; /* true: Means handled it */
        }
    };

    /**
     *  Reads the file in chunks of up to 128 KB, one string per chunk.
     */
    private List<String> readLines(File file)
    {
        // Returns null on any IOException, and showLogDialog then shows nothing. For example, a
        // 300 KB file read in full-buffer steps yields three entries of 131072, 131072 and 45056
        // bytes.
        List<String> lines = new ArrayList<>();
        try
        {
            InputStream is = new FileInputStream(file);
            byte[] buffer = new byte[131072];
            int ret;
            for (;(ret = is.read(buffer)) != -1;)
            {
                // Trims the copy to the ret bytes just read. Without the trim, a short final read
                // would carry stale bytes left in the buffer by the previous, larger read.
                byte[] chunk = Arrays.copyOf(buffer, ret);
                String string = new String(chunk);
                lines.add(string);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return lines;
    }

    private void dismissProgress()
    {
        // Guards against calling this before any showProgress and against dismissing a dialog that
        // is already hidden. onStop relies on this check.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    private void showProgress(String title, String message)
    {
        // Keeps the newly shown dialog in the field so that dismissProgress and the search
        // callback can close it. Making it non-cancelable stops the back key from closing it
        // mid-task.
        progressDialog = progressDialog.show(context, title, message);
        progressDialog.setCancelable(false);
    }

    /**
     *  Appends part of the device ID to the name of every named device and saves it.
     */
    protected void  renameAllDevices()
    {
        // The loop runs on the UI thread. The dialog is closed by onStop once finish() takes
        // effect.
        showProgress("Rename all devices", getString(R.string.tips_waiting));

        for (CameraDevice device: DeviceManager.getInstance(context).getCameras())
        {
            // Devices with an empty alias keep their name unchanged.
            if (device.getAlias().length() == 0)
            {
                continue;
            }
            // For alias "Door" and id "ABC-1234567-XYZ", the middle part "1234567" minus its first
            // three characters gives "Door-4567". The id must contain a '-' and its middle part
            // must have at least three characters.
            String alia = device.getAlias() + "-" + device.getDeviceId().split("-")[1].substring(3);
            device.setName(alia);
            // Updates both the in-memory device and its database row, so the list and storage
            // agree.
            CameraDatabase.updateDeviceName(context, alia, device.getRowId());
        }

        // Result 101 tells the starting activity that names changed, and the screen then closes.
        setResult(101);
        finish();
    }

    /**
     *  Searches the LAN and adds every device not yet in the list to the database.
     */
    protected void  searchLanDevices()
    {
        // The progress dialog appears on the UI thread. The search itself runs on the thread
        // started at the end of this method.
        showProgress(getString(R.string.setting_wizard_searching_for_camera), getString(R.string.tips_waiting));
        SearchDID.searchLANCallback callback = new SearchDID.searchLANCallback()
        {
            private boolean isKnownDevice(String deviceId)
            {
                boolean match = false;
                // Only ids that pass CameraDevice.isValidDid are compared with the list; any
                // other id counts as unknown.
                if (CameraDevice.isValidDid(deviceId))
                    for (CameraDevice device : DeviceManager.getInstance(context).getCameras())
                    {
                        if (deviceId.equalsIgnoreCase(device.getDeviceId()))
                        {
                            match = true;
                            break;
                        }
                    }
                return match;
            }

            private void showResult(int found)
            {
                // Dismissing the dialog and showing the toast are posted to the UI thread, since
                // this callback is entered from outside the code's own UI-thread calls.
                runOnUiThread(() -> {

                    if (progressDialog != null) progressDialog.dismiss();
                    AlertUtils.showToast(context, found > 0 ? found + " devices added." : "new devices not found.");
                });
            }

            @Override
            public void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> list)
            {
                // nd counts only the devices for which addDeviceIfAbsent returned a positive
                // index. IDs already in the database therefore do not raise it.
                int nd = 0;
                for (SearchLAN_Result result : list)
                {
                    if (! isKnownDevice(result.getDevId()))
                    {
                        // For model "CAM" and id "ABC-1234567-XYZ", the name becomes "CAM4567". An
                        // id that does not split into exactly three parts keeps the bare model
                        // name.
                        String[] deviceIdParts = result.getDevId().split("-");
                        String deviceName = result.getModelName();
                        if (deviceIdParts.length == 3)
                            deviceName += deviceIdParts[1].substring(3);
                        long deviceIndex = CameraDatabase.addDeviceIfAbsent(context, deviceName, result.getDevId(), "0000");
                        if(deviceIndex > 0)
                            nd++;
                        Log.v("CommonSettingsActivity", "Add " + result.getDevId() + " to db, idx=" + (int)deviceIndex);

                    }
                }
                showResult(nd);
                // The screen closes with result 100 only when something was added. Otherwise it
                // stays open after the toast, and showResult has already dismissed the dialog.
                if(nd>0)
                {
                    setResult(100);
                    finish();
                }
            }
        };

        // Runs the search on a new thread so the UI thread is not blocked. The two boolean
        // arguments come from resource flags.
        new Thread(() -> SearchDID.geInstance(context)
                .searchLAN(3, callback,
                        getResources().getBoolean(R.bool.lan_search_unencrypted),
                        getResources().getBoolean(R.bool.lan_search_encrypt))).start();
    }

    private void showAlert(String title, String message, int theme)
    {
        // The dialog is not cancelable, so only its button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        // The button is attached after create() because its lambda needs the alertDialog
        // reference. The negative slot carries the "OK" label.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", (dialog, which) -> alertDialog.dismiss());
        alertDialog.show();
    }

    private String getNetInfo()
    {
        // Starts with a header line. If interface enumeration throws SocketException, only the
        // lines gathered so far are returned, possibly just the header.
        StringBuilder netAddress = new StringBuilder("Net Interface:");
        try
        {
            for (Enumeration networkInterface = NetworkInterface.getNetworkInterfaces(); networkInterface.hasMoreElements(); )
            {
                NetworkInterface network = (NetworkInterface) networkInterface.nextElement();
                for (Enumeration ipAddress = network.getInetAddresses(); ipAddress.hasMoreElements(); )
                {
                    InetAddress address = (InetAddress) ipAddress.nextElement();
                    // Skips loopback and link-local addresses. IPv4 addresses are listed on the
                    // same line as the interface name, while IPv6 addresses go on a new "IPV6="
                    // line.
                    if(!address.isLoopbackAddress() && !address.isLinkLocalAddress() && address instanceof Inet4Address)
                    {
                        netAddress.append("\nName:" + network.getName() + " IP=" + address.getHostAddress());
                    }
                    if(!address.isLoopbackAddress() && !address.isLinkLocalAddress()&& address instanceof Inet6Address)
                    {
                        netAddress.append("\nName:" + network.getName() + "\nIPV6=" + address.getHostAddress());
                    }

                }
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        return netAddress.toString();
    }

    private String buildInfoText()
    {
        // The text has four sections separated by blank lines: the fixed SDK text, the interfaces,
        // the P2P info, and the push token.
        String info = "SDK ver:1.1.27";

        info += "\n\n" + getNetInfo();

        info += "\n\nP2P Info:" + CameraDevice.getNetInfoText();

        return info + "\n\nNotification token:\n"+ PushClient.getInstance().getToken();
    }

    private void setupList()
    {
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        // The adapter receives switchClickListener for switch toggles, while row taps go through
        // childClickListener.
        adapter = new ExpandableGroupAdapter(this, listView, groups, switchClickListener);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(childClickListener);
        // This runs last because setItemChecked does nothing until adapter is set and groups holds
        // the rows.
        loadSwitchStates();
    }

    public static boolean isSessionInfoEnabled()
    {
        // A static shortcut for the tag 102 switch, which other code can call without an instance.
        return isSwitchOn(102);
    }

    private void loadSwitchStates()
    {
        // Each tag takes its saved value when one exists and its current map value otherwise. The
        // result is written back into switchStates and onto the row's check mark.
        for(Map.Entry<Integer, Boolean> switchState: switchStates.entrySet())
        {
            int tag = switchState.getKey();
            boolean state = switchState.getValue();
            String saved = getSavedValue(tag);
            if(saved != null)
            {
                // loadSwitchValue reads the preference again. Any saved text other than
                // "sw_enabled" counts as off.
                state = loadSwitchValue(tag);
            }
            switchStates.put(tag, state);
            setItemChecked(tag, state);
            if(debug)
                Log.v("CommonSettingsActivity", "Load preferences, key:" + switchKeys.get(tag) + " vaule:" + state);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger = DeviceLogger.getInstance();
        // dbPath starts as a directory. "camera.db" is appended only when ensureDirectory returns
        // true.
        dbPath = CameraDevice.getRecordDir() + File.separator + getResources().getString(R.string.app_name);
        if(CameraDevice.ensureDirectory(dbPath))
            dbPath += File.separator + "camera.db";
        // context has to be set before setupGroups, which passes it to ItemGroup, DeviceManager
        // and CameraDatabase.
        context = this;
        setContentView(R.layout.activity_common_settings);
        setupGroups();
        setupList();
    }

    @Override
    protected void onStop()
    {
        // Closes the progress dialog when the screen stops, including after finish() is called
        // from the rename or the search.
        dismissProgress();
        super.onStop();
    }

    private void setupGroups()
    {
        groups = new ArrayList<>();
        groups.add(buildPhoneGroup());
        groups.add(buildDevicesGroup());
        groups.add(buildLiveViewGroup());
        groups.add(buildTracerGroup());
    }

    private boolean saveSwitch(int tag, boolean on)
    {
        // Stores the text "sw_enabled" or "sw_disabled" rather than a boolean. The result is false
        // when the tag has no key or the commit fails.
        String key = switchKeys.get(tag);
        return putPref(key, on ? "sw_enabled" : "sw_disabled");
    }

    /**
     * Returns the saved switch state, false if none is saved.
     */
    private boolean loadSwitchValue(int tag)
    {
        return isSwitchEnabled(tag);
    }

    private String getSavedValue(int tag)
    {
        return getPref(switchKeys.get(tag));
    }

    private boolean isSwitchEnabled(int tag)
    {
        // A missing preference counts as false here, regardless of the default held in
        // switchStates.
        boolean enabled = false;
        String value = getSavedValue(tag);
        if(value !=null)
        {
            enabled = value.equals("sw_enabled");
        }
        return enabled;
    }

    public static boolean isSwitchOn(int tag)
    {
        // A saved value counts also before this screen has loaded the switches.
        String saved = MainApplication.getInstance().getSharedPreferences("preference_common_settings", Context.MODE_PRIVATE)
                .getString(String.valueOf(switchKeys.get(tag)), null);
        if (saved != null)
            return saved.equals("sw_enabled");
        // Without a saved value, this falls back to the in-memory state. A tag absent from the map
        // gives false instead of unboxing null.
        return switchStates.get(tag) == null ? false : switchStates.get(tag);
    }

    private void setItemChecked(int tag, boolean checked)
    {
        SettingItem item = findItem(tag);
        // A tag with no row, or a call made before the adapter exists, changes nothing.
        if(item != null && adapter != null)
        {
            item.checked = checked;
            adapter.notifyDataSetChanged();
        }
    }

    public View.OnClickListener switchClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The new state is read from the SwitchButton itself, and the row tag from the view's
            // R.id.tag_item tag slot.
            boolean checked = ((SwitchButton) view).isChecked();
            int tag = (int) view.getTag(R.id.tag_item);
            boolean ok = saveSwitch(tag, checked);
            // The map is updated only after a successful commit, so it stays in step with what is
            // stored.
            if(ok)
                switchStates.put(tag, checked);
            if(debug)
                Log.i("CommonSettingsActivity", "On switch changed, " + switchKeys.get(tag) + " change to " + checked + " saved value:" + switchStates.get(tag));
        }
    };

    private String getPref(String key)
    {
        String value = null;
        // A null key returns null without opening the preferences.
        if(key != null)
        {
            SharedPreferences prefs = getSharedPreferences("preference_common_settings", Context.MODE_PRIVATE);
            value = prefs.getString(key, null);
        }
        return value;
    }

    private boolean putPref(String key, String value)
    {
        boolean ok = false;
        // Null or empty keys and values are rejected. commit() writes synchronously and reports
        // whether the write succeeded.
        if(key != null && key.length() != 0 && value != null && value.length() != 0)
        {
            SharedPreferences prefs = getSharedPreferences("preference_common_settings", Context.MODE_PRIVATE);
            ok = prefs.edit().putString(key, value).commit();
        }
        return ok;
    }

    private ItemGroup buildPhoneGroup()
    {
        ItemGroup group = new ItemGroup(context, "My Phone");
        group.getItems().add(newTextItem(group, 105, "My Phone"));
        // The backup row's summary shows the current database version.
        group.getItems().add(newItemWithSummary(group, 109, "Database backup", "Ver:" + CameraDatabase.getDatabaseVersion(context)));
        group.getItems().add(newTextItem(group, 110, "Database restore"));
        return group;
    }

    private ItemGroup buildLiveViewGroup()
    {
        ItemGroup group = new ItemGroup(context, "Live view");
        group.getItems().add(newItem(group, 102, "Show Session Info"));
        group.getItems().add(newItem(group, 108, "Auto reconnect"));
        return group;
    }

    private ItemGroup buildDevicesGroup()
    {
        ItemGroup group = new ItemGroup(context, "Devices list");
        group.getItems().add(newItem(group, 106, "Parallel Connect"));
        group.getItems().add(newItem(group, 107, "Force relay connect"));
        group.getItems().add(newTextItem(group, 100, "Quick add all devices"));
        group.getItems().add(newTextItem(group, 101, "Quick change nickname"));
        // Adds one row per camera, tagged with its database row id narrowed to int. The title has
        // the form "name(alias)", then a newline, then "id v firmware". The summary shows "mapped"
        // when isRecordOn is true.
        for(CameraDevice cams:DeviceManager.getInstance(context).getCameras())
        {
            String title = cams.getName()+"("+cams.getAlias()+")"+"\n"+cams.getDeviceId()+" v "+cams.getFirmwareVersion();
            group.getItems().add(newItemWithSummary(group, (int)cams.getRowId(), title, cams.isRecordOn() ? "mapped" : "unmapped"));
        }
        return group;
    }

    private ItemGroup buildTracerGroup()
    {
        ItemGroup group = new ItemGroup(context, "Tracer");
        // A log row is added only when its file exists, so the Tracer group can be empty.
        if(logger.hasTraceFile()) group.getItems().add(newTextItem(group, 103, "App Crash Log"));
        if(logger.hasLogFile()) group.getItems().add(newTextItem(group, 104, "Google Cloud Message Log"));
        return group;
    }

    private SettingItem findItem(int tag)
    {
        SettingItem matched = null;
        // A negative tag returns null without searching. Otherwise the first matching row in group
        // order wins, and the labeled break exits both loops at that point.
        if(tag >= 0)
        {
            outer_loop:
            for (ItemGroup g : groups)
            {
                for (SettingItem item : g.getItems())
                {
                    if(item.tag == tag)
                    {
                        matched = item;
                        break outer_loop;
                    }
                }
            }
        }
        return matched;
    }

    private SettingItem createItem(ItemGroup group, int tag, String title, String summary, boolean isSwitch)
    {
        SettingItem item = group.new SettingItem();
        item.tag = tag;
        item.title = title;
        item.summary = summary;
        // Switch rows get VISIBLE and text rows get GONE in the item's visibility field.
        item.visibility = isSwitch ? View.VISIBLE : View.GONE;
        return item;
    }

    private SettingItem newItem(ItemGroup group, int tag, String title)
    {
        // A switch row with an empty summary.
        return createItem(group, tag, title, "", true);
    }

    private SettingItem newTextItem(ItemGroup group, int tag, String title)
    {
        // A text row with an empty summary.
        return newItemWithSummary(group, tag, title, "");
    }

    private SettingItem newItemWithSummary(ItemGroup group, int tag, String title, String summary)
    {
        return createItem(group, tag, title, summary, false);
    }

    protected void showLogDialog(File file)
    {
        List<String> lines = readLines(file);
        // If readLines returned null after a read error, no dialog is shown.
        if (lines != null)
        {
            Dialog dialog = new AlertDialog.Builder(getWindow().getContext(), android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar).create();
            // The title feature is requested before show(). The content view is set after show(),
            // so the alert's own layout, installed while showing, does not replace it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            dialog.setContentView(R.layout.dialog_scroll_view);
            RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recyclerView);
            // Each chunk from readLines becomes one row of the list.
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            FileInfo fileInfoAdapter = new FileInfo(lines);
            recyclerView.setAdapter(fileInfoAdapter);

            Button closeButton = (Button) dialog.findViewById(R.id.dialogScrollClose);
            Button deleteButton = (Button) dialog.findViewById(R.id.dialogScrollDelect);
            Button dialogShare = (Button) dialog.findViewById(R.id.dialogShare);
            if (closeButton != null)
            {
                closeButton.setOnClickListener(view -> dialog.dismiss());
            }
            if (deleteButton != null)
            {
                deleteButton.setOnClickListener(view ->
                        {
                            // Deletes the log file if it still exists, then closes the dialog.
                            if (file.exists()) file.delete();
                            dialog.dismiss();
                        }
                );
            }
            if (dialogShare != null)
            {
                dialogShare.setOnClickListener(v -> {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24)
                    {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(CommonSettingsActivity.this, "com.atomslabs.camsees.gcm.provider", file);
                    }
                    else
                    {
                        uri = Uri.fromFile(file);
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(intent, "Share Log using"));
                });
            }

        }

    }

    /**
     * Shows each chunk string from readLines as one TextView row. It holds the same list that was
     * passed in.
     */
    public class FileInfo extends RecyclerView.Adapter<FileInfo.LogViewHolder>
    {
        private List<String> lines;

        FileInfo(List<String> lines)
        {
            this.lines = lines;
        }

        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View listItem = mInflater.inflate(R.layout.dialog_log_item, parent, false);
            // The cast requires the root view of dialog_log_item to be a TextView.
            LogViewHolder viewHolder = new LogViewHolder((TextView) listItem);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final LogViewHolder holder, int position)
        {
            holder.textView.setText(lines.get(position));
        }

        @Override
        public int getItemCount()
        {
            return lines.size();
        }

        class LogViewHolder extends RecyclerView.ViewHolder
        {
            TextView textView;

            LogViewHolder(TextView v)
            {
                super(v);
                textView = v;
            }
        }
    }
}
