/*
 * Shows the events recorded by one camera device and lets the user search them by time range and
 * channel, play or share them, download them, view their snapshots and delete them in batches.
 * Queries, deletes and downloads go out through EventTimelineHelper and CameraDevice, and the
 * replies come back as Messages to messageHandler. The handler switches on msg.what and updates
 * m_Events, the adapter and the open dialogs. During a download, a RepeatingTask calls tick()
 * every second, and updateDownloadProgress turns the static counters fed by countReceivedPacket
 * into a speed and remaining-time message. onCreate builds eventData and the views only when the
 * device index from the intent is in range.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.atomslabs.camsees.gcm.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.velvalia.liveview.VideoPlayback;

import app.camera.CameraDevice;
import app.camera.DeviceBase;
import app.camera.DeviceManager;
import app.device.protocol.DateUtil;
import app.device.protocol.Device;
import app.device.protocol.EventInfo;
import app.device.protocol.SegmentInfo;
import app.device.protocol.StorageInfo;
import app.util.TextUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Implements RepeatingTask.TickListener so that mDownloadingTimer can call tick() on this activity
 * while a download runs.
 */
public class ActivityEventList extends Activity implements RepeatingTask.TickListener {

	// theme used by the date and time pickers
	private int theme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

	private String tag = ActivityEventList.class.getSimpleName();
	/**
	 * Controls the debug logs in onBackPressed, quit2 and getSnapshotPath.
	 */
	private boolean debugEnabled = false;

	/**
	 * Read together with isBdPlaybackUnsupported when the player class is chosen for .mp4 events.
	 */
	private boolean m_useBdPlayer = false;

	private ListView m_listView = null;
	/**
	 * Backs EventAdapter and every index-based click handler. startLoadingMore clears it, and
	 * handler case 11 replaces it with the list held by the search result.
	 */
	private List<EventInfo> m_Events = Collections.synchronizedList(new LinkedList<>());

	/**
	 * Channel chosen in the search spinner, where the spinner position is the channel index. It is
	 * passed to queries, deletions and downloads.
	 */
	private int m_camIndex = 0;
	/**
	 * Stays -1 unless the intent carries "P2PDev_index". It indexes DeviceManager's camera list.
	 */
	private int m_iDeviceIndex = -1;
	/**
	 * Loading row. startLoadingMore adds it and every handler message removes it.
	 */
	private View footerView = null;

	/**
	 * Event being downloaded or shared. requestDownload reads its time.
	 */
	private EventInfo m_selItem = null;

	/**
	 * m_bBatchMode is true while the row checkboxes are shown. m_bBatchCmd is set by the delete
	 * button and cleared again by setEditMode(true). m_bSelAll is flipped by the select-all button
	 * and cleared when any box is unchecked.
	 */
	private volatile boolean m_bBatchMode = false;
	private volatile boolean m_bBatchCmd = false;
	private volatile boolean m_bSelAll = false;
	/**
	 * Single-event removal requests sent versus responses counted in handler case 109. When the
	 * counts meet, m_tempEvents, which holds the unchecked events, replaces the list.
	 */
	private int m_iAllDelCnts = 0;
	private int m_iCurAllDelCnts = 0;
	private LinkedList<EventInfo> m_tempEvents = null;

	private ProgressDialog m_deletingDialog = null;
	/**
	 * Static download statistics. m_iTotalCountedBytes goes up by one per "transferring" message
	 * and is reset on every progress update. m_iThroughputDoneBytes keeps the running total of
	 * those counts. m_iTotalPacketCount comes from the download-start message.
	 */
	private int mTickCounter = 0;
	protected RepeatingTask mDownloadingTimer = new RepeatingTask(this);
	private static ProgressDialog m_downloadingDialog;
	private static long m_iTotalCountedBytes = 0;

	private static long m_iThroughputDoneBytes = 0, m_iThroughputSumKbps = 0, m_iSamples = 0;

	private static int m_iTotalPacketCount = 0;

	private CameraDevice m_Device = null;

	/**
	 * Last parsed event-list response. A status of 1 stops the next-page prompt in scrollListener.
	 */
	private Device m_eventSearchResult;

	/**
	 * False while edit mode is on, so a back press leaves edit mode instead of finishing.
	 */
	private boolean m_bNormalMode = true;

	/**
	 * Set once timeline data (what 529) arrives. Before that, getView does not queue snapshot
	 * fetches.
	 */
	private boolean m_bResponseReceived;

	private boolean m_isShowFilterDialogFirst;
	private boolean m_isShowChart;
	private TextView m_Devicename, m_Filter, mTitle;

	private LinearLayout chartLayout;
	private ImageView imageViewBarchart;

	private LinearLayout m_linoutSearch, m_linoutDel, m_linoutDelTop, m_linoutSelAll;

