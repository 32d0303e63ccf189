/*
 * Clears, through reflection, the static state that the app's singletons and camera classes keep
 * between Robolectric tests, so the next getInstance call builds fresh objects on the current
 * application. Tests call reset from @Before, and again partway through when a singleton must be
 * reopened. If a field here is renamed in the app, reset fails with an IllegalStateException
 * instead of leaving old state behind.
 */
package app.camera;

import java.lang.reflect.Field;

import app.adminauth.AdminPasswordAuth;
import app.adminauth.biometric.BiometricSupport;
import app.diagnostics.DeviceLogger;

/** Each Robolectric test has an application of its own: drop the singletons an earlier test made on its context. */
public final class AppSingletons {
    private AppSingletons() {
    }

    public static void reset() {
        try {
            resetFields();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resetFields() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {DeviceManager.class, CameraDatabase.class, WifiHelper.class,
                PushClient.class, DeviceLogger.class, AdminPasswordAuth.class, BiometricSupport.class,
                com.zenrelin.cloud.DropboxService.class}) {
            // Each listed class keeps its singleton in a static field named instance, so setting
            // it with a null target clears it.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field recordRoot = DeviceBase.class.getDeclaredField("recordRoot"); // the first application's files folder
        recordRoot.setAccessible(true);
        recordRoot.set(null, null);
        // The cloud and web-account clients use other field names, so they are cleared one by one.
        Field drive = com.zenrelin.cloud.GoogleDriveClient.class.getDeclaredField("inst");
        drive.setAccessible(true);
        drive.set(null, null);
        Field session = com.zenrelin.WebCredentials.class.getDeclaredField("session"); // the web account
        session.setAccessible(true);
        session.set(null, null);
        // The camera list and the push-selected camera are static too: an earlier test's cameras go.
        Field list = DeviceManager.class.getDeclaredField("cameras");
        list.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.List<CameraDevice> cameras = (java.util.List<CameraDevice>) list.get(null);
        // Cameras are disconnected before the list is emptied, so no session from an earlier test
        // keeps running.
        for (CameraDevice camera : cameras) {
            camera.disconnect(true);
        }
        cameras.clear();
        set(DeviceManager.class, "currentCamera", null);
        set(DeviceManager.class, "fcmInfoSet", false);
        set(DeviceBase.class, "networkAvailable", true);
        com.velvalia.app02hd.ActivityMain.liveViewMode = 1;
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
