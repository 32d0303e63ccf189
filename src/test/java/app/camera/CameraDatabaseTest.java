package app.camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraDatabaseTest {
    @Before
    public void dropEarlierTestsSingletons() {
        AppSingletons.reset();
    }


    /** ActivityMain adds the TabPara row and reads it back; ActivityPasscodeLock updates it. */
    @Test
    public void pinLockValueRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        CameraDatabase db = CameraDatabase.getInstance(context);
        long id = CameraDatabase.insertTabPara(context, "01234");
        assertEquals(1, db.getTabParaCount());
        // The insert once stored plain text that the read decrypts.
        assertEquals("01234", db.getTabPara().getValue());

        CameraDatabase.updatePinCode(context, "15678", id);
        TabParam param = db.getTabPara();
        assertEquals(id, param.getId());
        assertEquals("15678", param.getValue());
    }
}