	private AlertDialog searchDialog;
	private Spinner spinner;
	private TextView startDate1TextView, endDate1TextView, startTime1TextView, endTime1TextView;
	private Button startCancelTextView, startOkTextView;
	/**
	 * For an event already saved locally: .mp4 opens VideoPlayback with LiveViewType 4, and other
	 * formats open an ACTION_VIEW chooser on the file. For an event not yet saved, remote playback
	 * opens with LiveViewType 2. Clicks are ignored while liveViewMode is 3, which
	 * startDownloadProgress sets.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
			// When the loading footer is present it sits at position m_Events.size(), so a click
			// on it lands here and returns.
			if (m_Events.size() == 0 || m_Events.size() <= index) {
				Log.w(tag, "onItemClick, error position:" + index + " lise size:" + m_Events.size());
				return;
			}
			if (ActivityMain.liveViewMode == 3) {
				Log.w(tag, "onItemClick, Live view type not Download m_LiveViewType=" + ActivityMain.liveViewMode);
				return;
			}
			EventInfo item = m_Events.get(index);
			Log.v(tag, "onItemClick, p:" + index + " name:" + eventFileName(item.time));

			if (isFileExist(item.time)) {
				if (m_Device.getDeviceInfo().getVideoExtension().equals(".mp4")) {
					Intent intent = new Intent();
					intent.putExtra("index", m_iDeviceIndex);
					intent.putExtra("LiveViewType", 4);
					intent.putExtra("CamIndex", m_camIndex);
					intent.putExtra("PlaybackTime", item.time);
					if (m_useBdPlayer && !m_Device.getDeviceInfo().isBdPlaybackUnsupported())
						intent.setClass(ActivityEventList.this, VideoPlayback.class);
					else
						intent.setClass(ActivityEventList.this, VideoPlayback.class);
					startActivity(intent);
				} else {
					Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
					// On API 24 and later, getShareUri returns a FileProvider content URI, so the
					// viewing app needs a read grant.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					Uri uri = getShareUri(item);

					sharingIntent.setDataAndType(uri, "video/*");
					startActivity(sharingIntent);
				}

			} else {
				Intent intent = new Intent();
				intent.putExtra("index", m_iDeviceIndex);
				intent.putExtra("LiveViewType", 2);
				intent.putExtra("CamIndex", m_camIndex);
				intent.putExtra("PlaybackTime", item.time);
				if (m_Device.getDeviceInfo().getVideoExtension().equals(".mp4")) {
					if (m_useBdPlayer)
						intent.setClass(ActivityEventList.this, VideoPlayback.class);
					else
						intent.setClass(ActivityEventList.this, VideoPlayback.class);
				} else intent.setClass(ActivityEventList.this, ActivityPlayBack.class);
				startActivity(intent);
			}
		}
	};
	/**
	 * When scrolling stops with the last row visible, offers to load the next page. That page ends
	 * at the time of the last listed event.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getCount includes footer rows. With 20 events and no footer, getCount is 20 and
			// index 19 is the last event. With the footer, getCount is 21 and 20 > 20 fails, so no
			// prompt appears while a query is loading.
			if (m_Events.size() != 0 && m_Events.size() > view.getCount() - 1) {
				final EventInfo item = m_Events.get(view.getCount() - 1);
				if (scrollState != SCROLL_STATE_IDLE || view.getLastVisiblePosition() != view.getCount() - 1 || m_eventSearchResult.getStatus() == 1) {
					return;
				}
				String msg = "Start Time: " + eventData.formatStartDateTime() + "\nStop Time: " + eventData.formatEndDateTime();
				AlertDialog alertDialog = new AlertDialog.Builder(ActivityEventList.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(TextUtil.format(getText(R.string.dialog_next_page)))
						.setMessage(msg)
						.setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialogInterface, i) -> {
					// The next page ends at the time of the last listed event.
					eventData.setEndTime(item.time);
					// Only a positive result clears the list and shows the loading footer. The
					// reply then refills the list through handler case 11.
					int ret = eventData.queryEvents(m_camIndex);
					if (ret > 0) {
						startLoadingMore();
					}
				})
						.setNegativeButton(TextUtil.format(getText(R.string.btn_back)), null)
						.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	private EventAdapter m_adapter;
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			DeviceBase Dev = (DeviceBase) msg.obj;

			if (msg.getData() != null) data = msg.getData().getByteArray("data");

			m_listView.removeFooterView(footerView);
			if (!m_bBatchMode) m_linoutSearch.setEnabled(true);

			switch (msg.what) {
				case 8: // download status
					// Download statuses are ignored unless startDownloadProgress has set
					// liveViewMode to 3. dismissDownloadDialog sets it back to 1.
					if (ActivityMain.liveViewMode == 1 || ActivityMain.liveViewMode == 2) {
						break;
					}
					// StorageInfo needs at least 12 bytes, so shorter payloads are dropped.
					if (data == null || data.length < 12) break;
					StorageInfo info = new StorageInfo(data, 0);
					// For .mp4 files the bar's max is the file size in KB and progress follows
					// record 22. Otherwise the max is 100 and progress follows the percentage in
					// record 15. For example, a 5000 KB file gets max 5000, and a written size of
					// 2500 fills half the bar.
					if (info.getRecordId() == 16) { // download started
						if (m_downloadingDialog != null)
							m_downloadingDialog.setMax(m_Device.getDeviceInfo().getVideoExtension().equals(".mp4") ? info.getUsedKb() : 100);

						// This total feeds the remaining-time estimate in updateDownloadProgress.
						m_iTotalPacketCount = info.getTotal();
						System.out.println("ActivityEventList, download start totalcount=" + m_iTotalPacketCount);
					} else if (info.getRecordId() == 20) { // transfer done
						m_adapter.notifyDataSetChanged();
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.tips_save8, Toast.LENGTH_SHORT).show();
					} else if (info.getRecordId() == 21) { // transfer failed
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.tips_save9, Toast.LENGTH_SHORT).show();
					} else if (info.getRecordId() == 19) { // cancelled
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.tips_download_cancel, Toast.LENGTH_SHORT).show();
					} else if (info.getRecordId() == 15) { // transferring
						// Each transferring message counts as one unit for the throughput figures.
						countReceivedPacket();
						if (m_downloadingDialog != null && m_downloadingDialog.getMax() == 100)
							m_downloadingDialog.setProgress(info.getType());
					} else if (info.getRecordId() == 22) { // written size
						if (m_downloadingDialog != null && m_downloadingDialog.getMax() != 100)
							m_downloadingDialog.setProgress(info.getCapacityKb());
					} else if (info.getRecordId() == 240) { // file could not be opened
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.playback_void_file, Toast.LENGTH_LONG).show();
						// The activity finishes after reporting the file error.
						quit2();
					} else if (info.getRecordId() == 241) { // system busy
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.toast_systembusy, Toast.LENGTH_LONG).show();
					} else if (info.getRecordId() == 255) { // unknown error
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.playback_unknow_error, Toast.LENGTH_SHORT).show();
					}
					break;
				case 11: // event list response
					if (data == null || data.length < 12) break;
					chartLayout.setVisibility(View.GONE);
					m_eventSearchResult = new Device(data);

					// Status -1 shows a busy dialog and leaves the current list untouched.
					if (m_eventSearchResult.getStatus() == -1) {
						new AlertDialog.Builder(ActivityEventList.this, AlertDialog.THEME_HOLO_LIGHT)
								.setMessage(getText(R.string.toast_systembusy))
								.setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), null)
								.show();
					} else {
						// The adapter reads m_Events directly, so replacing the reference and
						// notifying redraws the new results.
						m_Events = m_eventSearchResult.getEvents();
						if (m_Events.size() == 0)
							Toast.makeText(ActivityEventList.this, getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
						m_adapter.notifyDataSetChanged();
					}
					break;
				// Reply to removeAllEvents. It only closes the deleting dialog, because the list
				// was already cleared when the request was sent.
				case 107: // remove event list response
					dismissDeletingDialog();
					System.out.println(" IOCTRL_TYPE_REMOVE_EVENTLIST_RESP");
					break;
				case 109: // remove single event response
					// Counted before the payload length check, so short replies still count. For
					// example, with 3 of 10 events checked, m_iAllDelCnts is 3, and the third
					// reply replaces the list with the 7 kept events.
					m_iCurAllDelCnts++;
					Log.v(tag, "REMOVE_EVENT_RESP 1/2 is select all?" + m_bSelAll + " check count (" + m_iCurAllDelCnts + "/" + m_iAllDelCnts + ")");
					if (m_iCurAllDelCnts >= m_iAllDelCnts && m_iAllDelCnts > 0) {
						m_Events.clear();
						if (m_tempEvents != null) {
							m_Events.addAll(m_tempEvents);
						}
						System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size=" + m_Events.size());
						m_adapter.notifyDataSetChanged();

						if (m_deletingDialog != null) {
							dismissDeletingDialog();
						}
					}

					// SegmentInfo needs 16 bytes. The parsed result is only logged.
					if (data == null || data.length < 16) {
						break;
					}
					SegmentInfo result = new SegmentInfo();
					result.parse(data, 0);
					Log.v(tag, "REMOVE_EVENT_RESP 2/2 result=" + result.getTimestampA() + ",files=" + result.getTimestampB() + ",dirs=" + result.getFlags());

					break;
				case 529: // timeline data ready
					// Set on every timeline reply so that getView starts queuing snapshot fetches.
					m_bResponseReceived = true;
					// With a positive arg1 and the filter dialog not shown first, this cancels the
					// startup query timer, shows the chart toggle icon and fetches the last hour.
					// If that fetch does not return a positive result, the chart itself is shown.
					if (msg.arg1 > 0 && !m_isShowFilterDialogFirst) {
						if (mTimerChart != null)
							mTimerChart.cancel();
						imageViewBarchart.setVisibility(View.VISIBLE);
						dismissSearchDialog();
						int p2result = eventData.fetchLastOneHour(m_camIndex);
						if (p2result > 0) {
							m_Filter.setText(eventData.formatRange());
						} else
							chartLayout.setVisibility(View.VISIBLE);
					}
					break;
				case 535: // snapshot received
					m_adapter.notifyDataSetChanged();
					break;
				// Session-closed codes: the download dialog is closed and the activity finishes.
				case 5002:
				case 5006:
					if (Dev != null)
						Log.w(tag, "handler, P2PDev.CONN_INFO_SESSION_CLOSED, " + Dev.deviceId);

					Toast.makeText(ActivityEventList.this, getText(R.string.toast_sys_offline), Toast.LENGTH_LONG).show();
					dismissDownloadDialog();
					quit2();
					break;
				// These codes only warn the user and close the deleting dialog. The activity stays
				// open.
				case 5003:
				case 5004:
				case 5005:
					Toast.makeText(ActivityEventList.this, getText(R.string.toast_sys_offline), Toast.LENGTH_SHORT).show();
					dismissDeletingDialog();
					break;
			}
		}
	};

	/**
	 * In normal mode this finishes the activity. In edit mode, m_bBatchCmd is false because
	 * setEditMode(true) cleared it after the delete button set it. setEditMode(false) then leaves
	 * edit mode and unchecks every event.
	 */
	public void onBackPressed() {
		if (debugEnabled) Log.d(tag, "onBackPressed(): ");
		if (m_bNormalMode) {
			quit2();
			super.onBackPressed();
		}
		setEditMode(m_bBatchCmd);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_view);
		// Keeps the screen on while the list, playback or downloads are in use.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Set first, because DeviceManager and the dialogs below use it as their Context.
		instance = this;
		if (getIntent() != null) {
			m_iDeviceIndex = getIntent().getIntExtra("P2PDev_index", -1);
		}

