/*
 * Stores camera entries and a PIN-code row in a local SQLite file named CameraDB1 at schema
 * version 11, through a lazily created singleton whose inner SQLiteOpenHelper creates and migrates
 * the two tables. Most static helpers follow one pattern: get the instance, open the writable
 * database, run one query, insert or update, then close it in a finally block. On failure they
 * return a fallback such as -1, 1.0 or null. String values pass through AesCipher.decode on the
 * way in and AesCipher.encode on the way out, so lookups by device id bind the decoded form.
 * Updates and deletes address rows by _id, per-device reads by dev_id1, and device lists are built
 * into one shared static list that each list load clears and refills.
 */
package app.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import app.crypto.AesCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraDatabase {
    private static String TAG = "DatabaseHelper";
    /**
     * Gates the per-row log lines in the list, lookup and migration code; while false those lines
     * are skipped.
     */
    private static boolean DEBUG = false;
    /**
     * One helper per CameraDatabase; it opens the file only on the first getWritableDatabase call,
     * which is also when SQLiteOpenHelper runs onCreate or onUpgrade.
     */
    private CameraDatabase.DatabaseHelper dbHelper = null;
    private SQLiteDatabase database = null;
    /**
     * Process-wide instance handed out by getInstance; every static helper that opens the database
     * goes through it, so they share one helper and its connection.
     */
    private static CameraDatabase instance;
    /**
     * The SQL strings from here down are built in the static block at the end of the class;
     * CREATE_CAMERAS_SQL ends up holding the same text as CREATE_TABLE_CAMERAS.
     */
    private static String CREATE_TABLE_CAMERAS;
    private static String CREATE_CAMERAS_SQL;
    private static String CREATE_TABLE_PARA;
    private static String DROP_TABLE_CAMERAS;
    private static String DROP_TABLE_PARA;
    private static String TABLE_CAMERAS = "TabCameras";
    private static String TABLE_PARA = "TabPara";
    private static String COLUMN_ID = "_id";
    private static String COLUMN_CAM_NAME = "cam_name";
    private static String COLUMN_DEV_ID1 = "dev_id1";
    private static String COLUMN_DEV_ID2 = "dev_id2";
    private static String COLUMN_DEV_ID3 = "dev_id3";
    private static String COLUMN_VIEW_PWD = "view_pwd";
    private static String COLUMN_DEV_ID = "dev_id";
    private static String COLUMN_SNAPSHOT = "snapshot";
    private static String COLUMN_RESERV1 = "reserv1";
    private static String COLUMN_RESERV2 = "reserv2";
    private static String COLUMN_RESERV3 = "reserv3";
    /**
     * TabPara column names; they hold the same text as the TabCameras reserv columns but refer to
     * columns of the other table.
     */
    private static String COLUMN_PARA_RESERV1 = "reserv1";
    private static String COLUMN_PARA_RESERV2 = "reserv2";
    private static String COLUMN_PARA_RESERV3 = "reserv3";
    private static String COLUMN_RESERV4 = "reserv4";
    private static String COLUMN_PIN_CODE = "pin_code";
    private static String COLUMN_INTERCOM_AMP = "intercom_amp";
    private static String COLUMN_WAKEUP_PATTERN = "wakeup_pattern";
    private static String COLUMN_INTERCOM_SEEKBAR_VISIBLE = "intercom_seekbar_visible";
    private static String COLUMN_DOOR_CHIME_UNLOCK_INDEX = "door_chime_unlock_index";
    private static String COLUMN_FOUR_QUAD_VIEW_INDEX = "four_quad_view_index";
    /**
     * Used by every ordered query, so the first row of a cursor is the lowest _id and moveToLast
     * reaches the highest.
     */
    private static String ORDER_BY_ID_ASC;
    /**
     * Shared result of queryDeviceList: each call clears it, refills it and returns this same
     * object, so a list already handed to a caller changes on the next load. containsDevice scans
     * it to drop duplicate device ids.
     */
    private static List<PushMessage> cachedDevices = new ArrayList<>();

    /**
     * Only builds the helper; no file is opened until something asks for the writable database.
     */
    public CameraDatabase(Context context) {
        if (dbHelper == null) {
            dbHelper = new CameraDatabase.DatabaseHelper(context);
        }
    }

    /**
     * When a helper has closed the connection, the next call here opens it again, which lets the
     * static helpers close after each operation.
     */
    private SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    private String getDatabaseName() {
        return dbHelper.getDatabaseName();
    }

    /**
     * Counts every TabCameras row through a cursor over two columns; returns 0 when the query
     * throws.
     */
    private static int countDevices(SQLiteDatabase database) {
        int count = 0;

        try {
            Cursor cursor = database.query(TABLE_CAMERAS, new String[]{COLUMN_ID, COLUMN_CAM_NAME}, null, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * moveToLast on the _id-ascending cursor picks the row with the highest _id. Returns null when
     * the table is empty or when the query or readDevice throws, since the exception is only
     * logged.
     */
    private PushMessage getLastDevice() {
        PushMessage device = null;

        try {
            Cursor cursor = getWritableDatabase().query(TABLE_CAMERAS, getAllColumns(), null, null, null, null, ORDER_BY_ID_ASC);
            if (cursor.moveToLast()) {
                device = this.readDevice(cursor);
                if (DEBUG) {
                    Log.v(TAG, "getLastDevice, index:" + device.getTimestamp() + " name:" + device.getTitle() + " did:" + device.getContent() + " model:" + device.getImageUrl());
                }
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getLastDevice exception:" + e.toString());
        }

        return device;
    }

    /**
     * Creates the instance around the application context, so the singleton does not hold on to
     * the Activity or Service that asked first. Later calls return the same object whatever
     * context they pass.
     */
    public static CameraDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CameraDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Reads the eight columns of the older schema for migration, applying AesCipher.decrypt to
     * dev_id1 and view_pwd, where readDevice uses encode. Mapping: _id to timestamp, cam_name to
     * title as stored, dev_id1 to content, view_pwd to url, snapshot to image, reserv1 to
     * imageUrl.
     */
    private static List<PushMessage> queryDevices(SQLiteDatabase database) {
        List devsList = new ArrayList();

        try {
            Cursor cursor = database.query(TABLE_CAMERAS, new String[]{COLUMN_ID, COLUMN_CAM_NAME, COLUMN_DEV_ID1, COLUMN_DEV_ID2, COLUMN_DEV_ID3, COLUMN_VIEW_PWD, COLUMN_SNAPSHOT, COLUMN_RESERV1}, null, null, null, null, ORDER_BY_ID_ASC);

            while (cursor.moveToNext()) {
                PushMessage device = new PushMessage();
                device.setTimestamp(cursor.getLong(0));
                device.setTitle(cursor.getString(1));
                device.setContent(AesCipher.decrypt(cursor.getString(2)));
                device.setUrl(AesCipher.decrypt(cursor.getString(5)));
                device.setImage(cursor.getBlob(6));
                device.setImageUrl(cursor.getString(7));
                devsList.add(device);
                if (DEBUG)
                    Log.d(TAG, "V4 pos:" + cursor.getPosition() + " index:" + device.getTimestamp() + " name:" + device.getTitle() + " did:" + device.getContent() + " model:" + device.getImageUrl() + " Authorized:" + device.getBadge());
            }

            cursor.close();
        } catch (Exception e) {
            // A null result makes migrateData leave TabCameras as it is.
            return null;
        }

        return devsList;
    }

    /**
     * Reads only the first TabPara row in _id order; its _id goes into lastSyncTime and the
     * AesCipher.decrypt form of pin_code into syncToken. An empty table still yields a non-null
     * state with nothing set; null comes back only when the query throws.
     */
    private static SyncState queryPinCode(SQLiteDatabase database) {
        SyncState state = new SyncState();

        try {
            Cursor cursor = database.query(TABLE_PARA, new String[]{COLUMN_ID, COLUMN_PIN_CODE, COLUMN_PARA_RESERV1}, null, null, null, null, ORDER_BY_ID_ASC);
            if (cursor.moveToNext()) {
                state.setLastSyncTime(cursor.getLong(0));
                state.setSyncToken(AesCipher.decrypt(cursor.getString(1)));
            }

            cursor.close();
        } catch (Exception e) {
            return null;
        }

        return state;
    }

    /**
     * 添加密码
     */
    public static long insertTabPara(Context context, String code) {
        // Adds a new TabPara row rather than updating an existing one; the code passes through
        // AesCipher.decode before it is stored. Returns the new row id or -1.
        ContentValues values = new ContentValues();
        values.put(COLUMN_PIN_CODE, AesCipher.decode(code));
        return insertWithRetry(context, TABLE_PARA, values);
    }

    /**
     * Same read as queryPinCode but applies AesCipher.encode, the read direction matching
     * insertTabPara and updatePinCode. When the query throws, the empty state is still returned,
     * never null.
     */
    private static SyncState queryPinCodeText(SQLiteDatabase database) {
        SyncState state = new SyncState();

        try {
            Cursor cursor = database.query(TABLE_PARA, new String[]{COLUMN_ID, COLUMN_PIN_CODE, COLUMN_PARA_RESERV1}, null, null, null, null, ORDER_BY_ID_ASC);
            if (cursor.moveToNext()) {
                state.setLastSyncTime(cursor.getLong(0));
                state.setSyncToken(AesCipher.encode(cursor.getString(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return state;
    }

    /**
     * Opening the writable database runs onCreate or onUpgrade first when the file is new or older
     * than version 11, so the number returned is the version after any migration.
     */
    public static int getDatabaseVersion(Context context) {
        CameraDatabase instance = getInstance(context);
        SQLiteDatabase database = instance.getWritableDatabase();
        int version = database.getVersion();
        instance.close();
        return version;
    }

    static int getDeviceCount(Context context) {
        CameraDatabase instance = getInstance(context);
        SQLiteDatabase database = instance.getWritableDatabase();
        int count = countDevices(database);
        instance.close();
        return count;
    }

    /**
     * Returns the shared cachedDevices list, or null when loading fails, so the caller's list is
     * cleared by the next load.
     */
    static List<PushMessage> getDevicesList(Context context) {
        CameraDatabase instance = getInstance(context);
        SQLiteDatabase database = instance.getWritableDatabase();
        List<PushMessage> devices = instance.loadDevices(database);
        instance.close();
        return devices;
    }

    /**
     * Only the name is passed; updateCamera skips the null id and password, so those columns keep
     * their values.
     */
    public static long updateDeviceName(Context context, String name, long index) {
        return updateCamera(context, name, null, null, index);
    }

    /**
     * Expects the column order of getAllColumns: 0 _id, 1 cam_name, 2 dev_id1, 5 view_pwd, 6
     * snapshot, 7 reserv1, 8 reserv3, 9 intercom_amp, 10 wakeup_pattern, 11
     * intercom_seekbar_visible, 12 door_chime_unlock_index. Indexes 3, 4 and 13 are fetched but
     * not read.
     */
    private PushMessage readDevice(Cursor cursor) {
        PushMessage message = new PushMessage();
        message.setTimestamp(cursor.getLong(0));
        message.setTitle(AesCipher.encode(cursor.getString(1)));
        message.setContent(AesCipher.encode(cursor.getString(2)));
        message.setUrl(AesCipher.encode(cursor.getString(5)));
        message.setImage(cursor.getBlob(6));
        message.setImageUrl(AesCipher.encode(cursor.getString(7)));
        message.setBadge(cursor.getInt(8));
        // Amplification below 2.0 is raised to 2.0: a stored 1.5 becomes 2.0, a stored 3.0 stays
        // 3.0.
        float ratio = cursor.getFloat(9);
        message.setRatio(ratio < 2.0F ? 2.0F : ratio);
        message.setSound(cursor.getString(10));
        message.setPriority(cursor.getInt(11));
        message.setFlags(cursor.getInt(12));
        return message;
    }

    /**
     * Closes only the connection held in the database field; the static helpers close theirs
     * through closeDatabase.
     */
    public void close() {
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
        }

    }

    /**
     * Returns 1.0 when no camera row has this id or the read fails; values read here are not
     * raised to 2.0 as readDevice does.
     */
    public static float getIntercomAmp(Context context, String did) {
        return queryFloat(context, did, COLUMN_INTERCOM_AMP);
    }

    /**
     * Takes column 0 of the one-column cursor from queryColumn for the first matching row; the
     * database is closed in finally even when the query throws.
     */
    private static float queryFloat(Context context, String did, String columnName) {
        SQLiteDatabase database = null;
        float result = 1.0F;

        try {
            database = openDatabase(context);
            Cursor cursor = queryColumn(database, columnName, did);
            if (cursor.moveToFirst()) {
                result = cursor.getFloat(0);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(database);
        }

        return result;
    }

    /**
     * A null from queryDeviceList means the full-column query threw.
     */
    private List<PushMessage> loadDevices(SQLiteDatabase database) {
        List devicesList = this.queryDeviceList(database, getAllColumns());
        if (devicesList == null) {
            // Retry with the older column set; the result is not used
            this.queryDeviceList(database, getDeviceColumns());
        }

        return devicesList;
    }

    /**
     * Binds the AesCipher.decode form of did, matching how inserts and updates store dev_id1, and
     * takes the first match by ascending _id. Unlike getLastDevice, this logs the row whatever
     * DEBUG holds.
     */
    private PushMessage findDeviceByDid(String did) {
        PushMessage message = null;

        try {
            String selection = " " + COLUMN_DEV_ID1 + " = ?";
            String[] args = new String[]{AesCipher.decode(did)};
            Cursor cursor = getWritableDatabase().query(TABLE_CAMERAS, getAllColumns(), selection, args, null, null, ORDER_BY_ID_ASC);
            if (cursor.moveToFirst()) {
                message = this.readDevice(cursor);
                Log.v(TAG, "getP2PDevParam, index:" + message.getTimestamp() + " name:" + message.getTitle() + " did:" + message.getContent() + " model:" + message.getImageUrl());
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getLastDevice exception:" + e.toString());
        }

        return message;
    }

    /**
     * Reads one text column of the device's first row and applies AesCipher.encode; null when no
     * row matches or the read throws, which addDeviceIfAbsent relies on.
     */
    private static String queryString(Context context, String columnName, String did) {
        SQLiteDatabase database = null;
        String result = null;

        try {
            database = openDatabase(context);
            Cursor cursor = queryColumn(database, columnName, did);
            if (cursor.moveToFirst()) {
                result = AesCipher.encode(cursor.getString(0));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(database);
        }

        return result;
    }

    public static String getDeviceName(Context context, String did) {
        return queryString(context, COLUMN_CAM_NAME, did);
    }

    /**
     * Only view_pwd is set; the name and id arguments are null and left untouched.
     */
    public static long updateViewPassword(Context context, String viewPassword, long index) {
        return updateCamera(context, null, null, viewPassword, index);
    }

    /**
     * Returns -1 when the device is not found or the read fails, which callers can tell apart from
     * the column default 0.
     */
    public static int getReserved3(Context context, String did) {
        return queryIntColumn(context, did, COLUMN_RESERV3);
    }

    /**
     * The int is stored as given, without AesCipher.
     */
    static long updateReserved3(Context context, int reserved3, long index) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RESERV3, reserved3);
        return updateRow(context, TABLE_CAMERAS, values, index);
    }

    /**
     * True only for a stored 1; a missing device reads as -1 and so gives false.
     * updateIntercomVisible stores true as 1, and the column defaults to 1.
     */
    public static boolean isIntercomVisible(Context context, String did) {
        return queryIntColumn(context, did, COLUMN_INTERCOM_SEEKBAR_VISIBLE) == 1;
    }

    /**
     * Folds an empty string into null, so callers see one value for a column that is not set.
     */
    static String getReserved2(Context context, String did) {
        String result = queryString(context, COLUMN_RESERV2, did);
        return result != null && result.length() > 0 ? result : null;
    }

    private static SQLiteDatabase openDatabase(Context context) {
        CameraDatabase instance = getInstance(context);
        return instance.getWritableDatabase();
    }

    /**
     * The null check covers openDatabase throwing before the variable was assigned.
     */
    private static void closeDatabase(SQLiteDatabase database) {
        if (database != null) {
            database.close();
        }

    }

    /**
     * Puts only the arguments that are non-null and non-empty, so a null leaves its column
     * unchanged. With all three empty, SQLiteDatabase.update rejects the empty values, updateRow
     * catches the exception and -1 is returned. Otherwise the result is the count of rows whose
     * _id equals index: 1 if it exists, 0 if not.
     */
    public static long updateCamera(Context context, String deviceName, String did, String viewPassword, long index) {
        ContentValues values = new ContentValues();
        if (deviceName != null && deviceName.length() > 0) {
            values.put(COLUMN_CAM_NAME, AesCipher.decode(deviceName));
        }

        if (did != null && did.length() > 0) {
            values.put(COLUMN_DEV_ID1, AesCipher.decode(did));
        }

        if (viewPassword != null && viewPassword.length() > 0) {
            values.put(COLUMN_VIEW_PWD, AesCipher.decode(viewPassword));
        }

        return updateRow(context, TABLE_CAMERAS, values, index);
    }

    /**
     * Case-insensitive scan of cachedDevices by content: true at the first match, false once the
     * iterator runs out, including on an empty list.
     */
    private boolean containsDevice(String did) {
        Iterator iterator = cachedDevices.iterator();

        PushMessage device;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            device = (PushMessage) iterator.next();
        } while (!device.getContent().equalsIgnoreCase(did));

        return true;
    }

    /**
     * Rebuilds cachedDevices from TabCameras in _id order, keeping only the first row per device
     * id compared case-insensitively: rows with ids ABC then abc keep only ABC. On an exception it
     * returns null, and cachedDevices keeps the rows added before the failure.
     */
    private List<PushMessage> queryDeviceList(SQLiteDatabase database, String[] columns) {
        cachedDevices.clear();

        try {
            Cursor cursor = database.query(TABLE_CAMERAS, columns, null, null, null, null, ORDER_BY_ID_ASC);

            while (cursor.moveToNext()) {
                PushMessage cachePktInfo = this.readDevice(cursor);
                if (!this.containsDevice(cachePktInfo.getContent())) {
                    cachedDevices.add(cachePktInfo);
                    if (DEBUG) {
                        Log.i(TAG, "V5 pos:" + cursor.getPosition() + " index:" + cachePktInfo.getTimestamp() + " name:" + cachePktInfo.getTitle() + " did:" + cachePktInfo.getContent() + " model:" + cachePktInfo.getImageUrl() + " auth:" + cachePktInfo.getBadge() + " amp:" + cachePktInfo.getRatio() + " mac:" + cachePktInfo.getSound());
                    }
                }
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getDevicesList exception:" + e.toString());
            return null;
        }

        return cachedDevices;
    }

    static PushMessage findLastDevice(Context context) {
        CameraDatabase instance = getInstance(context);
        PushMessage message = instance.getLastDevice();
        instance.close();
        return message;
    }

    static PushMessage getDeviceByDid(Context context, String did) {
        CameraDatabase instance = getInstance(context);
        PushMessage message = instance.findDeviceByDid(did);
        instance.close();
        return message;
    }

    /**
     * Returns -1 when nothing matches or the read throws; otherwise the first matching row's
     * value.
     */
    private static int queryIntColumn(Context context, String did, String columnName) {
        SQLiteDatabase database = null;
        int result = -1;

        try {
            database = openDatabase(context);
            Cursor cursor = queryColumn(database, columnName, did);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(database);
        }

        return result;
    }

    /**
     * Only the first TabPara row by _id is returned, with its _id in lastSyncTime. The database
     * stays open after this call.
     */
    public TabParam getTabPara() {
        SQLiteDatabase database = this.getWritableDatabase();
        SyncState state = queryPinCodeText(database);
        return state;
    }

    /**
     * Overwrites the database file at its getDatabasePath location byte for byte with the file at
     * backupSrcPath, copying 1024-byte chunks until read reports end of file. It shows a Toast
     * either way and returns whether the copy finished.
     */
    public boolean importDatabase(Context mContext, String backupSrcPath) {
        String currentDBPath = mContext.getDatabasePath(this.getDatabaseName()).getAbsolutePath();

        try {
            File file = new File(backupSrcPath);
            FileInputStream src = new FileInputStream(file);
            OutputStream dst = new FileOutputStream(currentDBPath);
            byte[] buffer = new byte[1024];

            int length;
            while ((length = src.read(buffer)) > 0) {
                dst.write(buffer, 0, length);
            }

            dst.flush();
            dst.close();
            src.close();
            Toast.makeText(mContext, "Import Completed", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            Toast.makeText(mContext, "Unable to import database. Retry", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the current database file to dest in 1024-byte chunks; failure is reported only
     * through a Toast, so callers get no result.
     */
    public void backupDatabase(Context mContext, String dest) {
        String currentDBPath = mContext.getDatabasePath(this.getDatabaseName()).getAbsolutePath();

        try {
            File file = new File(currentDBPath);
            FileInputStream src = new FileInputStream(file);
            OutputStream dst = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];

            int length;
            while ((length = src.read(buffer)) > 0) {
                dst.write(buffer, 0, length);
            }

            dst.flush();
            dst.close();
            src.close();
            Toast.makeText(mContext, "Backup Completed", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(mContext, "Unable to backup database. Retry", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Called only by migrateData with its already open database, so nothing here closes it;
     * reserv1 is left unset when dev_ID is empty.
     */
    private static long insertDevice(SQLiteDatabase database, String name, String did1, String viewPassword, String dev_ID) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CAM_NAME, AesCipher.decode(name));
        values.put(COLUMN_DEV_ID1, AesCipher.decode(did1));
        values.put(COLUMN_VIEW_PWD, AesCipher.decode(viewPassword));
        if (dev_ID != null && dev_ID.length() > 0) {
            values.put(COLUMN_RESERV1, AesCipher.decode(dev_ID));
        }

        return insertRow(database, TABLE_CAMERAS, values);
    }

    /**
     * Writes a fresh TabPara row during migration on the caller's open database.
     */
    private static long insertPinCodeRow(SQLiteDatabase database, String pinCode) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PIN_CODE, AesCipher.decode(pinCode));
        return insertRow(database, TABLE_PARA, values);
    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws.
     */
    private static long insertRow(SQLiteDatabase database, String tabName, ContentValues values) {
        long result = -1;

        try {
            result = database.insert(tabName, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static long insertCamera(Context context, String name, String did, String viewPassword) {
        return addDeviceIfAbsent(context, name, did, viewPassword);
    }

    /**
     * The existence test is getDeviceName returning null, which also happens when the lookup
     * throws. New rows get empty strings for reserv2 and reserv1, 0 for reserv3 and no snapshot;
     * the viewPassword argument lands in view_pwd.
     */
    public static long addDeviceIfAbsent(Context context, String name, String did, String viewPassword) {
        return getDeviceName(context, did) == null ? addDevice(context, name, did, viewPassword, "", "", 0, null) : -1;
    }

    /**
     * Column mapping: password goes to view_pwd, viewPassword to reserv2, devId to reserv1, and
     * reserved3 unchanged to reserv3. A null snapshot leaves the BLOB column NULL. Returns the new
     * _id or -1.
     */
    static long addDevice(Context context, String name, String did, String password, String viewPassword, String devId, int reserved3, byte[] snapshot) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CAM_NAME, AesCipher.decode(name));
        values.put(COLUMN_DEV_ID1, AesCipher.decode(did));
        values.put(COLUMN_VIEW_PWD, AesCipher.decode(password));
        values.put(COLUMN_RESERV2, AesCipher.decode(viewPassword));
        values.put(COLUMN_RESERV1, AesCipher.decode(devId));
        values.put(COLUMN_RESERV3, reserved3);
        if (snapshot != null) {
            values.put(COLUMN_SNAPSHOT, snapshot);
        }
        return insertWithRetry(context, TABLE_CAMERAS, values);
    }

    static long updateReserved1(Context context, String reserved_1, long index) {
        return updateColumn(context, COLUMN_RESERV1, reserved_1, index);
    }

    /**
     * The value must be non-null and non-empty and index at least 0; otherwise -1 comes back
     * without opening the database.
     */
    private static long updateColumn(Context context, String column, String value, long index) {
        long ret = -1;
        if (value != null && value.length() > 0 && index > -1) {
            ContentValues values = new ContentValues();
            values.put(column, AesCipher.decode(value));
            return updateRow(context, CameraDatabase.TABLE_CAMERAS, values, index);
        }
        return ret;
    }

    /**
     * Unlike updateReserved1 there is no guard here, so an empty or null value still goes through
     * AesCipher.decode and is written.
     */
    public static long updateReserved2(Context context, String reserved_2, long index) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RESERV2, AesCipher.decode(reserved_2));
        return updateRow(context, CameraDatabase.TABLE_CAMERAS, values, index);
    }

    /**
     * PushMessage.encodeBitmap turns the bitmap into the bytes stored in the snapshot BLOB.
     */
    static long updateSnapshotBitmap(Context context, Bitmap bitmap, long index) {
        byte[] snapshot = PushMessage.encodeBitmap(bitmap);
        return updateSnapshotBytes(context, snapshot, index);
    }

    private static long updateSnapshotBytes(Context context, byte[] snapshot, long index) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SNAPSHOT, snapshot);
        return updateRow(context, TABLE_CAMERAS, values, index);
    }

    /**
     * 更新密码
     */
    public static long updatePinCode(Context context, String pinCode, long index) {
        // index is a TabPara _id, such as the one getTabPara reports in lastSyncTime; returns rows
        // changed or -1.
        ContentValues values = new ContentValues();
        values.put(COLUMN_PIN_CODE, AesCipher.decode(pinCode));
        return updateRow(context, TABLE_PARA, values, index);
    }

    /**
     * Stored as given; readDevice later raises values below 2.0 to 2.0, getIntercomAmp does not.
     */
    public static long updateIntercomAmp(Context context, float amp, long index) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INTERCOM_AMP, amp);
        return updateRow(context, TABLE_CAMERAS, values, index);
    }

    /**
     * ContentValues stores a boolean as 1 or 0 in SQLite, which isIntercomVisible compares against
     * 1.
     */
    public static long updateIntercomVisible(Context context, boolean visible, long index) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INTERCOM_SEEKBAR_VISIBLE, visible);
        return updateRow(context, TABLE_CAMERAS, values, index);
    }

    // Selects a single column of the camera row whose dev_id1 matches the given id
    private static Cursor queryColumn(SQLiteDatabase database, String column, String did) {
        // did is bound as a parameter after AesCipher.decode, so it is matched exactly against the
        // stored form and never spliced into the SQL text.
        String selection = " " + COLUMN_DEV_ID1 + " = ?";
        String[] args = new String[]{AesCipher.decode(did)};

        return database.query(TABLE_CAMERAS, new String[]{column}, selection, args, null, null, ORDER_BY_ID_ASC);
    }

    /**
     * Drops and recreates TabCameras with the current schema, erasing every camera row; TabPara is
     * untouched and errors are only printed.
     */
    static void recreateTables(Context context) {
        SQLiteDatabase database = null;

        try {
            database = openDatabase(context);
            database.execSQL(DROP_TABLE_CAMERAS);
            database.execSQL(CREATE_CAMERAS_SQL);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(database);
        }
    }

    /**
     * Returns the number of rows deleted, 0 when no _id matches, or -1 on failure; the finally
     * block closes the database after the return value is computed.
     */
    public static int deleteDevice(Context context, long index) {
        SQLiteDatabase database = null;

        try {
            database = openDatabase(context);
            return database.delete(TABLE_CAMERAS, " _id = ?", new String[]{String.valueOf(index)});
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            closeDatabase(database);
        }

    }

    /**
     * Opens the database, inserts once and closes it; returns the new row id, or -1 when the
     * insert fails or throws.
     */
    private static long insertWithRetry(Context context, String table, ContentValues values) {
        SQLiteDatabase database = null;
        try {
            database = openDatabase(context);
            return database.insert(table, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeDatabase(database);
        }
        return -1;
    }

    /**
     * synchronized on the class, so two updates never run at once through this method; the other
     * helpers take no lock. Rows are matched by _id, so the result is 0 or 1 rows changed, or -1
     * on exception.
     */
    private static synchronized long updateRow(Context context, String tableName, ContentValues values, long index) {
        SQLiteDatabase database = null;
        long result = -1;

        try {
            database = openDatabase(context);
            result = database.update(tableName, values, " " + COLUMN_ID + " = ?", new String[]{String.valueOf(index)});
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeDatabase(database);
        }
        return result;
    }

    /**
     * Leaves out the five columns that onUpgrade adds for versions 5 to 9; loadDevices uses it
     * only as a fallback.
     */
    private static String[] getDeviceColumns() {
        return new String[]{COLUMN_ID, COLUMN_CAM_NAME, COLUMN_DEV_ID1, COLUMN_DEV_ID2, COLUMN_DEV_ID3, COLUMN_VIEW_PWD, COLUMN_SNAPSHOT, COLUMN_RESERV1, COLUMN_RESERV3};
    }

    /**
     * Order matters: readDevice reads these by index, so inserting a column here shifts every
     * later index.
     */
    private static String[] getAllColumns() {
        return new String[]{
                COLUMN_ID, COLUMN_CAM_NAME, COLUMN_DEV_ID1, COLUMN_DEV_ID2, COLUMN_DEV_ID3, COLUMN_VIEW_PWD, COLUMN_SNAPSHOT, COLUMN_RESERV1, COLUMN_RESERV3,
                COLUMN_INTERCOM_AMP, COLUMN_WAKEUP_PATTERN, COLUMN_INTERCOM_SEEKBAR_VISIBLE, COLUMN_DOOR_CHIME_UNLOCK_INDEX, COLUMN_FOUR_QUAD_VIEW_INDEX
        };
    }

    /**
     * Counts TabPara rows; 0 when the query throws.
     */
    public int getTabParaCount() {
        int count = 0;
        try {
            count = getWritableDatabase().query(TABLE_PARA, new String[]{COLUMN_ID, COLUMN_PIN_CODE, COLUMN_PARA_RESERV1}, null, null, null, null, null).getCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    static {
        // This block runs after the field initializers above, so the table and column names are
        // already set when concatenated. Fresh installs get the version 11 layout in one step,
        // with the same defaults onUpgrade adds: intercom_amp 2.0, seekbar visible 1, both view
        // indexes -1.
        CREATE_TABLE_CAMERAS = "CREATE TABLE " + TABLE_CAMERAS + "("
                + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_CAM_NAME + " VARCHAR(100) NULL, "
                + COLUMN_DEV_ID1 + " VARCHAR(100) NULL, "
                + COLUMN_DEV_ID2 + " VARCHAR(10) NULL, "
                + COLUMN_DEV_ID3 + " VARCHAR(10) NULL, "
                + COLUMN_VIEW_PWD + " VARCHAR(100) NULL, "
                + COLUMN_DEV_ID + " VARCHAR(30) NULL, "
                + COLUMN_SNAPSHOT + " BLOB, "
                + COLUMN_RESERV1 + " VARCHAR(100) NULL, "
                + COLUMN_RESERV2 + " VARCHAR(100) NULL, "
                + COLUMN_RESERV3 + " NUMERIC DEFAULT 0, "
                + COLUMN_RESERV4 + " NUMERIC DEFAULT 0, "
                + COLUMN_INTERCOM_AMP + " REAL DEFAULT 2.0, "
                + COLUMN_WAKEUP_PATTERN + " VARCHAR(30) NULL, "
                + COLUMN_INTERCOM_SEEKBAR_VISIBLE + " NUMERIC DEFAULT 1, "
                + COLUMN_DOOR_CHIME_UNLOCK_INDEX + " NUMERIC DEFAULT -1, "
                + COLUMN_FOUR_QUAD_VIEW_INDEX + " NUMERIC DEFAULT -1);";
        CREATE_CAMERAS_SQL = CREATE_TABLE_CAMERAS;
        CREATE_TABLE_PARA = "CREATE TABLE " + TABLE_PARA + "("
                + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_PIN_CODE + " VARCHAR(30) NULL, "
                + COLUMN_PARA_RESERV1 + " VARCHAR(30) NULL, "
                + COLUMN_PARA_RESERV2 + " VARCHAR(50) NULL, "
                + COLUMN_PARA_RESERV3 + " NUMERIC DEFAULT 0, "
                + COLUMN_RESERV4 + " NUMERIC DEFAULT 0);";
        // IF EXISTS lets recreation and migration run when the table is absent.
        DROP_TABLE_CAMERAS = "drop table if EXISTS " + TABLE_CAMERAS + ";";
        DROP_TABLE_PARA = "drop table if EXISTS " + TABLE_PARA + ";";
        ORDER_BY_ID_ASC = COLUMN_ID + " ASC";
    }

    /**
     * Opens CameraDB1 at version 11; SQLiteOpenHelper calls onCreate for a new file and onUpgrade
     * when the stored version is lower.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "CameraDB1", null, 11);
        }

        /**
         * Sets reserv3 to 0 on each camera row in turn by _id; name and id are read only for the
         * debug log. It runs inside the upgrade transaction for versions 5, 6 and 7.
         */
        private void resetAuthorization(SQLiteDatabase database) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_RESERV3, 0);

            try {
                Cursor cursor = database.query(CameraDatabase.TABLE_CAMERAS, new String[]{COLUMN_ID, COLUMN_CAM_NAME, COLUMN_DEV_ID1, COLUMN_DEV_ID2, COLUMN_DEV_ID3, COLUMN_VIEW_PWD, COLUMN_SNAPSHOT, COLUMN_RESERV1}, null, null, null, null, CameraDatabase.ORDER_BY_ID_ASC);

                while (cursor.moveToNext()) {
                    long index = cursor.getLong(0);
                    String name = AesCipher.encode(cursor.getString(1));
                    String did = AesCipher.encode(cursor.getString(2));
                    String where = " " + COLUMN_ID + " = ?";
                    String[] whereArgs = new String[]{String.valueOf(index)};
                    database.update(CameraDatabase.TABLE_CAMERAS, values, where, whereArgs);
                    if (CameraDatabase.DEBUG) {
                        Log.d(CameraDatabase.TAG, "cleanAuthorization, pos:" + cursor.getPosition() + " index:" + index + " name:" + name + " did:" + did);
                    }
                }

                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Version 10 files go through the same rebuild as version 4 files.
         */
        private void migrateLegacy(SQLiteDatabase database) {
            this.migrateData(database);
        }

        /**
         * Reads all devices from the old layout, drops and recreates TabCameras, and reinserts
         * them in _id order, then does the same for TabPara. Only name, dev_id1, view_pwd and
         * reserv1 are written back, and each row takes a fresh _id from its insert. A failure is
         * printed and the remaining steps are skipped, with no transaction around them.
         */
        private void migrateData(SQLiteDatabase database) {
            try {
                List devsList = queryDevices(database);
                PushMessage message;
                if (devsList != null && devsList.size() > 0) {
                    if (CameraDatabase.DEBUG) {
                        Log.i(CameraDatabase.TAG, "backup devsList size:" + devsList.size());
                    }

                    database.execSQL(CameraDatabase.DROP_TABLE_CAMERAS);
                    database.execSQL(CameraDatabase.CREATE_CAMERAS_SQL);

                    // The update clause runs after the body, so each pass first takes the next
                    // message and then inserts it; every device is inserted once.
                    for (Iterator iterator = devsList.iterator(); iterator.hasNext(); insertDevice(database, message.getTitle(), message.getContent(), message.getUrl(), message.getImageUrl())) {
                        message = (PushMessage) iterator.next();
                    }
                }

                // Runs even when the camera list was empty; the state is non-null whenever the
                // read succeeds, so TabPara is rebuilt from its first row only.
                SyncState state = queryPinCode(database);
                if (state != null) {
                    if (CameraDatabase.DEBUG) {
                        Log.i(CameraDatabase.TAG, "backup  pin code index:" + state.getLastSyncTime() + " code:" + state.getSyncToken());
                    }

                    database.execSQL(CameraDatabase.DROP_TABLE_PARA);
                    database.execSQL(CameraDatabase.CREATE_TABLE_PARA);
                    insertPinCodeRow(database, state.getSyncToken());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Creates both tables with the version 11 layout; an exception is only printed.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(CameraDatabase.CREATE_CAMERAS_SQL);
                db.execSQL(CameraDatabase.CREATE_TABLE_PARA);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            // Versions 4 and 10 first rebuild both tables from their old rows, outside the
            // transaction below.
            switch (oldVersion) {
                case 4:
                    Log.i(CameraDatabase.TAG, "Database need encrypt version is " + oldVersion);
                    this.migrateData(db);
                    break;
                case 10:
                    Log.i(CameraDatabase.TAG, "Convert OMGuard database to ALC database");
                    this.migrateLegacy(db);
            }

            // Example: upgrading from 7 enters at case 7, adds wakeup_pattern and zeroes reserv3,
            // then falls through to add the seekbar, chime and quad-view columns and reaches flag
            // = true, so the whole step commits.
            if (currentVersion > oldVersion) {
                Log.i(CameraDatabase.TAG, "onUpgrade, oldVer:" + oldVersion + " newVer:" + currentVersion);
                boolean flag = false;
                // The ALTER steps and resetAuthorization share one transaction, which
                // endTransaction commits only after setTransactionSuccessful.
                db.beginTransaction();
                // Cases fall through so every later migration step is applied
                switch (oldVersion) {
                    case 5:
                        db.execSQL("ALTER TABLE " + CameraDatabase.TABLE_CAMERAS + " ADD COLUMN " + COLUMN_INTERCOM_AMP + " REAL DEFAULT 2.0");
                    case 6:
                    case 7:
                        db.execSQL("ALTER TABLE " + CameraDatabase.TABLE_CAMERAS + " ADD COLUMN " + COLUMN_WAKEUP_PATTERN + " VARCHAR(30) NULL");
                        this.resetAuthorization(db);
                    case 8:
                        db.execSQL("ALTER TABLE " + CameraDatabase.TABLE_CAMERAS + " ADD COLUMN " + COLUMN_INTERCOM_SEEKBAR_VISIBLE + " NUMERIC DEFAULT 1");
                    case 9:
                        db.execSQL("ALTER TABLE " + CameraDatabase.TABLE_CAMERAS + " ADD COLUMN " + COLUMN_DOOR_CHIME_UNLOCK_INDEX + " NUMERIC DEFAULT -1");
                        db.execSQL("ALTER TABLE " + CameraDatabase.TABLE_CAMERAS + " ADD COLUMN " + COLUMN_FOUR_QUAD_VIEW_INDEX + " NUMERIC DEFAULT -1");
                    case 4:
                    case 10:
                        flag = true;
                        break;
                    // Versions below 4 or above 10 land here; the transaction ends without
                    // success, rolling back anything run inside it.
                    default:
                        break;
                }
                if (flag) {
                    db.setTransactionSuccessful();
                }

                db.endTransaction();
            } else {
                this.onCreate(db);
            }

        }
    }
}
