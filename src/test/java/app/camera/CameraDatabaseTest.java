/*
 * Robolectric tests of CameraDatabase: the PIN value in the TabPara row round-trips through
 * insert, read and update, and a database file whose stored version was lowered to 4 is upgraded
 * to 11 when it is opened again. Each test starts from reset singletons, so the database opens on
 * that test's application.
 */
package app.camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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
        // A fresh application has no TabPara rows, so one insert gives a count of exactly 1.
        assertEquals(1, db.getTabParaCount());
        // The insert once stored plain text that the read decrypts.
        assertEquals("01234", db.getTabPara().getValue());

        CameraDatabase.updatePinCode(context, "15678", id);
        TabParam param = db.getTabPara();
        assertEquals(id, param.getId());
        assertEquals("15678", param.getValue());
    }

    /** A database stored at version 4 is carried to the current version, not rolled back on each start. */
    @Test
    public void versionFourDatabaseIsUpgraded() {
        Context context = RuntimeEnvironment.getApplication();
        // Opening through the singleton first creates the file that is then opened by path below.
        assertEquals(0, CameraDatabase.getInstance(context).getTabParaCount());
        String path = context.getDatabasePath("CameraDB1").getPath();
        SQLiteDatabase stored = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        stored.setVersion(4);
        stored.close();

        // Resetting drops the open singleton, so the next getInstance reopens the file and finds
        // version 4.
        AppSingletons.reset();
        CameraDatabase.getInstance(context).getTabParaCount(); // opens, upgrading
        stored = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(11, stored.getVersion());
        stored.close();
    }
}