		if (m_iDeviceIndex >= 0 && m_iDeviceIndex < DeviceManager.getInstance(instance).getCameras().size()) {
			m_isShowFilterDialogFirst = getResources().getBoolean(R.bool.show_event_filter_dialog_first);
			m_isShowChart = getResources().getBoolean(R.bool.event_timeline_enabled);
			m_Device = (CameraDevice) DeviceManager.getInstance(instance).getCameras().get(m_iDeviceIndex);

			// Receives messageHandler and the chart flag. Every query this activity makes goes
			// through eventData.
			eventData = new EventTimelineHelper(m_Device, messageHandler, m_isShowChart);

			eventData.setChart((BarChart) findViewById(R.id.chart1));
			// A tapped bar goes to selectDay. A positive result updates the filter label with the
			// new range.
			eventData.setupChart(new OnChartValueSelectedListener() {

				@Override
				public void onValueSelected(Entry entry, Highlight highlight) {
					int p2result = eventData.selectDay(m_camIndex, entry, highlight);
					if (p2result > 0) {
						m_Filter.setText(eventData.formatRange());
					}
				}

				@Override
				public void onNothingSelected() {
				}
			});
			setupViews();
			startInitialLoad();
		}
		// Select-all and confirm-delete stay hidden until setEditMode(true) shows them.
		m_linoutSelAll.setVisibility(View.GONE);
		m_linoutDelTop.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {

		eventData.unregisterListener();
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		Log.i(tag, "ActivityEventList onResume");
		// getView re-checks isFileExist for each row, so downloads finished elsewhere show up
		// after resuming.
		if (m_adapter != null)
			m_adapter.notifyDataSetChanged();
	}


