/*
 * Loads the list through a chain of drive callbacks. A worker thread reads the DID's drive binding
 * and token, and authorize leads to onTokenRefreshed, which lists the folders. onFoldersLoaded
 * picks the folder named after the DID and lists its files, and onFilesLoaded fills files and the
 * adapter on the UI thread. Any failure along the way shows the same toast as an empty folder. The
 * drive and binding set in bindDrive are used later by play and delete.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.atomslabs.camsees.gcm.R;
import com.zenrelin.WebCredentials;
import com.zenrelin.cloud.CloudService;
import com.zenrelin.cloud.CloudServiceFactory;
import com.zenrelin.cloud.DriveListener;
import com.zenrelin.cloud.MediaType2;
import com.zenrelin.cloud.RemoteEntry;
import com.zenrelin.cloud.RemoteFile;

import java.util.ArrayList;
import java.util.List;

import app.camera.CameraDevice;
import app.camera.DeviceManager;

/**
 * The cloud tab of ActivityScEventList: the clips the camera stored in the drive its DID is bound
 * to (Google Drive or Dropbox, as the web account reports). A tap plays a clip in
 * ActivityScPlayBack (type 2, downloaded from the drive); a long press deletes it.
 */
public class ActivityScCloudEventList extends TopActivityGuard implements DriveListener {
    /**
     * Kept in step with the adapter's labels, so a list position indexes the file that row shows.
     */
    private final List<RemoteFile> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private CloudService drive;
    private String binding;
    private int index;
    private CameraDevice camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the extra is missing; when no camera comes back, nothing is loaded and the list
        // stays empty.
        index = getIntent().getIntExtra("P2PDev_index", -1);
        camera = DeviceManager.getCameraAt(index);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> play(files.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(files.get(position));
            return true;
        });
        setContentView(list);
        if (camera != null) new Thread(this::bindDrive).start();
    }

    /** Asks the web account which drive the DID is bound to, then signs in to that drive. */
    private void bindDrive() {
        Bundle status = new Bundle();
        int ret = WebCredentials.getInstance(this).getDidStatusWithBundle(camera.getDeviceId(), status);
        // getInt gives 0 when the key is absent, which is treated like an unbound DID.
        int driveType = status.getInt("DriveType");
        if (ret < 0 || driveType == 0) {
            onFilesFailed();
            return;
        }
        // Type 1 is Google Drive, and every other non-zero type is taken as Dropbox.
        binding = driveType == 1 ? "GoogleDrive" : "Dropbox";
        drive = CloudServiceFactory.create(this, binding, "", "");
        drive.setListener(this);
        // Google Drive refreshes its access token itself; Dropbox takes the access token.
        drive.authorize(status.getString(driveType == 1 ? "RefreshToken" : "AccessToken"));
    }

    private void play(RemoteFile file) {
        Intent intent = new Intent(this, ActivityScPlayBack.class);
        intent.putExtra("type", 2);
        intent.putExtra("url", file.getDownloadUrl());
        intent.putExtra("bindingDrive", binding);
        intent.putExtra("index", index);
        // This is the time the clip is opened, not the clip's own time.
        intent.putExtra("time", System.currentTimeMillis());
        // 1 for an image, 0 for anything else.
        intent.putExtra("eventType", (byte) (file.getType() == MediaType2.IMAGE ? 1 : 0));
        startActivity(intent);
    }

    private void confirmDelete(RemoteFile file) {
        new AlertDialog.Builder(this).setMessage(R.string.tips_del_events)
                .setPositiveButton(R.string.btn_yes, (dialog, which) -> new Thread(() -> {
                    // Deletes off the UI thread. The rows go only when the drive reports success;
                    // a failure changes nothing and shows nothing.
                    if (drive.deleteFile(file.getPath())) runOnUiThread(() -> {
                        files.remove(file);
                        // Removes the first label equal to the name, while files.remove drops this
                        // exact object.
                        adapter.remove(file.getName());
                    });
                }).start())
                .setNegativeButton(R.string.btn_no, null).show();
    }

    @Override
    public void onTokenRefreshed() { drive.listFolders(); }

    @Override
    public void onTokenFailed() { onFilesFailed(); }

    /** The camera's folder is the one named after its DID. */
    @Override
    public void onFoldersLoaded(List<RemoteEntry> folders) {
        for (RemoteEntry folder : folders) {
            // Names are compared ignoring case, and the first matching folder wins; no match
            // reports an empty list.
            if (folder.getName().equalsIgnoreCase(camera.getDeviceId())) {
                drive.listFiles(folder);
                return;
            }
        }
        onFilesLoaded(new ArrayList<>());
    }

    @Override
    public void onFoldersFailed() { onFilesFailed(); }

    @Override
    public void onFilesLoaded(List<RemoteFile> loaded) {
        // Hops to the UI thread whichever thread the drive calls back on, because the adapter and
        // the toast need it.
        runOnUiThread(() -> {
            files.clear();
            files.addAll(loaded);
            adapter.clear();
            for (RemoteFile file : loaded) adapter.add(file.getName());
            if (loaded.isEmpty()) Toast.makeText(this, R.string.toast_search_no_event, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onFilesFailed() {
        runOnUiThread(() -> Toast.makeText(this, R.string.toast_search_no_event, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onProgress(int percent) { }

    @Override
    public void onDownloadComplete(String path) { }

    @Override
    public void onDownloadFailed() { }
}
