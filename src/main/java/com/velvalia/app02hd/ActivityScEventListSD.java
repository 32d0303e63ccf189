/*
 * Lists the events stored on a camera's SD card for a chosen time window, and lets the user play,
 * download or delete them. A search dialog fills two shared calendars and requestList sends the
 * query. Device callbacks arrive through onData and onProgress, which repost them to
 * messageHandler, so every reply is parsed and applied to the list on the main thread. List
 * replies append EventItem rows, which EventListAdapter draws; download replies drive a progress
 * dialog whose speed text RepeatingTask refreshes through tick. Edit mode swaps the toolbar for
 * select and delete controls, and deletions either refresh the list at once or wait for replies,
 * depending on device.isRunning().
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.atomslabs.camsees.gcm.R;

import app.device.protocol.ByteUtil;
import app.device.protocol.DateUtil;
import app.device.protocol.EventDownloadRequest;
import app.device.protocol.EventRemoveRequest;
import app.device.protocol.FrameRequestBuilder;
import app.device.protocol.SegmentInfo;
import app.device.protocol.StorageInfo;
import app.device.protocol.StorageInfo2;
import androidx.core.content.FileProvider;
import app.camera.DeviceManager;
import app.camera.DataCallback;
import app.camera.ImageCallback;
import app.camera.P2PDevice;
import app.util.TextUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityScEventListSD extends TopActivityGuard implements DataCallback, ImageCallback, RepeatingTask.TickListener
{

    /**
     * Points at the live activity. Dialogs, pickers, preference lookups and the FileProvider call
     * use it as their Context, so it must be set in onCreate before any of them runs.
     */
    public static ActivityScEventListSD instance = null;
    private LinearLayout titleBarTextLayout;
    private LinearLayout delRecLayout;
    private LinearLayout searchEventLayout;
    private LinearLayout exitEditLayout;
    private LinearLayout deleteEventLayout;
    private LinearLayout selectAllEventLayout;
    private Button searchButton;
    private Button delRecButton;
    private Button confirmButton;
    private Button cancelButton;
    private Button selectAllButton;
    private TextView systemNameText;
    private TextView filterText;
    private EventListAdapter adapter;

    /**
     * Shared bounds of the search window. showSearchDialog recreates them each time, the picker
     * callbacks edit their fields in place, and the next-page prompt moves the end back.
     */
    private static Calendar startCalendar;
    private static Calendar endCalendar;
    /**
     * Shared formatters for the filter label and the picker fields; they use the default time zone
     * and locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Holds at most one download progress dialog: startDownloadProgress dismisses any earlier one
     * before creating the next, and dismissDownloadDialog clears the reference.
     */
    private static ProgressDialog downloadDialog = null;

    private TextView startDateText;
    private TextView startTimeText;
    private TextView endDateText;
    private TextView endTimeText;
    private Spinner camSpinner;
    private ArrayAdapter<String> camAdapter;

    /**
     * Packets counted since the last progress tick. countPacket raises it; updateDownloadProgress
     * adds it to packetsDone and then sets it back to zero.
     */
    private static long packetsReceived = 0;
    private static long packetsDone = 0;
    /**
     * Running sum and count of per-tick speeds, from which the average speed is taken; both return
     * to zero when a tick measures no packets.
     */
    private static long speedSum = 0;
    private static long speedSamples = 0;
    /**
     * Expected size of the current download, in the same units as packetsDone. It is set by a
     * record-16 progress message or by the count in a 1/173 reply, and feeds the remaining-time
     * estimate.
     */
    private static int totalEventCount = 0;

    /**
     * Theme argument passed to every date and time picker this screen opens.
     */
    private int pickerTheme = 5;
    private ListView listView = null;
    /**
     * Backing list for the adapter. Its indexes equal the list row positions, which the click,
     * scroll and row listeners use to find events.
     */
    private List<EventItem> events = Collections.synchronizedList(new LinkedList<EventItem>());

    /**
     * Camera channel picked in the search spinner; the list, download and delete requests all use
     * it.
     */
    private int camIndex = 0;
    /**
     * Hours added to the current time to get the default start of a search, so a fresh filter
     * covers the last hour.
     */
    private int hourOffset = -1;

    private boolean needsRefresh;
    /**
     * End flag byte of the last list reply, read as a signed byte: 1 suppresses the next-page
     * prompt, and -1 (0xFF on the wire) raises the busy alert.
     */
    private int endFlag = 0;
    /**
     * Position of the device in DeviceManager's camera list, taken from the P2PDev_index extra; a
     * negative value means no device is looked up.
     */
    private int deviceIndex = -1;
    private P2PDevice device = null;
    private View footerView = null;
    /**
     * Event chosen by a row's download link; the progress title, the download request and the
     * 1/173 reply handler read it.
     */
    private EventItem selectedEvent = null;

    /**
     * batchMode shows checkboxes instead of download links. selectAll mirrors the select-all
     * button, is cleared whenever one box is unchecked or edit mode ends, and makes the confirm
     * handler mark every row.
     */
    private volatile boolean batchMode = false;
    private volatile boolean selectAll = false;
    /**
     * Bounds of the last query, reused by the single range-delete request that replaces per-event
     * requests when everything is selected and the device is not running.
     */
    private long rangeStart = 0;
    private long rangeEnd = 0;
    /**
     * Per-event delete requests sent and replies (message 109) received; the list is rebuilt from
     * remainingEvents once the replies reach the number of requests.
     */
    private int deleteRequested = 0;
    private int deleteResponses = 0;
    private LinkedList<EventItem> remainingEvents = null;  // events not selected to delete
    private ProgressDialog deletingDialog = null;
    /**
     * Ticks since the last progress refresh; reset when a download starts.
     */
    private int tickCounter = 0;
    /**
     * Calls tick while a download runs. startDownloadProgress starts it with 1000, and the cancel
     * button or dismissDownloadDialog stops it.
     */
    protected RepeatingTask repeatingTask = new RepeatingTask(this);

    /**
     * Opens a tapped event. Without isZenreLin, an event already on disk goes to an external video
     * player, and otherwise ActivityPlayBack gets the event time. With isZenreLin,
     * ActivityScPlayBack is always used, with type 3 and a filePath for a downloaded event and
     * type 1 otherwise.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            System.out.println("listViewOnItemClickListener");
            // The loading footer is a list position too, so a tap can report a position equal to
            // events.size(); such taps and taps on an empty list are ignored.
            if (events.size() == 0 || events.size() <= position)
                return;
            // A liveViewMode of 3 is set by startDownloadProgress, so rows cannot be opened while
            // a download dialog is up.
            if (ActivityMain.liveViewMode == 3)
                return;

            EventItem item = events.get(position);

            if (!device.isZenreLin())
            {
                // An event that has already been downloaded plays from the local file instead of
                // going through the device.
                if (isEventFileExists(item.time, item.eventType, item.photoNumber))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(device.getSdDir() + "/" + formatEventName(item.time));
                    // A file:// URI would throw FileUriExposedException from Android N on.
                    intent.setDataAndType(FileProvider.getUriForFile(instance, "com.atomslabs.camsees.gcm.provider", file), "video/*");
                    // Lets the receiving player read the content URI for this one intent, without
                    // broader file access.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    System.out.println("Intent Video file name: " + file);
                    startActivity(intent);
                } else
                {
                    Intent intent = new Intent();
                    intent.putExtra("index", deviceIndex);
                    intent.putExtra("LiveViewType", 2);
                    intent.putExtra("CamIndex", camIndex);
                    intent.putExtra("PlaybackTime", item.time);
                    intent.setClass(ActivityScEventListSD.this, ActivityPlayBack.class);
                    startActivity(intent);
                }
            } else
            {
                Intent intent = new Intent();
                intent.putExtra("index", deviceIndex);
                intent.putExtra("CamIndex", camIndex);
                intent.putExtra("time", item.time);
                intent.putExtra("eventType", item.eventType);
                intent.putExtra("photoNumber", item.photoNumber);

                // The receiving screen reads type 3 together with filePath when the file exists
                // locally, and type 1 with only the event fields otherwise.
                if (isEventFileExists(item.time, item.eventType, item.photoNumber))
                {
                    intent.putExtra("type", 3);
                    intent.putExtra("filePath", device.getEventFilePath(item.time, item.eventType, item.photoNumber));
                } else
                {
                    intent.putExtra("type", 1);
                }

                intent.setClass(ActivityScEventListSD.this, ActivityScPlayBack.class);
                startActivity(intent);
            }
        }
    };


    /**
     * Offers the next page of results once the user stops scrolling on the last row.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {

        @Override
        public void onScrollStateChanged(final AbsListView view, int scrollState)
        {
            // ListView.getCount counts the footer, so while the footer is attached, getCount - 1
            // equals events.size() and this returns. Example: 20 events plus footer give getCount
            // 21 and 20 <= 20 returns; after messageHandler removes the footer, getCount is 20 and
            // last is events.get(19).
            if (events.size() == 0 || events.size() <= (view.getCount() - 1))
                return;
            final EventItem last = events.get(view.getCount() - 1);
            // An endFlag of 1 from the last reply blocks the prompt, so no further page is
            // offered.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && endFlag != 1)
            {

                StringBuilder stringBuffer = new StringBuilder().append("Start Time: ").append(dateFormat.format(startCalendar.getTime())).append(" ").append(timeFormat.format(startCalendar.getTime())).append("\n").append("Stop Time: ").append(dateFormat.format(last.time)).append(" ").append(timeFormat.format(last.time));

                AlertDialog alert = new AlertDialog.Builder(instance).setTitle(R.string.dialog_next_page).setMessage(stringBuffer.toString()).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {


                        filterText.setText(new StringBuffer().append(dateFormat.format(startCalendar.getTime())).append(" ").append(timeFormat.format(startCalendar.getTime())).append("~").append(dateFormat.format(last.time)).append(" ").append(timeFormat.format(last.time)).toString());
                        // The next page keeps the same start and ends at the last listed event, so
                        // the repeated query covers the window up to that event.
                        endCalendar.setTimeInMillis(last.time);

                        // setTimeInMillis has already fixed the instant, so changing the zone here
                        // leaves getTimeInMillis equal to last.time.
                        endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                        requestList(startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), 0, camIndex);
                    }
                }).setNegativeButton(R.string.btn_back, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }).create();

                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {

        }

    };

    private OnClickListener searchClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            System.out.println("searchOnClickListene");
            showSearchDialog();
        }
    };

    /**
     * The date pickers replace only the year, month and day of the shared calendar and keep its
     * hour and minute. The time pickers below replace only the hour and minute.
     */
    private OnClickListener startDateListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new DatePickerDialog(instance, pickerTheme, new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int yy, int mm, int dd)
                {
                    startCalendar.set(yy, mm, dd);
                    startDateText.setText(dateFormat.format(startCalendar.getTime()));
                }
            }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    private OnClickListener startTimeListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new TimePickerDialog(instance, pickerTheme, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hh, int mm)
                {
                    startCalendar.set(Calendar.HOUR_OF_DAY, hh);
                    startCalendar.set(Calendar.MINUTE, mm);
                    startTimeText.setText(timeFormat.format(startCalendar.getTime()));
                }
            }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();
        }
    };
    private OnClickListener endDateListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new DatePickerDialog(instance, pickerTheme, new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int yy, int mm, int dd)
                {
                    endCalendar.set(yy, mm, dd);
                    endDateText.setText(dateFormat.format(endCalendar.getTime()));
                }
            }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)

            ).show();
        }
    };

    private OnClickListener endTimeListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new TimePickerDialog(instance, pickerTheme, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hh, int mm)
                {
                    endCalendar.set(Calendar.HOUR_OF_DAY, hh);
                    endCalendar.set(Calendar.MINUTE, mm);
                    endTimeText.setText(timeFormat.format(endCalendar.getTime()));
                }
            }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false).show();
        }
    };

    /**
     * Enters edit mode, which shows checkboxes, confirm, cancel and select-all, and hides search
     * and the delete-mode button.
     */
    private OnClickListener batchModeListener = new OnClickListener()
    {

        @Override
        public void onClick(View arg0)
        {
            batchMode = true;
            setEditMode(batchMode);
        }
    };

    private AlertDialog confirmDialog = null;
    /**
     * Deletes the checked events after a yes/no confirmation. With nothing checked it only shows a
     * hint. Which requests go out and when the list updates depend on device.isRunning() and on
     * selectAll, as the branches below show.
     */
    private View.OnClickListener confirmDeleteListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View arg0)
        {
            boolean hasSelected = false;
            for (EventItem item : events)
            {
                if (item.selected)
                {
                    hasSelected = true;
                    break;
                }
            }

            if (!hasSelected)
            {
                Toast.makeText(ActivityScEventListSD.this, getText(R.string.tips_sel_events), Toast.LENGTH_SHORT).show();
                return;
            }

            confirmDialog = new AlertDialog.Builder(ActivityScEventListSD.this).setMessage(getText(R.string.tips_del_events)).setPositiveButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    confirmDialog.dismiss();
                    // Running device: one 108 request per selected event, built by
                    // FrameRequestBuilder. The list is cut down to the unselected events straight
                    // after sending, without waiting for replies.
                    if (device.isRunning())
                    {
                        showDeletingDialog();

                        // Marks every row so that the loop sends a request for each one; in this
                        // branch select-all is carried out event by event, not as a range request.
                        if (selectAll)
                        {
                            for (int k = 0; k < events.size(); k++)
                                events.get(k).selected = true;
                        }

                        remainingEvents = null;
                        remainingEvents = new LinkedList<EventItem>();

                        for (EventItem item : events)
                        {
                            if (item.selected)
                            {
                                byte frame[] = FrameRequestBuilder.build(camIndex, item.time, item.eventType, item.photoNumber);
                                device.sendIOCtrl(108, frame);
                                try
                                {
                                    // Spaces requests 4 ms apart. This runs on the UI thread, so
                                    // 50 selected events hold it for about 200 ms.
                                    Thread.sleep(4);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }

                            } else
                                remainingEvents.add(item);
                        }
                    } else
                    {
                        // Device not running: select-all becomes a single 106 request over
                        // rangeStart..rangeEnd and the list empties at once. Otherwise each
                        // selected event gets a 108 request from EventDownloadRequest, and
                        // messageHandler rebuilds the list when the 109 replies arrive.
                        if (selectAll)
                        {
                            byte info[] = EventRemoveRequest.buildRequest(camIndex, rangeStart, rangeEnd, (byte) 0, (byte) 1);
                            device.sendIOCtrl(106, info);

                            events.clear();
                            adapter.notifyDataSetChanged();
                        } else
                        {
                            // The counters restart so that replies are matched only against the
                            // requests of this batch.
                            deleteResponses = 0;
                            deleteRequested = 0;

                            remainingEvents = null;
                            remainingEvents = new LinkedList<EventItem>();

                            for (EventItem item : events)
                            {

                                if (item.selected)
                                {
                                    deleteRequested += 1;
                                    byte request[] = EventDownloadRequest.buildRequest(camIndex, item.time, (byte) 1, 1);
                                    device.sendIOCtrl(108, request);
                                    try
                                    {
                                        Thread.sleep(4);
                                    } catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }

                                } else
                                    remainingEvents.add(item);
                            }
                        }
                    }

                    batchMode = false;
                    Log.e("master", "detCamera" + deleteRequested);

                    // In the not-running path the deleting dialog opens after the requests are
                    // sent. messageHandler closes it on the last expected 109 reply, or on an
                    // offline message 5003–5005.
                    if (!device.isRunning())
                        showDeletingDialog();
                    // Leaving edit mode clears every selected flag and selectAll; remainingEvents
                    // was filled before this, so it keeps the right rows.
                    setEditMode(batchMode);

                    if (device.isRunning())
                    {

                        // Running path: the visible list becomes the unselected rows collected
                        // above, and the deleting dialog closes straight away.
                        events.clear();
                        if (remainingEvents != null)
                            events.addAll(remainingEvents);
                        System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size=" + events.size());
                        adapter.notifyDataSetChanged();
                        if (deletingDialog != null)
                            dismissDeletingDialog();
                    }
                }
            }).setNegativeButton(getText(R.string.btn_no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Choosing no also leaves edit mode and clears all selections.
                    batchMode = false;
                    setEditMode(batchMode);
                }
            }).show();
        }

    };
    private OnClickListener cancelDeleteListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Cancelling edit mode drops every selection through setEditMode(false).
            batchMode = false;
            setEditMode(batchMode);
        }

    };

    /**
     * Flips select-all and copies the new state into every row. The flag also tells the confirm
     * handler to mark all rows before sending.
     */
    private OnClickListener selectAllListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            selectAll = !selectAll;
            for (EventItem item : events)
            {
                item.selected = selectAll;
            }
            System.out.println("delSelAllOnClickListener, m_bSelAll=" + selectAll);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstaceState)
    {
        setContentView(R.layout.event_view_sc);
        // Keeps the screen on while this activity's window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Must be set before any dialog is built, because dialogs and pickers use instance as
        // their Context.
        instance = this;


        adapter = new EventListAdapter(this);

        listView = (ListView) findViewById(R.id.lstEventList);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);

        LinearLayout bar_layout = (LinearLayout) findViewById(R.id.layout_bar);
        titleBarTextLayout = (LinearLayout) findViewById(R.id.layout_bar_text);
        delRecLayout = (LinearLayout) findViewById(R.id.linoutDelRecFile);
        searchEventLayout = (LinearLayout) findViewById(R.id.linoutSearchEvent);
        exitEditLayout = (LinearLayout) findViewById(R.id.linoutExitEditEvent);
        deleteEventLayout = (LinearLayout) findViewById(R.id.linoutDeleteEvent);
        selectAllEventLayout = (LinearLayout) findViewById(R.id.linoutSelectAllEvent);

        searchButton = (Button) findViewById(R.id.search_btn);
        delRecButton = (Button) findViewById(R.id.del_recfile_btn);
        confirmButton = (Button) findViewById(R.id.del_confirm_btn);
        cancelButton = (Button) findViewById(R.id.del_cancel_btn);
        selectAllButton = (Button) findViewById(R.id.del_selall_btn);

        searchButton.setOnClickListener(searchClickListener);
        delRecButton.setOnClickListener(batchModeListener);
        confirmButton.setOnClickListener(confirmDeleteListener);
        cancelButton.setOnClickListener(cancelDeleteListener);
        selectAllButton.setOnClickListener(selectAllListener);

        // Loading row shown at the bottom of the list while a query is outstanding. requestList
        // adds it, and messageHandler removes it on any message.
        footerView = getLayoutInflater().inflate(R.layout.loading_grid, null);

        systemNameText = (TextView) findViewById(R.id.txt_system_name);
        filterText = (TextView) findViewById(R.id.txt_filter);

        Intent intent = getIntent();
        // Only a non-negative index leads to a device lookup, a title and callback registration.
        deviceIndex = intent.getIntExtra("P2PDev_index", -1);
        if (deviceIndex >= 0)
        {

            device = (P2PDevice) DeviceManager.getInstance(this).getCameras().get(deviceIndex);

            StringBuffer stringBuffer = new StringBuffer(device.getName()).append('(').append(device.deviceId).append(')');
            systemNameText.setText(stringBuffer.toString());

            // Registering here delivers device callbacks to onData and onProgress; onPause removes
            // them and onResume adds them again.
            device.addStateListener(this);
            device.addDataListener(this);

        }


        super.onCreate(savedInstaceState);


        if (device != null)
            device.fetchDeviceStatus();

        // Makes the first onResume open the search dialog once; later resumes leave the current
        // list alone.
        needsRefresh = true;
    }

    /**
     * Unregisters both listeners so the device no longer posts to this screen's handler.
     */
    @Override
    protected void onDestroy()
    {
        if (device != null)
        {
            device.removeStateListener(this);
            device.removeDataListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        if (device != null)
        {
            device.removeStateListener(this);
            device.removeDataListener(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Only the first resume after onCreate shows the filter dialog, because the flag is
        // cleared straight away.
        if (needsRefresh)
        {
            showSearchDialog();
            needsRefresh = false;
        }


        if (device != null)
        {
            device.addStateListener(this);
            device.addDataListener(this);
        }
        super.onResume();
    }

    /**
     * Synchronized on the class because the counter is static. It is called from messageHandler
     * for each record-15 progress message while the download dialog exists.
     */
    public synchronized static void countPacket()
    {
        packetsReceived++;
    }

    /**
     * Warning shown before a download over mobile data. The checkbox writes its state to the tips
     * preferences on every change, so toggling it either way creates the mobile_download key the
     * download link checks for. Yes starts the download; No only closes.
     */
    private void showMobileDownloadWarning()
    {
        LayoutInflater inflater = LayoutInflater.from(instance);
        final View checkBox = inflater.inflate(R.layout.check_box, null);

        final AlertDialog dialog = new AlertDialog.Builder(instance).create();

        TextView textView = (TextView) checkBox.findViewById(R.id.textView_alert_msg);
        CheckBox dontShowAgain = (CheckBox) checkBox.findViewById(R.id.checkBox_dontShowAgain);
        Button yesButton = (Button) checkBox.findViewById(R.id.btn_mobile_ok);
        Button noButton = (Button) checkBox.findViewById(R.id.btn_mobile_cancel);

        dontShowAgain.setText(R.string.tips_dont_show_again);
        textView.setText(R.string.tips_mobile_download);

        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                SharedPreferences prefs = instance.getSharedPreferences("tips", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("mobile_download", isChecked);
                // commit writes synchronously, here on the UI thread, before the listener returns.
                editor.commit();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startDownload();
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramView)
            {
                dialog.dismiss();
            }
        });

        dialog.setView(checkBox);

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Returns the active network's type name from NetworkInfo, such as "MOBILE" or "WIFI", or null
     * when no network is active. The caller compares it with "mobile" ignoring case.
     */
    private String getNetworkType()
    {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            return activeNetwork.getTypeName();
        }
        return null;
    }

    /**
     * Closes the screen only when a device is set; with no device nothing happens.
     */
    private void quitActivity()
    {
        if (device != null)
        {
            device.removeStateListener(this);
            device.removeDataListener(this);
            finish();
        }
    }

    /**
     * Builds the filter dialog afresh. New calendars start at now plus hourOffset and end at now,
     * in the local zone, and the camera spinner is shown only in recording mode. OK checks the
     * order, writes the filter label, switches both calendars to GMT and calls requestList; Cancel
     * does nothing.
     */
    private void showSearchDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(instance);
        View searchView = inflater.inflate(R.layout.event_search, null);

        camSpinner = (Spinner) searchView.findViewById(R.id.spinner_cam_index);

        startDateText = (TextView) searchView.findViewById(R.id.btn_event_startdate);
        startTimeText = (TextView) searchView.findViewById(R.id.btn_event_starttime);
        endDateText = (TextView) searchView.findViewById(R.id.btn_event_enddate);
        endTimeText = (TextView) searchView.findViewById(R.id.btn_event_endtime);

        startDateText.setOnClickListener(startDateListener);
        startTimeText.setOnClickListener(startTimeListener);
        endDateText.setOnClickListener(endDateListener);
        endTimeText.setOnClickListener(endTimeListener);

        // New calendars each time, so any window left by an earlier search or next-page prompt is
        // dropped.
        startCalendar = Calendar.getInstance(TimeZone.getDefault());
        endCalendar = Calendar.getInstance(TimeZone.getDefault());

        // Example: opened at 14:30, the window is 13:30 to 14:30 on the same day; opened at 00:20,
        // the start rolls back to 23:20 on the previous date.
        startCalendar.add(Calendar.HOUR, hourOffset);

        startDateText.setText(dateFormat.format(startCalendar.getTime()));
        startTimeText.setText(timeFormat.format(startCalendar.getTime()));

        endDateText.setText(dateFormat.format(endCalendar.getTime()));
        endTimeText.setText(timeFormat.format(endCalendar.getTime()));

        // Hiding the spinner does not reset camIndex, so the last chosen channel is still used.
        if (device.isRecordingMode())
        {
            camSpinner.setVisibility(View.VISIBLE);
        } else
        {
            camSpinner.setVisibility(View.GONE);
        }
        camSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                camIndex = position;
                System.out.println("m_camIndex=" + camIndex);
                System.out.println("onItemSelected(..),m_camIndex=" + camIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });


        // Four fixed labels, so spinner positions and therefore camIndex range from 0 to 3.
        final String[] deviceNames = { "Camera 1", "Camera 2", "Camera 3","Camera 4"};
        // The spinner adapter is created once and reused; setSelection below restores the previous
        // camIndex in each new dialog.
        if (camAdapter == null)
        {
            camAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, deviceNames);
        }
        camAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        camSpinner.setAdapter(camAdapter);

        camSpinner.setSelection(camIndex);

        AlertDialog dialog = new AlertDialog.Builder(instance, 3).setTitle(R.string.dialog_event_filter).setView(searchView).setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Equal start and end pass. A later start only shows a toast; the positive button
                // still dismisses the dialog, and no query is sent.
                if (startCalendar.getTimeInMillis() > endCalendar.getTimeInMillis())
                {
                    Toast.makeText(ActivityScEventListSD.this, getText(R.string.tips_start_time_must_occur_earlier_than_stop_time).toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                filterText.setText(new StringBuffer().append(dateFormat.format(startCalendar.getTime())).append(" ").append(timeFormat.format(startCalendar.getTime())).append("~").append(dateFormat.format(endCalendar.getTime())).append(" ").append(timeFormat.format(endCalendar.getTime())).toString());
                // The label is formatted before the switch to GMT. The millisecond values passed
                // to requestList are the instants already fixed from the picked local time.
                startCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                requestList(startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), 0, camIndex);
            }
        }).setNegativeButton(TextUtil.format(getText(R.string.btn_cancel)), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {

            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Opens the progress UI for the selected event. It sets liveViewMode to 3, which blocks row
     * taps and enables progress messages, and shows a non-cancelable horizontal dialog titled for
     * video when eventType is 0 and for photo otherwise. It resets the speed counters and starts
     * the ticks. Cancel stops the ticks, calls stopDownload2(true) and sets the mode back to 1.
     */
    private void startDownloadProgress()
    {
        ActivityMain.liveViewMode = 3;
        if (downloadDialog != null)
        {
            downloadDialog.dismiss();
        }
        downloadDialog = new ProgressDialog(instance);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        int titleId = (selectedEvent.eventType == 0) ? R.string.dialog_video_download : R.string.dialog_photo_download;
        downloadDialog.setTitle(titleId);
        downloadDialog.setCancelable(false);
        downloadDialog.setProgress(0);
        downloadDialog.setButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dia, int arg1)
            {
                repeatingTask.stop();
                device.stopDownload2(true);
                ActivityMain.liveViewMode = 1;
            }
        });

        downloadDialog.setMessage(getResources().getString(R.string.tips_waiting));
        downloadDialog.show();
        tickCounter = 0;
        packetsDone = 0;
        speedSum = 0;
        speedSamples = 0;
        repeatingTask.start(1000);
    }

    /**
     * Replaces the reference with a new spinner dialog; dismissDeletingDialog later closes
     * whichever one was shown last.
     */
    private void showDeletingDialog()
    {
        deletingDialog = null;
        deletingDialog = ProgressDialog.show(this, "", getText(R.string.tips_deleting));

        System.out.println("ProgressDialog.show");
    }

    /**
     * Starts a download only when external storage reports MEDIA_MOUNTED. The request goes out
     * before the progress dialog opens; otherwise only a toast appears.
     */
    private void startDownload()
    {
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED))
        {
            device.requestDownloadEvent(camIndex, selectedEvent.time, selectedEvent.eventType, selectedEvent.photoNumber);
            startDownloadProgress();
            return;
        }
        Toast.makeText(this, R.string.tips_save1, Toast.LENGTH_SHORT).show();
    }

    /**
     * liveViewMode returns to 1 even when no dialog is open, but the ticks stop only when a dialog
     * was present.
     */
    private synchronized void dismissDownloadDialog()
    {
        ActivityMain.liveViewMode = 1;
        if (downloadDialog != null)
        {
            downloadDialog.dismiss();
            downloadDialog = null;

            repeatingTask.stop();
        }
    }

    private synchronized void dismissDeletingDialog()
    {
        if (deletingDialog != null)
        {
            deletingDialog.dismiss();
            deletingDialog = null;
        }
    }

    /**
     * Builds a new formatter on each call, so it shares no state with the static formatters. It
     * renders the event time with seconds in the default zone for the row text.
     */
    public static String formatEventTime(long time)
    {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(time);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        fmt.setTimeZone(TimeZone.getDefault());

        return fmt.format(c.getTime());
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device language. The name is "video_", the
     * compact timestamp in the local zone, and the device's file suffix.
     */
    public String formatEventName(long time)
    {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(time);

        SimpleDateFormat fmt = new SimpleDateFormat(DateUtil.COMPACT_FORMAT, Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());

        return "video_" + fmt.format(c.getTime()) + device.getFileSuffix();
    }

    /**
     * Starts a query: it clears the list, attaches the loading footer and either reports the
     * device offline or asks it for events. Every caller in this class passes type 0.
     */
    private void requestList(long start, long stop, int type, int channel)
    {
        if (device != null)
        {
            rangeStart = start;
            rangeEnd = stop;
            events.clear();
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView);
            // Setting the adapter again after adding the footer makes the ListView rewrap it with
            // the footer included.
            listView.setAdapter(adapter);

            // while the connection is in an error state, report it as offline instead of querying
            if (device.getNetInfo >= 5001 && device.getNetInfo < 5099)
            {
                Message msg = messageHandler.obtainMessage();
                msg.what = 5005;
                msg.obj = device;
                messageHandler.sendMessage(msg);
            } else
            {
                device.requestListEvent(start, stop, type, channel);
                // Search stays disabled until any message reaches messageHandler, which enables it
                // again unless edit mode is on.
                searchButton.setEnabled(false);
            }
        }
    }

    /**
     * Switches the toolbar between browse and edit layouts and redraws the rows so they show
     * checkboxes or download links. Leaving edit mode also clears selectAll and every selected
     * flag.
     */
    private void setEditMode(boolean edit)
    {
        if (edit)
        {
            titleBarTextLayout.setVisibility(View.INVISIBLE);
            delRecButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);

            delRecLayout.setVisibility(View.GONE);
            searchEventLayout.setVisibility(View.GONE);
            exitEditLayout.setVisibility(View.VISIBLE);
            deleteEventLayout.setVisibility(View.VISIBLE);
            selectAllEventLayout.setVisibility(View.VISIBLE);
        } else
        {
            selectAll = false;
            for (EventItem item : events)
                item.selected = false;

            titleBarTextLayout.setVisibility(View.VISIBLE);
            delRecButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);

            delRecLayout.setVisibility(View.VISIBLE);
            searchEventLayout.setVisibility(View.VISIBLE);
            exitEditLayout.setVisibility(View.GONE);
            deleteEventLayout.setVisibility(View.GONE);
            selectAllEventLayout.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * True when the file the device would store for this event exists locally. It decides red bold
     * row text, the playback path and whether a download is skipped.
     */
    public boolean isEventFileExists(long time, int type, int photoNumber)
    {

        return (new File(device.getEventFilePath(time, type, photoNumber))).exists();
    }

    private void setSelectedEvent(EventItem item)
    {
        selectedEvent = item;
    }

    /**
     * Draws events as rows. Each row shows the event time (prefixed by its camera in recording
     * mode), a type label and either a download link or a checkbox. Row listeners find their event
     * through the position stored in the view tag.
     */
    public class EventListAdapter extends BaseAdapter
    {

        private LayoutInflater inflater;

        public EventListAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return events.size();
        }

        @Override
        public Object getItem(int position)
        {
            return events.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final EventItem item = (EventItem) getItem(position);
            ViewHolder holder;
            // Views are recycled: a new row is inflated only when none is offered, and its
            // children are looked up once and kept in a ViewHolder tag.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.event_list, null);
                holder = new ViewHolder();
                holder.eventText = (TextView) convertView.findViewById(R.id.event);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                FrameLayout evtLayout = (FrameLayout) convertView.findViewById(R.id.eventLayout);

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_del);
                holder.checkBox.setOnClickListener(checkListener);

                holder.downloadText = (TextView) convertView.findViewById(R.id.eventDownload);
                holder.downloadText.setOnClickListener(downloadListener);

                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Positions are stored on every bind, so a recycled view acts on the row it now shows.
            // Example: a view made for row 0 and reused for row 12 gets tag 12.
            holder.downloadText.setTag(position);

            holder.checkBox.setTag(new Integer(position));
            holder.checkBox.setChecked(item.selected);

            StringBuffer stringBuffer = new StringBuffer();
            if (device != null)
            {
                if (device.isRecordingMode())
                {

                    // Channels are zero-based on the wire, so channel 0 is shown as "camera 1".
                    stringBuffer.append("camera ").append(item.channel + 1).append(", ");
                }
            }
            stringBuffer.append(formatEventTime(item.time));

            // With the newer protocol, eventType 0 is labelled Video and any other value Photo.
            // Otherwise ActivityMain supplies the text, and rows with a nonzero status are drawn
            // grey (0xff999999).
            if (device.hasNewProtocol())
            {
                String value = (item.eventType == 0) ? "Video" : "Photo";
                holder.eventText.setText(value);
                holder.eventText.setTypeface(null, Typeface.NORMAL);
                holder.eventText.setTextColor(Color.BLACK);
                holder.eventText.setVisibility(View.VISIBLE);
            } else
            {
                holder.eventText.setText(ActivityMain.getEventTypeText(ActivityScEventListSD.this, item.eventType));
                if (item.status == 0)
                {
                    holder.eventText.setTypeface(null, Typeface.NORMAL);
                    holder.eventText.setTextColor(Color.BLACK);
                } else
                {
                    holder.eventText.setTypeface(null, Typeface.NORMAL);
                    holder.eventText.setTextColor(0xff999999);
                }
            }
            holder.timeText.setText(stringBuffer.toString());

            // Downloaded events stand out in bold red; the rest are plain black.
            if (isEventFileExists(item.time, item.eventType, item.photoNumber))
            {
                holder.timeText.setTypeface(null, Typeface.BOLD);
                holder.timeText.setTextColor(Color.RED);
            } else
            {
                holder.timeText.setTypeface(null, Typeface.NORMAL);
                holder.timeText.setTextColor(Color.BLACK);
            }

            // Edit mode swaps each row's download link for its checkbox.
            if (!batchMode)
            {
                holder.checkBox.setVisibility(View.GONE);
                holder.downloadText.setVisibility(View.VISIBLE);
            } else
            {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.downloadText.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Download link for a row. On a mobile network with no mobile_download preference yet, the
         * warning dialog decides. Otherwise an existing file only gives a toast, and a missing one
         * starts the download.
         */
        private View.OnClickListener downloadListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Integer position = (Integer) v.getTag();
                selectedEvent = events.get(position);
                SharedPreferences prefs = instance.getSharedPreferences("tips", Context.MODE_PRIVATE);
                if ("mobile".equalsIgnoreCase(getNetworkType()) && !prefs.contains("mobile_download"))
                {
                    showMobileDownloadWarning();
                } else
                {
                    if (isEventFileExists(selectedEvent.time, selectedEvent.eventType, selectedEvent.photoNumber))
                    {
                        Toast.makeText(ActivityScEventListSD.this, "File exists already.", Toast.LENGTH_SHORT).show();
                    } else
                    {
                        startDownload();
                    }
                }
            }
        };


        private OnClickListener checkListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Integer pos = (Integer) v.getTag();
                // Negative tags are ignored; tags set in getView are row positions, 0 or above.
                if (pos < 0)
                    return;

                CheckBox cb = (CheckBox) v;
                events.get(pos).selected = cb.isChecked();
                // Unchecking any row drops select-all, so the confirm handler will not mark every
                // row again. Checking all rows one by one does not set the flag.
                if (!cb.isChecked())
                    selectAll = false;
            }
        };

        private final class ViewHolder
        {
            public TextView eventText;
            public TextView timeText;
            public CheckBox checkBox;
            public TextView downloadText;
        }

        /**
         * With an empty list every position, including the loading footer, is disabled, so nothing
         * can be tapped.
         */
        @Override
        public boolean isEnabled(int position)
        {
            if (events.size() == 0)
                return false;
            else
                return super.isEnabled(position);
        }
    }

    /**
     * One listed event. photoNumber stays -1 when the four-argument constructor is used, which is
     * the not-running path in messageHandler. selected is the edit-mode checkbox state.
     */
    public class EventItem
    {
        private int channel = 0;
        private byte eventType = 0;
        private long time = 0;
        private int status = 0;
        private boolean selected = false;
        private int photoNumber = -1;

        public EventItem(int channel, byte eventType, long time, int status)
        {
            this.channel = channel;
            this.eventType = eventType;
            this.time = time;
            this.status = status;

            this.selected = false;
        }

        public EventItem(int channel, byte eventType, long time, int status, int photoNumber)
        {
            this.channel = channel;
            this.eventType = eventType;
            this.time = time;
            this.status = status;

            this.selected = false;
            this.photoNumber = photoNumber;
        }
    }

    /**
     * Reposts a device reply to messageHandler: the action code becomes what, the sender obj, and
     * any payload is stored under "data", so parsing runs on the handler's thread.
     */
    @Override
    public void onData(int messageAction, Object sender, byte[] data)
    {
        Message msg = messageHandler.obtainMessage();
        msg.what = messageAction;
        msg.obj = sender;
        if (data != null)
        {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);

    }

    /**
     * Progress callbacks are reposted the same way, with current and total carried in arg1 and
     * arg2.
     */
    @Override
    public void onProgress(int messageAction, Object sender, int current, int total)
    {
        Message msg = messageHandler.obtainMessage();
        msg.what = messageAction;
        msg.arg1 = current;
        msg.arg2 = total;
        msg.obj = sender;
        messageHandler.sendMessage(msg);

    }

    @Override
    public void onImageLoaded(Bitmap image, Object sender)
    {

    }

    @Override
    public void onError(int errorCode, Object sender, int ec2, int ec3)
    {

    }

    /**
     * A Handler built without a Looper binds to the thread that constructs it. Activity fields are
     * initialized on the main thread, so handleMessage can touch views and the list directly.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            P2PDevice ownerDevice = (P2PDevice) msg.obj;
            Bundle bundle = msg.getData();
            byte data[] = null;
            if (bundle != null)
            {
                data = bundle.getByteArray("data");
            }

            // Every message, including errors and unrelated replies, removes the loading footer
            // and, outside edit mode, re-enables search.
            listView.removeFooterView(footerView);
            if (!batchMode)
            {
                searchButton.setEnabled(true);
            }
            switch (msg.what)
            {
                // 5002 and 5006 disconnect the sending device, show the offline toast, close any
                // download dialog and leave the screen.
                case 5002:
                case 5006:
                    if (ownerDevice != null)
                    {
                        System.out.println("ActivityEventList, P2PDev.CONN_INFO_SESSION_CLOSED, " + ownerDevice.deviceId);
                        ownerDevice.abnormalDisconnect();
                        System.out.println("ActivityEventList, will abnormalDisconn, " + ownerDevice.deviceId);
                    }
                    Toast.makeText(ActivityScEventListSD.this, getText(R.string.toast_sys_offline), Toast.LENGTH_LONG).show();

                    dismissDownloadDialog();
                    quitActivity();
                    break;
                case 5003:
                case 5004:
                // 5003 to 5005 only toast and close the deleting dialog; requestList posts 5005
                // itself when the connection is in an error state.
                case 5005:
                    Toast.makeText(ActivityScEventListSD.this, getText(R.string.toast_sys_offline), Toast.LENGTH_SHORT).show();
                    dismissDeletingDialog();
                    break;
                // 5215 ends a download with a timeout toast.
                case 5215:
                    dismissDownloadDialog();
                    Toast.makeText(ActivityScEventListSD.this, R.string.tips_download_timeout, Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    Log.d("JswEvet", "ListEvent Resp");
                    // A list reply has a 12-byte header: the channel read at offset 0, the end
                    // flag at byte 9, the record count at byte 10 and a UTC flag at byte 11.
                    // Shorter payloads are dropped.
                    if (data == null || data.length < 12)
                        return;
                    int channel = ByteUtil.readInt(data, 0);
                    endFlag = data[9];
                    int num = data[10] & 0xFF;
                    Log.d("JswEvet", "ListEvent Resp End Count= "+ num+" flag="+endFlag);
                    // Example: 48 bytes hold (48 - 12) / 12 = 3 records, so a count byte of 5 is
                    // cut to 3 and the loop never reads past the end.
                    int recordsInData = (data.length - 12) / 12;
                    if (num > recordsInData)
                        num = recordsInData;

                    // A value of 1 in byte 11 marks the times as UTC. Only the not-running branch
                    // passes it to toMillis; the running branch always passes false.
                    boolean bUTCTime = ((data[11] & 0xFF) == 1) ? true : false;
                    System.out.println(" Handler(), num=" + num + ", bUTCTime=" + bUTCTime + ", endFlag=" + endFlag);

                    if (num > 0)
                    {
                        for (int i = 0; i < num; i++)
                        {
                            byte date[] = new byte[8];
                            // Each 12-byte record holds 8 date bytes, then the event type at +8,
                            // the status at +9 and, for a running device, a photo number at +10.
                            int offset = 12 + i * 12;
                            System.arraycopy(data, offset, date, 0, 8);
                            DateUtil dateUtil = new DateUtil(date);

                            if (device.isRunning())
                            {
                                byte eventType = data[offset + 8];
                                byte status = data[offset + 9];
                                byte photoNumber = data[offset + 10];

                                System.out.println(" cam:" + channel + ", event:" + eventType + ", status: " + status + " -> " + dateUtil.formatSlashTime() + ") ");
                                // Masking keeps the photo number unsigned: the byte 0xC8 becomes
                                // 200 rather than -56.
                                EventItem item = new EventItem(channel, eventType, dateUtil.toMillis(false), status, photoNumber & 0xFF);
                                events.add(item);
                            } else
                            {
                                byte eventType = data[offset + 8];
                                byte status = data[offset + 9];

                                System.out.println(" cam:" + channel + ", event:" + eventType + ", status: " + status + " -> " + dateUtil.formatSlashTime() + ") ");
                                EventItem item = new EventItem(channel, eventType, dateUtil.toMillis(bUTCTime), status);
                                events.add(item);
                            }
                        }
                        // Rows are appended to what the list already holds; requestList clears it
                        // before each query.
                        adapter.notifyDataSetChanged();
                    }
                    // A signed end flag of -1 shows the busy alert; otherwise an empty list after
                    // this reply shows the no-event toast.
                    if(endFlag == -1)
                    {
                        AlertUtils.showAlert(ActivityScEventListSD.this, null, getText(R.string.toast_systembusy), getText(R.string.btn_ok));
                    } else if (events.size() == 0)
                    {
                        Toast.makeText(ActivityScEventListSD.this, getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 107:
                    System.out.println(" IOCTRL_TYPE_REMOVE_EVENTLIST_RESP");
                    break;
                case 109:

                    Log.v("ssssssssssssssssssssss", "ssssssssssssssssssssss");
                    System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 1");
                    deleteResponses += 1;
                    // Example: with 3 requests, the list is rebuilt from remainingEvents on the
                    // third reply. Later replies rebuild it again from the same rows. The
                    // deleteRequested check stops a rebuild when no per-event batch was sent.
                    if (deleteResponses >= deleteRequested && deleteRequested > 0)
                    {
                        // refresh list
                        events.clear();
                        if (remainingEvents != null)
                            events.addAll(remainingEvents);
                        System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size=" + events.size());
                        adapter.notifyDataSetChanged();
                        if (deletingDialog != null)
                            dismissDeletingDialog();
                    }
                    // A payload of 16 bytes or more is parsed as SegmentInfo only for the log line
                    // below.
                    if (data != null && data.length >= 16)
                    {
                        SegmentInfo response = new SegmentInfo();
                        response.parse(data, 0);
                        System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 2, result=" + response.getTimestampA() + "," + "files=" + response.getTimestampB() + "," + "dirs=" + response.getFlags());

                    }
                    break;
                case 8:
                    // Download progress is processed only when liveViewMode is neither 1 nor 2.
                    // startDownloadProgress sets 3, and dismissal or cancel sets 1, so messages
                    // after a download ends are dropped.
                    if (ActivityMain.liveViewMode == 1 || ActivityMain.liveViewMode == 2)
                    {
                        return;
                    }
                    if (data == null || data.length < 12)
                        return;

                    StorageInfo info = new StorageInfo(data, 0);

                    // The record id picks the step. 16 carries the total, 15 a progress value, and
                    // 20 a finished download, which also redraws rows so the new file shows red.
                    // 19 means cancelled, while 240, 241 and 0xFF are failures that close the
                    // dialog; 240 also leaves the screen.
                    if (info.getRecordId() == 16)
                    {
                        totalEventCount = info.getUsed();
                        System.out.println("ActivityEventList, download start totalcount=" + totalEventCount);
                    } else if (info.getRecordId() == 20)
                    {
                        adapter.notifyDataSetChanged();
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScEventListSD.this, R.string.tips_save8, Toast.LENGTH_SHORT).show();
                    } else if (info.getRecordId() == 19)
                    {
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScEventListSD.this, R.string.tips_download_cancel, Toast.LENGTH_SHORT).show();
                    } else if (info.getRecordId() == 15)
                    {
                        if (downloadDialog != null)
                        {
                            // getType supplies the bar position against the dialog's maximum,
                            // which this class leaves at ProgressDialog's default of 100.
                            downloadDialog.setProgress(info.getType());
                            countPacket();
                        }
                    } else if (info.getRecordId() == 240)
                    {
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScEventListSD.this, R.string.playback_void_file, Toast.LENGTH_LONG).show();
                        quitActivity();
                    } else if (info.getRecordId() == 241)
                    {
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScEventListSD.this, R.string.toast_systembusy, Toast.LENGTH_LONG).show();
                    } else if (info.getRecordId() == 0xFF)
                    {
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScEventListSD.this, R.string.playback_unknow_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 6:
                    if (data == null)
                        return;
                    StorageInfo2 storageInfo = new StorageInfo2();
                    storageInfo.parse(data, 0);
                    System.out.println("Device Info Model:" + storageInfo.getHardwareIdHex() + " Vendor:" + storageInfo.getSoftwareIdHex() + " FWVer:" + storageInfo.getVersionString() + " Total:" + storageInfo.getTotalSize() + " MB Free:" + storageInfo.getFreeSize() + " MB");
                    storageInfo.getTotalSize();
                    String ver = storageInfo.getVersionString();
                    ver = ver.replace(".", "");
                    if (ver.length() == 4)
                    {
                        String temp = ver.substring(0, 3);
                        temp = temp + "0" + ver.substring(3, 4);
                        ver = temp;
                    }
                    // parseInt throws NumberFormatException if anything other than digits is left
                    // once the dots are removed.
                    int fwVer = Integer.parseInt(ver);

                    if (fwVer >= 10500)
                        ActivityMain.isBusy = true;
                    else
                        ActivityMain.isBusy = false;

                    break;
                case 1:
                case 173:
                    // The reply is accepted on either code, and channel 10 is cleared first in
                    // every case.
                    device.clearChannel(10);
                    // Fewer than 3 bytes cannot hold the count, so nothing further is sent; nor
                    // without a download of this screen (the reply answers the playback screen's
                    // request). The channel clear above still happens.
                    if (data == null || data.length < 3 || selectedEvent == null)
                        return;
                    // Little-endian 16-bit count from bytes 1 and 2. Example: data[1] = 0x10 and
                    // data[2] = 0x02 give 0x0210 = 528.
                    int count = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
                    device.sendCtrlWithParam(173, selectedEvent.eventType);
                    device.requestDownloadWithCount(camIndex, selectedEvent.time, selectedEvent.eventType, count, selectedEvent.photoNumber);
                    // The same count becomes the total that the remaining-time estimate counts
                    // down from.
                    totalEventCount = count;
            }
        }
    };

    /**
     * The remainder by 1 is always zero, so every tick resets the counter and refreshes the
     * progress text with a duration of 1.
     */
    @Override
    public void tick()
    {
        tickCounter++;
        if ((tickCounter % 1) == 0)
        {
            tickCounter = 0;
            updateDownloadProgress(1);
        }
    }

    /**
     * Turns the packets counted since the last tick into a current speed, a running average and a
     * remaining-time estimate. It writes them into the download dialog and publishes the estimate.
     * Speeds are labelled Kbps, taking each packet as 4 units of 8.
     */
    public void updateDownloadProgress(long durationMillis)
    {
        String message;
        // The sample count and packetsDone are updated before the duration check, so a call with 0
        // still counts a sample but changes no text.
        speedSamples++;
        packetsDone += packetsReceived;
        if (durationMillis <= 0)
        {
            return;
        }
        synchronized (this)
        {
            // Example: 50 packets in one tick with a duration of 1 give 50 * 8 * 4 / 1 = 1600.
            long speed = packetsReceived * 8 * 4 / durationMillis;
            speedSum += speed;
            long speedAvg = speedSum / speedSamples;
            int estimate = 60;
            if (speedAvg != 0)
            {
                // Example: a total of 10000, 1000 packets done and an average of 1600 give 9000 *
                // 32 / 1600 = 180, which is shown as 3 minutes. With a zero average the estimate
                // stays 60.
                estimate = (int) ((totalEventCount - packetsDone) * 4 * 8 / speedAvg);
            }
            // Estimates of 60 or more are shown in whole minutes (integer division, so 119 shows
            // 1); smaller ones are shown in seconds.
            if (estimate >= 60)
            {
                message = String.format("%s\n\n%,d%s%s%,d%s\n%s%,d%s",
                        getResources().getString(R.string.tips_waiting), speed, " Kbps", "(avg. ", speedAvg, " Kbps)",
                        getText(R.string.txt_RemainingTime), (estimate / 60), getText(R.string.txt_minute));
            } else
            {
                message = String.format("%s\n\n%,d%s%s%,d%s\n%s%,d%s",
                        getResources().getString(R.string.tips_waiting), speed, " Kbps", "(avg. ", speedAvg, " Kbps)",
                        getText(R.string.txt_RemainingTime), estimate, getText(R.string.txt_seconds));
            }
            if (downloadDialog != null)
            {
                downloadDialog.setMessage(message);
            }
            packetsReceived = 0;
            // A tick with no packets restarts the average, so a stall is not smoothed over by
            // earlier fast samples.
            if (speed == 0)
            {
                speedSum = 0;
                speedSamples = 0;
            }
            // The latest estimate in seconds is also published on ActivityMain.sessionIndex.
            ActivityMain.sessionIndex = estimate;
        }
    }
}