	private void setupViews() {
		mTitle = (TextView) findViewById(R.id.actionBarTitle);

		m_adapter = new EventAdapter(this);
		m_listView = findViewById(R.id.lstEventList);
		m_listView.setOnItemClickListener(itemClickListener);
		m_listView.setOnScrollListener(scrollListener);
		m_listView.setAdapter(m_adapter);
		m_linoutSearch = findViewById(R.id.linoutSearchEvent);
		m_linoutDel = findViewById(R.id.linoutDelRecFile);
		m_linoutDelTop = findViewById(R.id.linoutDelectConfirm);
		m_linoutSelAll = findViewById(R.id.linoutSelectAllFiles);

		findViewById(R.id.actionBarBtnBack).setOnClickListener(view -> {
			onBackPressed();
		});
		findViewById(R.id.search_btn).setOnClickListener(searchClickListener);
		findViewById(R.id.del_recfile_btn).setOnClickListener(deleteClickListener);
		findViewById(R.id.del_confirm_btn).setOnClickListener(confirmDeleteListener);
		findViewById(R.id.del_cancel_btn).setOnClickListener(cancelDeleteListener);
		LayoutInflater inflater = getLayoutInflater();
		// Inflated once and reused. startLoadingMore adds it only when no footer is present.
		footerView = inflater.inflate(R.layout.loading_grid, null);

		m_Devicename = findViewById(R.id.txt_system_name);
		m_Filter = findViewById(R.id.txt_filter);
		chartLayout = findViewById(R.id.LinearLayoutEventChart);
		imageViewBarchart = findViewById(R.id.ImageViewBarChart);

		setupTitleBar();
	}

