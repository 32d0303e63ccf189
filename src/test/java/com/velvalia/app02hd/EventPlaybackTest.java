package com.velvalia.app02hd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.atomslabs.camsees.gcm.R;
import com.github.mikephil.charting.charts.BarChart;
import com.p2p.pppp_api.PPPP_APIs;
import com.zenrelin.OmguardServer;
import com.zenrelin.WebCredentials;
import com.zenrelin.WebLoginActivityTest;
import com.zenrelin.wizard.OAuthServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.camera.AppSingletons;
import app.camera.CameraDatabase;
import app.camera.CameraDeviceTest;
import app.camera.DeviceBase;
import app.camera.DeviceManager;
import app.device.protocol.DateUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Event lists, playback and downloads, from the main screen's row against a camera end on the PPPP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventPlaybackTest {
    /**
     * The stored camera and the PPPP attachment both use this id, so the main screen's connection
     * reaches EventCamera.
     */
    static final String DID = "ABCD-123456-EFGHI";
    /**
     * Event i is at T0 plus i whole minutes, so dividing any event time by 1000, as the file-name
     * check does, is exact.
     */
    static final long T0 = 1765000000000L; // whole seconds

    /** A camera that keeps events: lists them (11), counts them per slot (529), sends snapshots (535), deletes (109). */
    static class EventCamera extends CameraDeviceTest.CameraEnd {
        /**
         * Reported both in the list reply and in the slot count. Each delete (108) lowers it by
         * one, so a list of two becomes one.
         */
        int events = 2;
        /**
         * photos sets byte 8 of every listed event record to 1. fileMissing makes the download
         * request answer with status 240 instead of a size and data.
         */
        boolean photos, fileMissing;
        /**
         * Written into the device-info reply. The default value takes the mp4 play branch below;
         * an empty model takes the picture play branch.
         */
        String model = "DWS";
        /**
         * Stays false until the app sends 173. Before that, an SD file request gets the one-file
         * announcement; after it, the clip and end status 20.
         */
        boolean sdFilesAnnounced;
        EventCamera() { super("secret"); }

        /**
         * The order of the branches matters. The mp4 branch must come before the general play
         * branch, because both match payload[4] == 2. fileMissing must be tested before the
         * download branch. The stop test on payload[5] is reached only when payload[4] is neither
         * 2 nor 3. Request types that match no branch get no reply.
         */
        @Override protected void onIoctrl(int type, byte[] payload) {
            if (type == 5) { // a model that records (DWS), told again in the longer record
                byte[] info = new byte[300];
                // The model name goes at offset 0x119 of a 300-byte record, the same place
                // LiveViewTest's devInfo puts it.
                System.arraycopy(model.getBytes(), 0, info, 0x119, model.length());
                send(4, 6, info);
            } else if (type == 10) {
                // A 12-byte header, then one 12-byte record per event. With two events the reply
                // is 36 bytes, with records at offsets 12 and 24. Each record holds DateUtil's
                // 8-byte time followed by the photo flag.
                byte[] r = new byte[12 + 12 * events];
                r[9] = 1; r[10] = (byte) events; r[11] = 1;
                for (int i = 0; i < events; i++) {
                    System.arraycopy(DateUtil.timeToBytes(T0 + i * 60000L), 0, r, 12 + 12 * i, 8);
                    r[12 + 12 * i + 8] = (byte) (photos ? 1 : 0);
                }
                send(4, 11, r);
            } else if (type == 528) {
                // All zero except byte 1000, which carries the event count. With events = 0 the
                // screen sees an empty hour.
                byte[] slots = new byte[1008];
                slots[1000] = (byte) events;
                send(4, 529, slots);
            } else if (type == 7 && payload.length == 16 && payload[4] == 2 && model.equals("DWS")) { // play an mp4: its size, the file, received
                // Status with the clip's size, the whole clip on channel 2, then status 15 at 100
                // percent.
                send(4, 8, record(0, 0, CLIP.length));
                send(2, 0, CLIP);
                send(4, 8, record(15, 100, CLIP.length));
            } else if (type == 7 && payload.length == 16 && payload[4] == 2) { // play: video on, one picture, playing
                send(4, 8, record(4, 0, 0));
                send(2, 0, PICTURE);
                send(4, 8, record(2, 0, 0));
            } else if (type == 7 && payload.length == 16 && payload[4] == 3 && fileMissing) {
                send(4, 8, record(240, 0, 0));
            } else if (type == 7 && payload.length == 16 && payload[4] == 3) { // download: its size, then the clip as the stream
                // The clip arrives split into 3 and then 7 bytes, so the app must join two stream
                // pieces into one file. Status 15 at 100 percent does not close the download; the
                // test sends status 20 itself when it wants it finished.
                send(4, 8, record(16, 0, CLIP.length));
                send(2, 0, java.util.Arrays.copyOf(CLIP, 3));
                send(2, 0, java.util.Arrays.copyOfRange(CLIP, 3, CLIP.length));
                send(4, 8, record(15, 100, 0));
            } else if (type == 7 && payload.length == 16 && payload[5] == 3) { // stop
                send(4, 8, record(19, 0, 0));
            } else if (type == 7 && payload.length == 16 && payload[4] == 0 && payload[5] == 1) { // an SD event's files
                if (!sdFilesAnnounced) {
                    send(4, 173, new byte[]{0, 1, 0}); // one file
                } else {
                    send(2, 0, CLIP);
                    send(4, 8, record(20, 0, 0));
                }
            } else if (type == 188 && payload.length == 16) { // save a playback: it is fetched from port 80
                // The app's follow-up request carries the announced 80 in payload[5] and is
                // answered by the branch below with the picture and status 0x14.
                send(4, 173, new byte[]{0, 80, 0});
            } else if (type == 7 && payload.length == 16 && payload[5] == 80) {
                send(2, 0, PICTURE);
                send(4, 8, record(0x14, 0, 0));
            } else if (type == 173) {
                // Only records that 173 arrived, with no reply; the next SD file request then gets
                // the clip.
                sdFilesAnnounced = true;
            } else if (type == 108) {
                // Lowered before the reply, so any list or slot request after the delete reports
                // one event fewer.
                events--;
                send(4, 109, new byte[16]);
            }
        }
    }

    /**
     * Ten bytes, small enough for record's one-byte size field.
     */
    static final byte[] CLIP = "clip-bytes".getBytes();
    /**
     * A real PNG, so the app's image decoding succeeds and the image views under test get a
     * drawable.
     */
    static final byte[] PICTURE = picture();

    static byte[] picture() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // An 8x8 ARGB bitmap compressed losslessly into the stream.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A download status (IOCTRL 8): record id, percent, size. */
    static byte[] record(int id, int percent, int size) {
        // Twelve bytes. The id goes in byte 0 and the percent in byte 2. Only the low byte of size
        // is written, at byte 8, so only sizes up to 255 survive; CLIP's 10 does.
        byte[] r = new byte[12];
        r[0] = (byte) id; r[2] = (byte) percent;
        r[8] = (byte) size;
        return r;
    }

    EventCamera camera;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset and PPPP initialised before the fresh camera is attached, so no
        // device or connection from an earlier test remains.
        AppSingletons.reset();
        DeviceBase.initPppp();
        camera = new EventCamera();
        PPPP_APIs.attach(DID, camera);
    }

    @After
    public void tearDown() {
        // Detaching leaves no camera end under DID for the next test's connection.
        PPPP_APIs.attach(DID, null);
    }

    /**
     * Polls up to 300 times. Each round idles the main looper, so posted UI work runs, then sleeps
     * 10 ms, so replies from the camera's thread arrive. That is about three seconds in all. The
     * final assert evaluates the condition once more.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The main screen with the stored camera connected; its row's event button gives the screen it opens. */
    Intent eventButtonOfRow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // The stored camera becomes row 0 of the main screen's list and is the camera it connects
        // to.
        CameraDatabase.insertCamera(RuntimeEnvironment.getApplication(), "Garden", DID, "secret");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The row's event button chooses its screen by model. So the test waits until the
        // connected camera reports camera.model, not merely until it exists.
        await(() -> DeviceManager.getCameraAt(0) != null && DeviceManager.getCameraAt(0).capabilities()
                && DeviceManager.getCameraAt(0).getDeviceInfo().getModelName().equals(camera.model));
        ListView list = main.findViewById(R.id.lst_cams);
        // The row's view is built straight from the adapter and its event button is clicked; the
        // list itself is never laid out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.linoutEventInMain).performClick();
        // peek waits without consuming the intent, so the get below can still return it.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    ActivityEventList openEventList() throws Exception {
        ActivityEventList list = Robolectric.buildActivity(ActivityEventList.class, eventButtonOfRow()).setup().get();
        ListView view = list.findViewById(R.id.lstEventList);
        // Footers are subtracted, so 2 means exactly the camera's two events are listed.
        await(() -> view.getAdapter() != null && view.getAdapter().getCount() - view.getFooterViewsCount() == 2);
        // Both are set once the list has loaded and before any download is tapped.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        list.getSharedPreferences("tips", 0).edit().putBoolean("mobile_download", true).commit();
        return list;
    }

    /** Taps the download button of the first event; the clip's file on the phone. */
    java.io.File downloadFirst(ActivityEventList list) {
        ListView view = list.findViewById(R.id.lstEventList);
        view.getAdapter().getView(0, null, view).findViewById(R.id.eventDownload).performClick();
        app.camera.CameraDevice dev = DeviceManager.getCameraAt(0);
        // The camera's SD folder, DateUtil's video name for T0 (the first event), and the
        // extension for the reported model.
        return new java.io.File(dev.getSdDir(), DateUtil.getVideoFileName(T0) + dev.getDeviceInfo().getVideoExtension());
    }

    @Test
    public void downloadShowsSpeedAndRemainingTimeAndLandsInTheSdFolder() throws Exception {
        ActivityEventList list = openEventList();
        java.io.File file = downloadFirst(list);
        await(() -> file.length() == CLIP.length);
        // Once the whole clip is on disk, a second of looper time lets the progress dialog show
        // its speed and remaining time.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        String progress = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(progress, progress.contains("Kbps") && progress.contains(list.getString(R.string.txt_RemainingTime)));

        // Status 20 is the end the camera's download branch never sends, so the test decides when
        // the download completes.
        camera.send(4, 8, record(20, 0, 0));
        await(() -> list.getString(R.string.tips_save8).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(CLIP, java.nio.file.Files.readAllBytes(file.toPath()));

        ListView view = list.findViewById(R.id.lstEventList); // the downloaded event now plays from the phone
        // Once downloaded, the same row opens VideoPlayback with LiveViewType 4 instead of playing
        // from the camera.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        Intent local = shadowOf(list).getNextStartedActivity();
        assertEquals(com.velvalia.liveview.VideoPlayback.class.getName(), local.getComponent().getClassName());
        assertEquals(4, local.getIntExtra("LiveViewType", 0));
    }

    @Test
    public void missingFileEndsTheDownloadAndLeavesTheList() throws Exception {
        // Set before the list opens, so the first download request gets status 240.
        camera.fileMissing = true;
        ActivityEventList list = openEventList();
        downloadFirst(list);
        await(list::isFinishing);
        assertEquals(list.getString(R.string.playback_void_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noEventsInTheHourIsTold() throws Exception {
        // With no events, both the list reply and the slot count report zero.
        camera.events = 0;
        ActivityEventList list = Robolectric.buildActivity(ActivityEventList.class, eventButtonOfRow()).setup().get();
        await(() -> camera.requests.contains(528));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // no timeline: the plain search
        await(() -> list.getString(R.string.toast_search_no_event).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        ActivityEventList list = openEventList();
        java.io.File file = downloadFirst(list);
        // The cancel comes while data is still being written, and the partial file must then be
        // removed.
        await(file::exists);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getString(R.string.tips_download_cancel).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
    }

    @Test
    public void eventPlaysPausesShowsItsTimeAndEnds() throws Exception {
        camera.model = ""; // a model whose recordings play as pictures (.avi)
        ActivityEventList list = openEventList();
        ListView view = list.findViewById(R.id.lstEventList);
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        org.robolectric.android.controller.ActivityController<ActivityPlayBack> c =
                Robolectric.buildActivity(ActivityPlayBack.class, shadowOf(list).getNextStartedActivity()).setup();
        ActivityPlayBack pb = c.get();
        android.widget.TextView state = pb.findViewById(R.id.txvConnectStatus);
        // The playing label followed by the first event's local time. startsWith is used because
        // the shown time advances while playing.
        String playing = pb.getString(R.string.playback_playing) + ", " + DateUtil.formatLocalPattern(T0, "yyyy/MM/dd    HH:mm");
        await(() -> state.getText().toString().startsWith(playing)); // the time moves on with each tick

        pb.findViewById(R.id.btnSnapshot).performClick(); // pause
        // The pause button sends a 4-byte payload whose first byte is 0.
        await(() -> camera.payloads.stream().anyMatch(p -> p.length == 4 && p[0] == 0));
        c.pause(); // each pause stops the stream again
        await(() -> camera.requests.contains(2));
        c.resume().pause();
        await(() -> java.util.Collections.frequency(camera.requests, 2) >= 2);
        c.resume();
        // End status 20 closes the playback screen with the end toast.
        camera.send(4, 8, record(20, 0, 0));
        await(pb::isFinishing);
        assertEquals(pb.getString(R.string.playback_play_end), ShadowToast.getTextOfLatestToast());
    }

    /** A running camera's event button opens the SD-card and cloud tabs: the intent of one. */
    Intent tab(String tag) throws Exception {
        // With this model the row's event button opens the tabbed SD-card and cloud screen instead
        // of ActivityEventList.
        camera.model = "RVDP-HSR";
        ActivityScEventList group = Robolectric.buildActivity(ActivityScEventList.class, eventButtonOfRow()).setup().get();
        android.widget.TabHost host = group.findViewById(android.R.id.tabhost);
        // The tab's shadow spec holds the intent the tab would start; the test builds that
        // activity itself.
        return ((org.robolectric.shadows.ShadowTabHost.ShadowTabSpec) org.robolectric.shadow.api.Shadow.extract(
                shadowOf(host).getSpecByTag(tag))).getContentAsIntent();
    }

    ActivityScEventListSD openSdList() throws Exception {
        Intent it = tab("sdcard");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ActivityScEventListSD sd = Robolectric.buildActivity(ActivityScEventListSD.class, it).setup().get();
        // Waits until request 5 has been sent again, later than the third request overall, before
        // answering the dialog.
        await(() -> camera.requests.lastIndexOf(5) > 2); // the device status
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // search the last hour
        ListView view = sd.findViewById(R.id.lstEventList);
        await(() -> view.getAdapter().getCount() - view.getFooterViewsCount() == 2);
        return sd;
    }

    @Test
    public void sdEventsOfARunningCameraAreListedAndTheTappedOneDownloaded() throws Exception {
        ActivityScEventListSD sd = openSdList();
        ListView view = sd.findViewById(R.id.lstEventList);
        // Rows 0 and 1 are built, and row 1 (the event at T0 plus one minute) is tapped. Row 0 is
        // then rebuilt to show that redrawing keeps the download on the tapped event.
        view.getAdapter().getView(0, null, view);
        view.getAdapter().getView(1, null, view).findViewById(R.id.eventDownload).performClick();
        view.getAdapter().getView(0, null, view); // a redraw keeps the tapped event
        await(() -> sd.getString(R.string.tips_save8).equals(ShadowToast.getTextOfLatestToast()));
        java.io.File[] files = new java.io.File(((app.camera.P2PDevice) DeviceManager.getCameraAt(0)).getDownloadDir()).listFiles();
        assertEquals(1, files.length);
        // The second event's time in whole seconds: T0 + 60000 divided by 1000.
        assertTrue(files[0].getName().startsWith("event_" + (T0 + 60000L) / 1000)); // the second event's
        assertArrayEquals(CLIP, java.nio.file.Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void savedPhotoOfAZenreLinCameraIsShownAndSoundMutes() throws Exception {
        camera.photos = true;
        ActivityScEventListSD sd = openSdList();
        ((app.camera.P2PDevice) DeviceManager.getCameraAt(0)).setDeviceType("ZenreLin");
        ListView view = sd.findViewById(R.id.lstEventList);
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        ActivityScPlayBack spb = Robolectric.buildActivity(ActivityScPlayBack.class, shadowOf(sd).getNextStartedActivity()).setup().get();
        android.widget.ImageView image = spb.findViewById(R.id.imageView);
        await(() -> image.getDrawable() != null); // the file the camera saved, fetched from its port

        android.media.AudioManager audio = (android.media.AudioManager) spb.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The sound button mutes STREAM_MUSIC; before it, the stream is not muted.
        assertFalse(audio.isStreamMute(android.media.AudioManager.STREAM_MUSIC));
        spb.findViewById(R.id.btnSound).performClick();
        assertTrue(audio.isStreamMute(android.media.AudioManager.STREAM_MUSIC));
    }

    /** The page at url (the form posted to it when given), redirects followed. */
    static String page(String url, String form) throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // With a form the request carries that body; without one it is a plain GET.
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes());
        }
        // Any answer other than 200 comes back as an empty string.
        return connection.getResponseCode() == 200 ? new String(connection.getInputStream().readAllBytes()) : "";
    }

    /**
     * The cloud tab, the app signed in to the web account stand-in: signing in on the first-setup portal enrolled the
     * camera, its drive link led to the sign-in stand-in's consent, whose code the portal's callback traded for tokens.
     */
    ListView cloudTab(OAuthServer signIn, String drive) throws Exception {
        OmguardServer portal = new OmguardServer();
        WebLoginActivityTest.member(portal, "ann@example.com", null);
        signIn.url();
        try {
            // Signs in on the portal's first-setup page for DID; the answer lists the drives as
            // links.
            String devices = page(portal.url() + "/Cloud/PortalLoginNew.aspx?did=" + DID, "email=ann%40example.com&password=pw");
            // Picks the href of the link whose text is exactly the drive's name, for example the
            // one whose text is Dropbox.
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]*)\">" + drive + "<").matcher(devices);
            assertTrue(link.find());
            page(link.group(1), null); // consent, then the portal's callback
            com.zenrelin.JswOmgWebController session = WebCredentials.getInstance(RuntimeEnvironment.getApplication());
            // The app's own web session signs in with the same credentials and must obtain a token
            // before the cloud tab can list anything.
            session.login("ann@example.com", "pw");
            await(session::hasToken);
            // Kept in the field so playAndDelete can take the playback intent the cloud screen
            // starts.
            cloud = Robolectric.buildActivity(ActivityScCloudEventList.class, tab("cloud")).setup().get();
            // The cloud list is the first child of the activity's content view.
            ListView list = (ListView) ((android.view.ViewGroup) cloud.findViewById(android.R.id.content)).getChildAt(0);
            await(() -> list.getAdapter().getCount() == 2);
            return list;
        } finally {
            portal.stop();
            signIn.stop();
        }
    }

    ActivityScCloudEventList cloud;

    /** Plays the second clip (a photo fetched from the drive), then deletes the first. */
    void playAndDelete(ListView list) {
        // Position 1 is the photo; a null view is enough for the click.
        list.performItemClick(null, 1, 1);
        ActivityScPlayBack spb = Robolectric.buildActivity(ActivityScPlayBack.class, shadowOf(cloud).getNextStartedActivity()).setup().get();
        android.widget.ImageView image = spb.findViewById(R.id.imageView);
        try {
            await(() -> image.getDrawable() != null);
            // A long press on position 0 (the clip) asks for confirmation. After OK the list drops
            // from 2 to 1.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> list.getAdapter().getCount() == 1);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cloudClipsOfTheCameraInDropboxAreListedPlayedAndDeleted() throws Exception {
        OAuthServer signIn = new OAuthServer();
        com.dropbox.standin.DropboxServer dropbox = new com.dropbox.standin.DropboxServer(signIn).start();
        // Two files in DID's folder and one in another camera's folder. Only DID's files must be
        // listed, and only the deleted one removed.
        dropbox.put("/" + DID + "/clip1.mp4", CLIP);
        dropbox.put("/" + DID + "/photo1.jpg", PICTURE);
        dropbox.put("/TEST-000001-OTHER/clip2.mp4", CLIP);
        System.setProperty("dropbox.api.url", dropbox.url());
        System.setProperty("dropbox.content.url", dropbox.url());
        try {
            ListView list = cloudTab(signIn, "Dropbox");
            // Shown without its extension here, whereas the Drive list shows clip1.mp4.
            assertEquals("clip1", list.getAdapter().getItem(0));
            playAndDelete(list);
            assertFalse(dropbox.contains("/" + DID + "/clip1.mp4"));
            assertTrue(dropbox.contains("/TEST-000001-OTHER/clip2.mp4"));
        } finally {
            System.clearProperty("dropbox.api.url");
            System.clearProperty("dropbox.content.url");
            dropbox.stop();
        }
    }

    @Test
    public void cloudClipsOfTheCameraInGoogleDriveAreListedPlayedAndDeleted() throws Exception {
        OAuthServer signIn = new OAuthServer();
        com.google.standin.DriveServer drive = new com.google.standin.DriveServer(signIn).start();
        // The folder is named after DID, and the other camera's clip sits in a folder of its own.
        String folder = drive.folder(DID);
        String clip = drive.file(folder, "clip1.mp4", "video/mp4", CLIP);
        drive.file(folder, "photo1.jpg", "image/jpeg", PICTURE);
        String other = drive.file(drive.folder("TEST-000001-OTHER"), "clip2.mp4", "video/mp4", CLIP);
        System.setProperty("googleapis.url", drive.url());
        try {
            ListView list = cloudTab(signIn, "Google Drive");
            // Drive items are listed with their extension, unlike the Dropbox list.
            assertEquals("clip1.mp4", list.getAdapter().getItem(0));
            playAndDelete(list);
            assertFalse(drive.contains(clip));
            assertTrue(drive.contains(other));
        } finally {
            System.clearProperty("googleapis.url");
            drive.stop();
        }
    }

    @Test
    public void mp4EventIsWrittenFromTheStreamAndPlayedOnceEnoughHasArrived() throws Exception {
        // Every source the player opens reports a 5000 ms duration, so the end time should read
        // 00:05.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityEventList list = openEventList();
        ListView view = list.findViewById(R.id.lstEventList);
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        com.velvalia.liveview.VideoPlayback vp = Robolectric.buildActivity(com.velvalia.liveview.VideoPlayback.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        android.view.TextureView texture = vp.findViewById(R.id.videoPlayerTextureView);
        // The test calls the texture's listener itself with a 64x64 surface.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 64, 64);
        // The default model's play branch streams the clip, which the app writes to download.mp4
        // in the camera's SD folder.
        java.io.File file = new java.io.File(DeviceManager.getCameraAt(0).getSdDir(), "download.mp4");
        await(() -> file.length() == CLIP.length);
        android.widget.TextView end = vp.findViewById(R.id.videoPlayerTvTimeEnd);
        // Gives the player up to 50 seconds of looper time to show the duration.
        for (int i = 0; i < 50 && !"00:05".equals(end.getText().toString()); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the player's ticks
        }
        assertEquals("00:05", end.getText().toString()); // the player took the file
    }

    @Test
    public void motionEventsOfTheLastHourAreChartedListedAndDeleted() throws Exception {
        Intent it = eventButtonOfRow();
        // The default model's event button opens ActivityEventList, not the tabbed screen.
        assertEquals(ActivityEventList.class.getName(), it.getComponent().getClassName());
        ActivityEventList list = Robolectric.buildActivity(ActivityEventList.class, it).setup().get();
        ListView view = list.findViewById(R.id.lstEventList);
        await(() -> view.getAdapter() != null && view.getAdapter().getCount() - view.getFooterViewsCount() == 2);
        assertEquals(4, ((BarChart) list.findViewById(R.id.chart1)).getBarData().getDataSetCount()); // the day in four 6-hour bars
        deleteFirstEvent(list);
    }

    /** On a model without downloads, checking one event in delete mode and confirming deletes it on the camera. */
    @Test
    public void checkedEventOfAModelWithoutDownloadsIsDeleted() throws Exception {
        camera.model = ""; // a model that neither records nor downloads
        ActivityEventList list = openEventList();
        deleteFirstEvent(list);
    }

    /** Delete mode, the first event checked and the deletion confirmed: the camera is asked (108) and the row goes. */
    private void deleteFirstEvent(ActivityEventList list) throws Exception {
        ListView view = list.findViewById(R.id.lstEventList);
        // Turns on delete mode, which shows the rows' check boxes used below.
        list.findViewById(R.id.del_recfile_btn).performClick();
        ((CheckBox) view.getAdapter().getView(0, null, view).findViewById(R.id.check_del)).performClick();
        list.findViewById(R.id.del_confirm_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The camera lowered its count on 108 and answered 109; the row count falls from 2 to 1.
        await(() -> view.getAdapter().getCount() - view.getFooterViewsCount() == 1);
        assertTrue(camera.requests.contains(108));
    }
}
