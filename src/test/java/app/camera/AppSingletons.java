package app.camera;

import java.lang.reflect.Field;

import app.adminauth.AdminPasswordAuth;
import app.adminauth.biometric.BiometricSupport;
import app.diagnostics.DeviceLogger;

/** Each Robolectric test has an application of its own: drop the singletons an earlier test made on its context. */
public final class AppSingletons {
    private AppSingletons() {
    }

    public static void reset() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {DeviceManager.class, CameraDatabase.class, WifiHelper.class,
                PushClient.class, DeviceLogger.class, AdminPasswordAuth.class, BiometricSupport.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field recordRoot = DeviceBase.class.getDeclaredField("recordRoot"); // the first application's files folder
        recordRoot.setAccessible(true);
        recordRoot.set(null, null);
        Field session = com.zenrelin.WebCredentials.class.getDeclaredField("session"); // the web account
        session.setAccessible(true);
        session.set(null, null);
    }
}