	private void setupTitleBar() {
		mTitle.setText(R.string.event_list_page_title);
		String id = m_Device.getName() + "(" + m_Device.deviceId + ")";
		m_Devicename.setText(id);

		// The filter bar appears only when the filter_enabled resource is true.
		findViewById(R.id.layout_bar_text).setVisibility(getResources().getBoolean(R.bool.filter_enabled) ? View.VISIBLE : View.GONE);
		m_Devicename.setVisibility(View.GONE);

		chartLayout.setVisibility(View.GONE);
		imageViewBarchart.setVisibility(View.GONE);

		// The chart icon toggles the chart between shown and hidden.
		imageViewBarchart.setOnClickListener(v -> {
			chartLayout.setVisibility(chartLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		});
	}

	/**
	 * Picks the first load: the filter dialog when configured, otherwise the delayed timeline
	 * query, otherwise an immediate query.
	 */
	private void startInitialLoad() {
		if (m_isShowFilterDialogFirst) {
			showSearchDialog();
		} else if (m_isShowChart) {
			startTimelineTimer();
		} else {
			refreshEvents();
		}
	}

	private void refreshEvents() {
		// Queries channel 0 regardless of the spinner.
		int ret = eventData.queryEvents(0);
		if (ret > 0) {
			startLoadingMore();
		}
	}

	/**
	 * Shows the range being loaded, empties the list, and disables search until a reply removes
	 * the footer. The adapter is set again after adding the footer so the ListView wraps it with
	 * the footer row.
	 */
	private void startLoadingMore() {
		m_Filter.setText(eventData.formatRange());
		m_Events.clear();

		if (m_listView.getFooterViewsCount() == 0) {
			m_listView.addFooterView(footerView);
		}
		m_listView.setAdapter(m_adapter);

		m_linoutSearch.setEnabled(false);
	}

	private CountDownTimer mTimerChart;
	private EventTimelineHelper eventData;

	/**
	 * A 300 ms countdown with 100 ms ticks that only logs. onFinish runs refreshEvents, and
	 * handler case 529 cancels the countdown if timeline data arrives first.
	 */
	private void startTimelineTimer() {
		mTimerChart = new CountDownTimer(300, 100) {
			public void onTick(long millisUntilFinished) {
				Log.v(tag, "tryEventTimeLineFunction, onTick!!");
			}

			@Override
			public void onFinish() {
				Log.v(tag, "tryEventTimeLineFunction, onFinish!!");
				refreshEvents();
			}
		};
		mTimerChart.start();
	}

	private View.OnClickListener searchClickListener = v -> {
		System.out.println("searchOnClickListene");
		showSearchDialog();
	};

	/**
	 * Edit mode starts only when there are events to delete.
	 */
	private View.OnClickListener deleteClickListener = v -> {
		if (m_Events.size() == 0) {
			Toast.makeText(ActivityEventList.this, getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
			return;
		}
		m_bBatchMode = true;
		m_bBatchCmd = true;
		setEditMode(m_bBatchMode);
	};

	/**
	 * Opens the confirm dialog only if at least one event is checked.
	 */
	private View.OnClickListener confirmDeleteListener = v -> {
		if (m_Events.size() == 0) {
			return;
		}
		boolean isSelected = false;
		for (EventInfo e : m_Events) {
			if (e.checked) {
				isSelected = true;
				break;
			}
		}
		if (!isSelected) {
			Toast.makeText(ActivityEventList.this, getText(R.string.tips_sel_events), Toast.LENGTH_SHORT).show();
			return;
		}
		confirmDeleteEvents();
	};

	/**
	 * Bound to del_cancel_btn. It flips m_bSelAll, sets every event's check to match, and then
	 * asks for confirmation.
	 */
	private View.OnClickListener cancelDeleteListener = v -> {
		if (m_Events.size() == 0) {
			return;
		}
		m_bSelAll = !m_bSelAll;
		for (EventInfo e : m_Events) {
			e.checked = m_bSelAll;
		}
		confirmDeleteEvents();
	};

	/**
	 * Yes with select-all on sends one removeAllEvents and clears the list when the call returns a
	 * positive value. Yes without it sends one removeEvent per checked event and keeps the
	 * unchecked ones for handler case 109. Both paths show the deleting dialog and leave edit
	 * mode, and No only leaves edit mode.
	 */
	private void confirmDeleteEvents() {
		new AlertDialog.Builder(ActivityEventList.this, AlertDialog.THEME_HOLO_LIGHT).setMessage(getText(R.string.tips_del_events)).setPositiveButton(TextUtil.format(getText(R.string.btn_yes)), (dialog, which) -> {
			Log.d(tag, "showDeletDialog, m_bSelAll?" + m_bSelAll);
			int ret;
			if (m_bSelAll) {
				ret = eventData.removeAllEvents(m_camIndex);
				if (ret > 0) {
					m_Events.clear();
					m_adapter.notifyDataSetChanged();
				}
			} else {
				// Counters restart so that replies are matched only against this batch.
				m_iCurAllDelCnts = 0;
				m_iAllDelCnts = 0;
				m_tempEvents = null;
				m_tempEvents = new LinkedList<>();

				for (EventInfo e : m_Events) {
					if (e.checked) {
						m_iAllDelCnts++;
						m_Device.removeEvent(m_camIndex, e.time);
						try {
							// Spaces the removal requests 4 ms apart. This sleep runs on the UI
							// thread.
							Thread.sleep(4);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} else {
						m_tempEvents.add(e);
					}
				}
			}

			showDeletingDialog();

			// Closes the deleting dialog after 5000 ms even if no reply has arrived.
			messageHandler.postDelayed(() -> dismissDeletingDialog(), 5000);


			m_bBatchMode = false;
			// setEditMode(false) unchecks every event. m_tempEvents was already filled above, so
			// the kept set is unaffected.
			setEditMode(m_bBatchMode);
		}).setNegativeButton(TextUtil.format(getText(R.string.btn_no)), (dialog, which) -> {
			m_bBatchMode = false;
			setEditMode(m_bBatchMode);
		}).show();
	}

	/**
	 * Setting liveViewMode to 3 lets handler case 8 process download statuses and blocks row
	 * clicks. Any earlier dialog is replaced. The statistics are zeroed before the 1000 ms timer
	 * starts, so the first average divides by one sample.
	 */
	private void startDownloadProgress() {
		ActivityMain.liveViewMode = 3;
		if (m_downloadingDialog != null) {
			m_downloadingDialog.dismiss();
		}
		m_downloadingDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		m_downloadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_downloadingDialog.setTitle(TextUtil.format(getText(R.string.dialog_video_download)));
		m_downloadingDialog.setCancelable(false);
		m_downloadingDialog.setProgress(0);
		// -1 is DialogInterface.BUTTON_POSITIVE. Cancel stops the timer and sends cancelDownload
		// on a separate thread, and the cancelled status (19) is then reported through the
		// handler.
		m_downloadingDialog.setButton(-1, TextUtil.format(getString(R.string.btn_cancel)), (arg0, arg1) -> {
			mDownloadingTimer.stop();
			new Thread(() -> { m_Device.cancelDownload(true);}).start();
		});
		m_downloadingDialog.setMessage(getResources().getString(R.string.tips_waiting));
		m_downloadingDialog.setProgressDrawable(getResources().getDrawable(R.drawable.load_msg_progress));
		m_downloadingDialog.show();
		mTickCounter = 0;
		m_iThroughputDoneBytes = 0;
		m_iThroughputSumKbps = 0;
		m_iSamples = 0;
		mDownloadingTimer.start(1000);
	}

	private void showDeletingDialog() {
		// The field always holds the latest dialog, which dismissDeletingDialog closes and nulls.
		m_deletingDialog = null;
		m_deletingDialog = ProgressDialog.show(ActivityEventList.this, "", getText(R.string.tips_deleting));
	}

	/**
	 * Rebuilds the search dialog each time. Its date and time labels come from eventData's start
	 * and end calendars, and the channel spinner is hidden when there is only one channel. OK
	 * queries the selected channel and, on devices with several channels, adds that channel's name
	 * to the title.
	 */
	private void showSearchDialog() {
		View dialog_view = LayoutInflater.from(instance).inflate(R.layout.event_search, null);

		spinner = dialog_view.findViewById(R.id.spinner_cam_index);

		startDate1TextView = (TextView) dialog_view.findViewById(R.id.btn_event_startdate);
		startTime1TextView = (TextView) dialog_view.findViewById(R.id.btn_event_starttime);
		endDate1TextView = (TextView) dialog_view.findViewById(R.id.btn_event_enddate);
		endTime1TextView = (TextView) dialog_view.findViewById(R.id.btn_event_endtime);
		startCancelTextView = (Button) dialog_view.findViewById(R.id.btn_event_cancel);
		startOkTextView = (Button) dialog_view.findViewById(R.id.btn_event_ok);

		startDate1TextView.setOnClickListener(startDateListener);
		startTime1TextView.setOnClickListener(startTimeListener);
		endDate1TextView.setOnClickListener(endDateListener);
		endTime1TextView.setOnClickListener(endTimeListener);
		startDate1TextView.setText(eventData.formatStartDate());
		startTime1TextView.setText(eventData.formatStartTime());
		endDate1TextView.setText(eventData.formatEndDate());
		endTime1TextView.setText(eventData.formatEndTime());

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				m_camIndex = i;
				System.out.println("onItemSelected(..),m_camIndex=" + m_camIndex);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		final String[] channelNames = SettingOptionLabels.getInstance(instance).getChannelNames(m_Device.getDeviceInfo().getChannels());

		ArrayAdapter adapter = new ArrayAdapter<>(ActivityEventList.this, android.R.layout.simple_spinner_item, channelNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Restores the last chosen channel. The listener above then sets m_camIndex from the
		// selection.
		spinner.setSelection(m_camIndex);

		if (channelNames.length > 1)
			spinner.setVisibility(View.VISIBLE);
		else
			spinner.setVisibility(View.GONE);
		searchDialog = new AlertDialog.Builder(ActivityEventList.this, AlertDialog.THEME_HOLO_LIGHT).setView(dialog_view).create();

		startCancelTextView.setOnClickListener(v -> {
			dismissSearchDialog();
		});

		startOkTextView.setOnClickListener(v -> {
			dismissSearchDialog();

			int p2p = eventData.queryEvents(m_camIndex);
			if (p2p > 0) {
				startLoadingMore();
			}
			if (m_Device.getDeviceInfo().getChannels().length > 1) {
				if (spinner.getSelectedView() instanceof TextView) {
					TextView view = (TextView) spinner.getSelectedView();
					String title = getString(R.string.event_list_page_title) + " (" + view.getText().toString() + ")";
					mTitle.setText(title);
				}
			}
		});

		searchDialog.setCanceledOnTouchOutside(false);
		searchDialog.show();
	}

	private void dismissSearchDialog() {
		if (searchDialog != null) searchDialog.dismiss();
	}

	/**
	 * Writes the picked date into the Calendar returned by getStartTime, then refreshes the label
	 * from eventData.formatStartDate.
	 */
	private View.OnClickListener startDateListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			Calendar event_calendar = eventData.getStartTime();
			DatePickerDialog d = new DatePickerDialog(instance, theme, (view, year, monthOfYear, dayOfMonth) -> {
				event_calendar.set(year, monthOfYear, dayOfMonth);
				startDate1TextView.setText(eventData.formatStartDate());
			}, event_calendar.get(Calendar.YEAR), event_calendar.get(Calendar.MONTH), event_calendar.get(Calendar.DAY_OF_MONTH));
			d.show();

		}
	};

	private View.OnClickListener startTimeListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			Calendar event_calendar = eventData.getStartTime();
			// The last argument false selects the 12-hour clock. Only hour and minute are changed,
			// and the date is kept.
			TimePickerDialog dt = new TimePickerDialog(instance, theme, (view, hourOfDay, minute) -> {
				event_calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				event_calendar.set(Calendar.MINUTE, minute);
				startTime1TextView.setText(eventData.formatStartTime());
			}, event_calendar.get(Calendar.HOUR_OF_DAY), event_calendar.get(Calendar.MINUTE), false);
			dt.show();
		}

	};

	private View.OnClickListener endDateListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Same as the start-date picker, but it edits the Calendar from getEndTime.
			Calendar event_calendar = eventData.getEndTime();
			DatePickerDialog d = new DatePickerDialog(instance, theme, (view, year, monthOfYear, dayOfMonth) -> {
				event_calendar.set(year, monthOfYear, dayOfMonth);
				endDate1TextView.setText(eventData.formatEndDate());
			}, event_calendar.get(Calendar.YEAR), event_calendar.get(Calendar.MONTH), event_calendar.get(Calendar.DAY_OF_MONTH));
			d.show();

		}
	};

	private View.OnClickListener endTimeListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			Calendar event_calendar = eventData.getEndTime();
			TimePickerDialog dt = new TimePickerDialog(instance, theme, (view, hourOfDay, minute) -> {
				event_calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				event_calendar.set(Calendar.MINUTE, minute);
				endTime1TextView.setText(eventData.formatEndTime());
			}, event_calendar.get(Calendar.HOUR_OF_DAY), event_calendar.get(Calendar.MINUTE), false);
			dt.show();
		}
	};

	/**
	 * Reads the outer m_Events on every call, so it always shows whichever list is current. Row
	 * listeners find their event by the position stored in each view's tag.
	 */
	public class EventAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		EventAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return m_Events.size();
		}

		@Override
		public Object getItem(int position) {
			return m_Events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The tag holds the row position set in getView. Unchecking any row also turns off
		 * select-all.
		 */
		private View.OnClickListener checkListener = v -> {
			EventInfo item;

			int index = (Integer) v.getTag();
			Log.v(tag, "check_delOnClickListener, index:" + index);
			if (index < 0) return;
			CheckBox check = (CheckBox) v;
			item = m_Events.get(index);
			item.checked = check.isChecked();
			if (!check.isChecked()) m_bSelAll = false;
		};

		/**
		 * One button serves two actions. getView labels it btn_share only when the file exists and
		 * sharing is enabled, and that label selects shareEvent here.
		 */
		private View.OnClickListener downloadListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int index = (Integer) v.getTag();

				if (index < 0) return;
				if (((TextView) v).getText().equals(context.getString(R.string.btn_share))) {
					shareEvent(m_Events.get(index));
				} else {
					EventInfo item;
					Log.v(tag, "downloadOnClickListener, index:" + index);
					item = m_Events.get(index);
					downloadEvent(item);
				}
			}
		};

		/**
		 * Shows the saved snapshot in a full-screen dialog with a dark overlay. Tapping the image
		 * closes it.
		 */
		private View.OnClickListener snapshotListener = v -> {
			int index;
			Dialog dialog;
			Bitmap bm;
			ImageView iv;
			String snapshot_path;
			index = (Integer) v.getTag();
			if (index < 0) return;
			dialog = new Dialog(ActivityEventList.this, 3);
			iv = new ImageView(ActivityEventList.this);
			snapshot_path = getSnapshotPath(m_Events.get(index).time);
			bm = BitmapFactory.decodeFile(snapshot_path);
			iv.setImageBitmap(bm);
			iv.setOnClickListener(v13 -> {
				dialog.dismiss();
			});
			dialog.addContentView(iv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			Window window = dialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_dark_overlay)));

				WindowManager.LayoutParams params = window.getAttributes();
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(params);
			}

			dialog.show();
		};

		/**
		 * Uses the ViewHolder pattern: listeners are attached once at inflation, and positions are
		 * re-tagged on every bind because rows are reused. A saved file shows the time in bold
		 * red. A missing snapshot is queued for fetching once timeline data has arrived, and the
		 * 535 reply redraws the row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			EventInfo item = (EventInfo) getItem(position);
			boolean b;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.event_list_snapshot, parent, false);
				holder = new ViewHolder();
				holder.icon = convertView.findViewById(R.id.icon);
				holder.event = convertView.findViewById(R.id.event);
				holder.time = convertView.findViewById(R.id.time);
				holder.snapshot = convertView.findViewById(R.id.snapshot);
				holder.snapshot.setOnClickListener(snapshotListener);
				holder.eventLayout = convertView.findViewById(R.id.eventLayout);
				holder.download = convertView.findViewById(R.id.eventDownload);
				holder.download.setOnClickListener(downloadListener);

				holder.checkbox = convertView.findViewById(R.id.check_del);
				holder.checkbox.setOnClickListener(checkListener);
				convertView.setTag(holder);
			} else holder = (ViewHolder) convertView.getTag();

			// Both typefaces below are NORMAL. A non-zero status only greys the text.
			holder.icon.setBackgroundResource(R.mipmap.symbol_star);
			holder.event.setText(ActivityMain.getEventTypeText(ActivityEventList.this, (byte) item.eventType));
			if (item.status == 0) {
				holder.event.setTypeface(null, Typeface.NORMAL);
			} else {
				holder.event.setTypeface(null, Typeface.NORMAL);
				holder.event.setTextColor(0xff999999);
			}
			holder.time.setText(formatEventTime(item.time));

			// The download or share button appears only when the device supports downloads.
			if (m_Device.getDeviceInfo().isDownloadSupported()) {
				holder.download.setVisibility(View.VISIBLE);

				holder.download.setTag(position);
				b = isFileExist(item.time);
				if (b) {
					holder.time.setTypeface(null, Typeface.BOLD);
					holder.time.setTextColor(Color.RED);
					if (getResources().getBoolean(R.bool.event_share_enabled)) {
						holder.download.setText(R.string.btn_share);
						holder.download.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.mipmap.btn_event_share_playback), null, null);
					}
				} else {
					holder.time.setTypeface(null, Typeface.NORMAL);
					holder.time.setTextColor(Color.BLACK);
					holder.download.setText(R.string.btn_download);
					holder.download.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.btn_event_download_normal), null, null);
				}
			} else {
				// Rows are tagged with their position further down, whichever branch runs.
				holder.checkbox.setOnClickListener(checkListener);
				holder.download.setVisibility(View.GONE);
			}
			holder.checkbox.setTag(position);
			holder.checkbox.setChecked(item.checked);

			holder.snapshot.setTag(position);
			b = isSnapshotExist(item.time);
			if (b) {
				Bitmap bm = BitmapFactory.decodeFile(getSnapshotPath(item.time));
				holder.snapshot.setImageBitmap(bm);
				holder.snapshot.setVisibility(View.VISIBLE);
			} else {
				holder.snapshot.setVisibility(View.GONE);
				if (m_bResponseReceived) {
					eventData.enqueueSnapshot(item);
				}
			}
			// Batch mode hides the download button and shows the checkbox layout, overriding the
			// visibility set above.
			if (m_bBatchMode) {
				holder.download.setVisibility(View.GONE);
				holder.eventLayout.setVisibility(View.VISIBLE);
			} else {
				holder.download.setVisibility(m_Device.getDeviceInfo().isDownloadSupported() ? View.VISIBLE : View.GONE);
				holder.eventLayout.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// An empty list disables every position.
			if (m_Events.size() == 0) return false;
			return super.isEnabled(position);
		}

		private final class ViewHolder {
			public ImageView icon, snapshot;
			public TextView event, time;
			public TextView download;
			public FrameLayout eventLayout;
			public CheckBox checkbox;
		}
	}

	/**
	 * Shares only files that already exist locally, as a video/mp4 stream through a chooser.
	 */
	private void shareEvent(EventInfo event) {
		m_selItem = event;
		boolean b = isFileExist(m_selItem.time);
		if (b) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("video/mp4");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			Uri uri = getShareUri(event);

			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(sharingIntent, "Share image using"));
		}
	}

	private Uri getShareUri(EventInfo event) {
		File file = new File(eventFilePathName(event.time));
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(this, "com.atomslabs.camsees.gcm.provider", file);
		} else {
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	/**
	 * On a mobile network the warning dialog shows until the "mobile_download" key exists in the
	 * "tips" preferences. Toggling the dialog's checkbox stores that key. Otherwise an existing
	 * file only produces a toast, and a missing one is requested with download type 3.
	 */
	private void downloadEvent(EventInfo event) {
		m_selItem = event;
		// connectionMode 0 is logged as p2p mode.
		String p2p_str = m_Device.connectionMode == 0 ? "true" : "false";
		Log.v(tag, "eventDownload, " + formatEventTime(m_selItem.time) + " p2p mode:" + p2p_str);

		SharedPreferences settings = instance.getSharedPreferences("tips", Context.MODE_PRIVATE);
		if ("mobile".equalsIgnoreCase(getNetworkType()) && !settings.contains("mobile_download")) {
			showMobileDownloadWarning();
		} else {
			boolean b = isFileExist(m_selItem.time);
			if (b) {
				Toast.makeText(this, "File exists already.", Toast.LENGTH_SHORT).show();
			} else {
				requestDownload(3);
			}
		}
	}

	/**
	 * Downloads only when external storage is mounted. The request is sent before the progress
	 * dialog appears.
	 */
	private void requestDownload(int downloadType) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			m_Device.startDownload(downloadType, 0, m_camIndex, m_selItem.time, false);
			startDownloadProgress();
		} else Toast.makeText(this, R.string.tips_save1, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The checkbox writes its state to preferences as soon as it changes. OK starts the download
	 * and Cancel only closes the dialog.
	 */
	private void showMobileDownloadWarning() {
		View dialog_view = LayoutInflater.from(instance).inflate(R.layout.check_box, null);
		final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
		TextView alertMsgLabel = (TextView) dialog_view.findViewById(R.id.textView_alert_msg);
		CheckBox checkBox = (CheckBox) dialog_view.findViewById(R.id.checkBox_dontShowAgain);
		Button buttonOK = (Button) dialog_view.findViewById(R.id.btn_mobile_ok);
		Button buttonCancel = (Button) dialog_view.findViewById(R.id.btn_mobile_cancel);


		checkBox.setText(R.string.tips_dont_show_again);
		checkBox.setTextColor(getResources().getColor(R.color.black));

		alertMsgLabel.setText(R.string.tips_mobile_download);
		alertMsgLabel.setTextColor(getResources().getColor(R.color.black));

		checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			SharedPreferences settings = instance.getSharedPreferences("tips", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("mobile_download", isChecked);
			editor.apply();
		});

		buttonOK.setOnClickListener(v -> {
			requestDownload(3);
			dialog.dismiss();
		});
		buttonCancel.setOnClickListener(v -> {
			dialog.dismiss();
		});

		dialog.setView(dialog_view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * true hides the delete button and shows confirm and select-all. false restores normal mode,
	 * clears select-all and batch mode, and unchecks every event. Both redraw the list so
	 * checkboxes appear or disappear.
	 */
	private void setEditMode(boolean isEdit) {
		if (isEdit) {
			m_bNormalMode = false;
			m_bBatchCmd = false;
			m_linoutDel.setVisibility(View.GONE);
			m_linoutDelTop.setVisibility(View.VISIBLE);
			m_linoutSelAll.setVisibility(View.VISIBLE);

		} else {
			m_bSelAll = false;
			m_bNormalMode = true;
			m_bBatchMode = false;
			for (EventInfo e : m_Events) {
				e.checked = false;
			}
			m_linoutDel.setVisibility(View.VISIBLE);
			m_linoutSearch.setVisibility(View.VISIBLE);
			m_linoutDelTop.setVisibility(View.GONE);
			m_linoutSelAll.setVisibility(View.GONE);

		}
		m_adapter.notifyDataSetChanged();
	}

	private void quit2() {
		if (debugEnabled) Log.d(tag, "quit(): ");
		finish();
	}

	private boolean isSnapshotExist(long time) {
		String path = getSnapshotPath(time);
		return new File(path).exists();
	}

	private boolean isFileExist(long time) {
		String path = eventFilePathName(time);
		return new File(path).exists();
	}

	/**
	 * Snapshot dir, separator and DateUtil.snapshotFileName(time). The same time always maps to
	 * the same path, so existence checks find earlier fetches.
	 */
	private String getSnapshotPath(long time) {
		StringBuilder sb = new StringBuilder();
		String path = sb.append(m_Device.getSnapshotDir()).append(File.separator).append(DateUtil.snapshotFileName(time)).toString();
		if (debugEnabled) Log.i(tag, "getSnapshotPathName, path=" + path);
		return path;
	}

	private String formatEventTime(long time) {
		return DateUtil.formatLocalPattern(time, DateUtil.DATE_TIME_SLASH_FORMAT);
	}

	/**
	 * Local file path: the device's SD dir, a separator, and the DateUtil video name followed by
	 * the device's extension, for example ".mp4".
	 */
	private String eventFilePathName(long time) {
		String name = eventFileName(time);
		String dir = m_Device.getSdDir();
		StringBuilder sb = new StringBuilder();
		return sb.append(dir).append(File.separator).append(name).toString();
	}

	/**
	 * Returns the active network's type name, such as "MOBILE" or "WIFI", or null with no active
	 * network. downloadEvent compares it with "mobile" ignoring case.
	 */
	private String getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) return netInfo.getTypeName();
		return null;
	}

	private String eventFileName(long time) {
		return DateUtil.getVideoFileName(time) + m_Device.getDeviceInfo().getVideoExtension();
	}

	/**
	 * Nulls the field so that a second call does nothing. This covers the delayed 5 s post after a
	 * reply has already closed the dialog.
	 */
	private synchronized void dismissDeletingDialog() {
		if (m_deletingDialog != null) {
			m_deletingDialog.dismiss();
			m_deletingDialog = null;
		}
	}

	/**
	 * Resets liveViewMode to 1, so later download statuses are ignored. The timer stops only when
	 * a dialog was open.
	 */
	private synchronized void dismissDownloadDialog() {
		ActivityMain.liveViewMode = 1;
		if (m_downloadingDialog != null) {
			m_downloadingDialog.dismiss();
			m_downloadingDialog = null;
			mDownloadingTimer.stop();
		}
	}

	/**
	 * Static and synchronized. It is called once per transferring message, and
	 * updateDownloadProgress reads and resets the count.
	 */
	public static synchronized void countReceivedPacket() {
		m_iTotalCountedBytes++;
	}

	@Override
	public void tick() {
		mTickCounter++;

		// Any integer modulo 1 is 0, so every tick refreshes the progress with a period of 1.
		if ((mTickCounter % 1) == 0) {
			mTickCounter = 0;
			updateDownloadProgress(1);
		}
	}

	/**
	 * One sample per second. For example, 50 messages in a second give kbps = 50×8×4 = 1600. With
	 * a total of 1000 and 200 done, at an average of 1600 the remaining time is 800×32/1600 = 16
	 * s.
	 */
	public void updateDownloadProgress(long period) {
		int remainingSec;
		long kbps, avgKbps;

		// Incremented before any division, so m_iSamples is at least 1 where the average is taken.
		m_iSamples++;

		m_iThroughputDoneBytes += m_iTotalCountedBytes;

		if (period <= 0) return;

		synchronized (this) {
			kbps = (m_iTotalCountedBytes * 8 * 4) / period;
			m_iThroughputSumKbps += kbps;
			avgKbps = m_iThroughputSumKbps / m_iSamples;
			// An average of 0 shows 60 s, which displays as 1 minute.
			if (avgKbps == 0)
				remainingSec = 60;
			else {

				remainingSec = (int) (((long) (m_iTotalPacketCount - m_iThroughputDoneBytes) * 4L * 8L) / avgKbps);
			}
			// Below 60 s the value shows in seconds. Otherwise it is whole minutes from integer
			// division, so 150 s shows as 2.
			String strMsg = String.format(Locale.US, "%s\n\n%,d%s%s%,d%s\n%s%,d%s",
					getResources().getString(R.string.tips_waiting), kbps, " Kbps", "(avg. ", avgKbps, " Kbps)", getText(R.string.txt_RemainingTime), remainingSec < 60 ? remainingSec : remainingSec / 60, remainingSec < 60 ? getText(R.string.txt_seconds) : getText(R.string.txt_minute));

			if (m_downloadingDialog != null) m_downloadingDialog.setMessage(strMsg);

			m_iTotalCountedBytes = 0;
			// A zero-speed second resets both the sum and the sample count, so the average
			// restarts from the next sample.
			if (kbps == 0) m_iThroughputSumKbps = m_iSamples = 0;
			// The remaining seconds are also published through ActivityMain.sessionIndex.
			ActivityMain.sessionIndex = remainingSec;
		}
	}
	/**
	 * Set in onCreate. Dialogs, inflaters and preference lookups use it as their Context.
	 */
	public static ActivityEventList instance;
}
