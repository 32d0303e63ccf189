/*
 * Drives an event timeline bar chart and event searches for one camera device. As a device
 * callback it moves onData results through WeakHandler to the owner's handler; timeline bytes
 * (message 529) become snapshotData, 144 slots per day over seven days, which rebuildChart sums
 * into 4 or 12 bars per day. Picking a bar in selectDay, or calling fetchLastOneHour, sets
 * startCalendar and endCalendar and runs queryEvents on that range. Snapshot downloads run one
 * after another through SnapshotQueue. setChart and requestTimeline must run before timeline data
 * arrives, because refreshChart, buildTime and the axis labels use chart and todayCalendar.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import app.device.protocol.ByteUtil;
import app.device.protocol.DateUtil;
import app.device.protocol.EventInfo;
import app.device.protocol.EventRemoveRequest;
import app.camera.CameraDevice;
import app.camera.DataCallback;
import app.camera.ImageCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class EventTimelineHelper implements DataCallback, ImageCallback, RepeatingTask.TickListener {
	/**
	 * Bounds of the current search range, read by queryEvents, queryCount, removeAllEvents and the
	 * format methods; initTimeFilter, selectDay, fetchLastOneHour and setEndTime change them.
	 */
	private Calendar startCalendar, endCalendar;
	private boolean verbose = false;
	private BarChart chart;
	/**
	 * Sections per day, 4 or 12; it picks the label and color arrays and the hours per section in
	 * selectDay (24/4 = 6, 24/12 = 2).
	 */
	private int chartMode = 4;
	private final String[] timeRangeLabels = {"1-6h", "7-12h", "13-18h", "19-24h"};
	private final int[] timeRangeColors = {
			Color.rgb(51, 181, 229),
			Color.rgb(181, 229, 51),
			Color.rgb(229, 51, 181),
			Color.rgb(229, 181, 51)
	};
	private final String[] hourLabels = {
			"2h", "4h", "6h", "8h", "10h", "12h", "14h", "16h", "18h", "20h", "22h", "24h"
	};
	private final int[] hourColors = {
			Color.rgb(51, 181, 229),
			Color.rgb(181, 229, 51),
			Color.rgb(229, 51, 181),
			Color.rgb(229, 181, 51),
			Color.rgb(51, 181, 229),
			Color.rgb(181, 229, 51),
			Color.rgb(229, 51, 181),
			Color.rgb(229, 181, 51),
			Color.rgb(51, 181, 229),
			Color.rgb(181, 229, 51),
			Color.rgb(229, 51, 181),
			Color.rgb(229, 181, 51)
	};
	private SnapshotQueue snapshotQueue = new SnapshotQueue();
	/**
	 * uiHandler takes device callbacks onto the thread that ran initialize; handler is the owner's
	 * handler that results are posted to.
	 */
	private Handler uiHandler;
	/**
	 * Seven days are shown: day offsets run from -6 up to, but not including, 1, so offset 0 is
	 * today.
	 */
	private int dayCount = 7;
	private int startDayOffset = -(dayCount - 1);
	private int endDayOffset = startDayOffset + dayCount;
	/**
	 * Today at 23:59:59, set by requestTimeline; buildTime and the x-axis labels count days from
	 * it.
	 */
	private Calendar todayCalendar;
	private CameraDevice session;
	/**
	 * Timeline bytes from message 529, read as unsigned counts, 144 per day with the oldest day
	 * first.
	 */
	private byte[] snapshotData;
	private Handler handler;

	EventTimelineHelper(CameraDevice cameraDevice, Handler handler, boolean getTimeline) {
		this.handler = handler;
		this.session = cameraDevice;
		this.session.addCallback(this);
		initialize(getTimeline);
	}

	/**
	 * getColor falls back to white and getLabel to null when chartMode is neither 4 nor 12.
	 */
	private int getColor(int i) {
		switch (chartMode) {
			case 4:
				return timeRangeColors[i];
			case 12:
				return hourColors[i];
		}
		return Color.rgb(255, 255, 255);
	}

	private String getLabel(int i) {
		switch (chartMode) {
			case 4:
				return timeRangeLabels[i];
			case 12:
				return hourLabels[i];
		}
		return null;
	}

	private void sendWhat(int what) {
		postMessage(what, 0, null, null);
	}

	/* splits the 144 slots of each day into "mode" spans and sums each span */
	private void rebuildChart(int mode) {
		// With 144 slots per day, mode 4 gives 36 slots per span and mode 12 gives 12.
		int minutesPerSpan = 144 / mode;
		List<ArrayList<BarEntry>> spans = createBuckets(mode);
		// iterate through the spans of each day
		int curSpanOffset = 0;
		// curSpanOffset keeps advancing across days, so day -6 reads bytes 0 to 143 and today
		// reads 864 to 1007; each entry carries its day offset as data, which selectDay reads
		// back.
		for (int dayOffset = startDayOffset; dayOffset < endDayOffset; dayOffset++) {
			for (int spanIndex = 0; spanIndex < spans.size(); spanIndex++) {
				spans.get(spanIndex).add(new BarEntry(dayOffset, sumRange(snapshotData, curSpanOffset, minutesPerSpan), dayOffset));
				curSpanOffset += minutesPerSpan;
			}
		}
		// A new or cleared chart gets fresh data sets with the mode's labels and colors; otherwise
		// only the entries of the existing sets are swapped and the chart recomputes.
		if (chart.getData() == null || chart.getData().getDataSetCount() <= 0) {
			BarData data = new BarData(buildDataSets(spans));
			data.setValueFormatter(new DefaultValueFormatter(0));
			chart.setData(data);
		} else {
			for (int i = 0; i < spans.size(); i++) {
				((BarDataSet) chart.getData().getDataSetByIndex(i)).setValues(spans.get(i));
			}
			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();
		}
	}

	/**
	 * One data set per span index, so set i holds span i of every day; this lets selectDay map a
	 * highlight's data set index to an hour range.
	 */
	private List<IBarDataSet> buildDataSets(List<ArrayList<BarEntry>> spans) {
		List<IBarDataSet> dataSets = new ArrayList<>();
		for (int i = 0; i < spans.size(); i++) {
			BarDataSet barDataSet = new BarDataSet(spans.get(i), getLabel(i));
			barDataSet.setColor(getColor(i));
			dataSets.add(barDataSet);
		}
		return dataSets;
	}

	private void requestTimeline() {
		// Anchors the timeline at 23:59:59 today local time and asks the device for the timeline
		// ending there, sent as GMT millis.
		todayCalendar = DateUtil.calendarFor(false);
		todayCalendar.set(Calendar.HOUR_OF_DAY, 23);
		todayCalendar.set(Calendar.MINUTE, 59);
		todayCalendar.set(Calendar.SECOND, 59);
		Log.d("HelperEventList", "getEventTimeLineList, end of " + DateUtil.formatLocal(todayCalendar.getTimeInMillis()));
		session.getEventTimeline(0, 0L,
				DateUtil.toGmtMillis(todayCalendar));
	}

	private void refreshChart() {
		// Widths are chosen so each day's group spans about one x unit: with groupSpace 0.08, mode
		// 4 gives 4 × (0.2 + 0.03) + 0.08 = 1.0 and mode 12 gives 12 × (0.06666 + 0.01) + 0.08 ≈
		// 1.0, so the axis ends near startDayOffset + 7.
		float barSpace = chartMode == 4 ? 0.03f : 0.01f;
		float barWidth = chartMode == 4 ? 0.2f : 0.06666f;
		// Clearing the data makes rebuildChart build new data sets, which a mode change needs
		// because the number of sets and their labels differ.
		chart.setData(null);
		rebuildChart(chartMode);
		// The bar width is set before getGroupWidth and groupBars because both use it.
		chart.getBarData().setBarWidth(barWidth);
		chart.getXAxis().setAxisMinimum(startDayOffset);
		float groupSpace = 0.08f;
		float groupWidth = chart.getBarData().getGroupWidth(groupSpace, barSpace);
		chart.getXAxis().setAxisMaximum(startDayOffset + groupWidth * dayCount);
		chart.groupBars(startDayOffset, groupSpace, barSpace);
		chart.invalidate();
	}

	String formatEndDateTime() {
		return DateUtil.formatLocalPattern(endCalendar.getTimeInMillis(), DateUtil.SHORT_FORMAT);
	}

	/* HH:mm */
	String formatEndTime() {
		return DateUtil.formatLocalPattern(endCalendar.getTimeInMillis(), "HH:mm");
	}

	void initTimeFilter() {
		// The default search range is the last hour up to now.
		startCalendar = DateUtil.calendarFor(false);
		endCalendar = DateUtil.calendarFor(false);
		startCalendar.add(Calendar.HOUR, -1);
		Log.d("HelperEventList", "initEventTimeFilter, " + formatRange());
	}

	void unregisterListener() {
		session.removeCallback(this);
	}

	private List<ArrayList<BarEntry>> createBuckets(int target) {
		List<ArrayList<BarEntry>> spans = new ArrayList<>();
		for (int i = 0; i < target; i++) {
			spans.add(new ArrayList<>());
		}
		return spans;
	}

	Calendar getEndTime() {
		return endCalendar;
	}

	/**
	 * Lists events of iotype between startCalendar and endCalendar in GMT millis and returns the
	 * session's result; the connect-fail notice sent while connecting does not stop the search.
	 */
	int queryEvents(int iotype) {
		// while still connecting (5001..5098), report CONN_INFO_CONNECT_FAIL (5005)
		if (session.getNetInfo >= 5001
				&& session.getNetInfo < 5099)
		{
			Message message = handler.obtainMessage();
			message.what = 5005;
			message.obj = session;
			handler.sendMessage(message);
		}
		return session.listEvents(iotype, DateUtil.toGmtMillis(startCalendar),
				DateUtil.toGmtMillis(endCalendar));
	}

	/**
	 * The data starts with a 12-byte header whose int at offset 8 gives the snapshot length; the
	 * file name and the time handed to the queue both come from this data through DateUtil.
	 */
	private boolean saveSnapshot(byte[] date) {
		String snapName = DateUtil.snapshotNameFromBytes(date);
		// payload size stored at offset 8
		int size = ByteUtil.readInt(date, 8);
		// Everything after the header is the payload, e.g. 5012 bytes give a 5000-byte payload,
		// kept only if the header also says 5000.
		int len = date.length - 12;
		byte[] snapneed = new byte[len];
		System.arraycopy(date, 12, snapneed, 0, len);
		File snapshotDir = new File(session.getSnapshotDir() + File.separator);
		File file = new File(session.getSnapshotDir() + File.separator + snapName);
		if (verbose)
			Log.v("HelperEventList", "saveSanpshot, name="+file.getAbsolutePath() + " size="+size + " snapRaw size="+snapneed.length);

		// A zero size or a length mismatch rejects the data before any file is touched.
		if (size == 0 || size != snapneed.length)
			return false;
		try {
			// Any name whose canonical path falls outside the snapshot directory is refused.
			if (!isInsideDir(snapshotDir, file))
				return false;
			if (file.exists())
				file.delete();
			file.createNewFile();
			FileOutputStream fout = new FileOutputStream(file);
			fout.write(snapneed);
			fout.close();
			// Only a written file advances the queue; a rejected one leaves the head in place.
			snapshotQueue.onDownloaded(DateUtil.parseMillis(date));
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}  catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Appending the separator keeps a sibling such as snapshots2 from matching the prefix
	 * snapshots.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/* yyyy-mm-dd */
	String formatStartDate() {
		return DateUtil.formatLocalPattern(startCalendar.getTimeInMillis(), "yyyy-MM-dd");
	}

	/* HH:mm */
	String formatStartTime() {
		return DateUtil.formatLocalPattern(startCalendar.getTimeInMillis(), "HH:mm");
	}

	String formatStartDateTime() {
		return DateUtil.formatLocalPattern(startCalendar.getTimeInMillis(), DateUtil.SHORT_FORMAT);
	}

	/**
	 * Does nothing when no owner handler was given; byte data travels in the message Bundle under
	 * the key data.
	 */
	private void postMessage(int what, int arg1, Object obj, byte[] data) {
		if (handler == null)
			return;
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = obj;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	Calendar getStartTime() {
		return startCalendar;
	}

	/**
	 * Adds length bytes from offset, e.g. offset 36 and length 36 sum the second span of the first
	 * day in mode 4.
	 */
	private int sumRange(byte[] date, int offset, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += 0xff & date[offset];  // treat byte date[offset] as unsigned data
			offset++;
		}
		return sum;
	}

	/**
	 * Total of all timeline bytes as unsigned values, sent as arg1 with message 529.
	 */
	private int sumBytes(byte[] array) {
		int sum = 0;
		for (byte b: array) {
			sum += 0xff & b;  // treat byte as unsigned data
		}
		return sum;
	}

	/**
	 * Narrows the search to the tapped bar: the entry's data is its day offset and the data set
	 * index is the section of the day. In mode 4 section 2 gives hours 12 to 17; in mode 12
	 * section 5 gives hours 10 to 11. A value of 0 or less is returned without searching and the
	 * old range is kept.
	 */
	int selectDay(int iotype, Entry entry, Highlight h) {
		int selectedValue = (int)h.getY();
		int selectedWeektDayOffset = (Integer)entry.getData();
		int selectedSectionIndex = h.getDataSetIndex();  // index of the hour section within the day
		int secStartHour = selectedSectionIndex * (24 / chartMode);
		int secEndHour = (selectedSectionIndex + 1)  * (24 / chartMode) - 1;
		Log.i("HelperEventList", "Value=" + selectedValue
				+ " Week index=" + selectedWeektDayOffset
				+ " data set index=" + selectedSectionIndex
				+ " last Calendar=" + DateUtil.formatLocal(todayCalendar.getTimeInMillis())

				+ " select day offset=" + selectedWeektDayOffset
				+ " start hour=" + secStartHour + " end hour=" + secEndHour);
		if (selectedValue <= 0) {
			return selectedValue;
		}
		startCalendar = buildTime(selectedWeektDayOffset, secStartHour, 0, 0);
		// The end is the last second of the section's last hour, e.g. 17:59:59.
		endCalendar = buildTime(selectedWeektDayOffset, secEndHour, 59, 59);
		return queryEvents(iotype);
	}

	/**
	 * Starts from todayCalendar at midnight with the given minute and second, then adds days and
	 * hours; adding rather than setting the hour lets a negative hour count step back into the
	 * previous day.
	 */
	private Calendar buildTime(int dayOffset, int hourPerDay, int minute, int sec) {
		Calendar curCalendar = DateUtil.calendarFor(false);
		curCalendar.setTime(todayCalendar.getTime());
		curCalendar.set(Calendar.HOUR_OF_DAY, 0);
		curCalendar.set(Calendar.MINUTE, minute);
		curCalendar.set(Calendar.SECOND, sec);
		curCalendar.add(Calendar.DAY_OF_YEAR, dayOffset);
		curCalendar.add(Calendar.HOUR_OF_DAY, hourPerDay);
		return curCalendar;
	}

	String formatRange() {
		return formatStartDateTime() +"~"+ formatEndDateTime();
	}

	void setEndTime(long time) {
		endCalendar.setTimeInMillis(time);
	}


	/**
	 * A download starts only when the queue was empty; otherwise the event waits and onDownloaded
	 * requests it later, so downloads go one after another.
	 */
	void enqueueSnapshot(EventInfo event) {
		if (snapshotQueue.isEmpty()) {
			snapshotQueue.push(event);
			requestSnapshotDownload(snapshotQueue.peek());
		} else
			snapshotQueue.push(event);
	}

	/* yyyy-mm-dd */
	String formatEndDate() {
		return DateUtil.formatLocalPattern(endCalendar.getTimeInMillis(), "yyyy-MM-dd");
	}

	/**
	 * Same range as queryEvents, but asks the device for a count with the given request type and
	 * sends no connecting notice.
	 */
	int queryCount(int getEventCountReq) {
		return session.countEvents(getEventCountReq, DateUtil.toGmtMillis(startCalendar),
				DateUtil.toGmtMillis(endCalendar));
	}

	/* removes every event of the channel in the searched range (IOCTRL 106) */
	int removeAllEvents(int channel) {
		return session.sendIOCtrl(106, EventRemoveRequest.buildRequest(channel, DateUtil.toGmtMillis(startCalendar),
				DateUtil.toGmtMillis(endCalendar), (byte) 0, (byte) 1));
	}

	/**
	 * Requests the snapshot by the event's UTC time; saveSnapshot continues the queue once the
	 * data is saved.
	 */
	private void requestSnapshotDownload(EventInfo event) {
		if (event == null)
			return;
		int ret = session.downloadSnapshot(0, event.utcTime);
		Log.d("HelperEventList", "startDownloadSnapshot, ret=" + ret
				+ " date=" + DateUtil.formatLocal(event.utcTime)
				+ " utc time=" + event.utcTime);
	}

	/**
	 * Packs each device callback into a message for uiHandler, byte data in the Bundle under data,
	 * so WeakHandler handles it on uiHandler's thread; initialize must have created uiHandler
	 * first.
	 */
	@Override
	public void onData(int what, Object obj, byte[] data) {
		Message msg = uiHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		uiHandler.sendMessage(msg);
	}

	/**
	 * Progress skips WeakHandler and goes straight to the owner's handler, with per in arg1 and
	 * total in arg2.
	 */
	@Override
	public void onProgress(int what, Object obj, int per, int total) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = per;
		msg.arg2 = total;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	@Override
	public void onError(int app_err, Object obj, int err, int err1) {

	}

	@Override
	public void onImageLoaded(Bitmap bitmapSrc, Object bindData) {
	}

	/**
	 * Creates uiHandler before registering, since onData posts to it; resets the range to the last
	 * hour and, if asked, requests the timeline that sets todayCalendar.
	 */
	public void initialize(boolean getTimeline) {
		uiHandler = new WeakHandler(this);
		session.addCallback(this);
		initTimeFilter();
		if (getTimeline)
			requestTimeline();
	}

	@Override
	public void tick() {

	}

	void setChart(BarChart chart) {
		this.chart = chart;
	}

	/**
	 * Needs setChart first. X zoom is capped at 5, and its scale drives the switch between 4 and
	 * 12 sections below.
	 */
	void setupChart(OnChartValueSelectedListener listener) {
		chart.setOnChartValueSelectedListener(listener);
		chart.getDescription().setEnabled(false);
		chart.setPinchZoom(false);
		chart.setDrawBarShadow(false);
		chart.setDrawGridBackground(false);
		chart.setScaleYEnabled(false);
		chart.setDoubleTapToZoomEnabled(false);
		chart.getViewPortHandler().setMaximumScaleX(5.0f);
		XAxis xAxis = chart.getXAxis();
		// Granularity 1 gives one label per day offset, centered under each group.
		xAxis.setGranularity(1.0f);
		xAxis.setCenterAxisLabels(true);
		// label each day offset with its date
		xAxis.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				// The axis value is a day offset from todayCalendar, so 0 is today and -1 is
				// yesterday.
				Calendar calendar = DateUtil.calendarFor(false);
				calendar.setTime(EventTimelineHelper.this.todayCalendar.getTime());
				calendar.add(Calendar.DAY_OF_YEAR, (int) value);
				return DateUtil.formatLocalPattern(calendar.getTimeInMillis(), "MM/dd");
			}
		});
		chart.getAxisLeft().setEnabled(false);
		chart.getAxisRight().setEnabled(false);
		chart.setOnChartGestureListener(new OnChartGestureListener() {
			@Override
			public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
				// zooming switches between 4 and 12 sections per day
				if (scaleX > 2.0f && EventTimelineHelper.this.chartMode == 4) {
					// refreshChart rebuilds every set from the stored snapshotData, so switching
					// modes sends no new request.
					EventTimelineHelper.this.chartMode = 12;
					EventTimelineHelper.this.refreshChart();
				} else if (scaleX < 0.7f && EventTimelineHelper.this.chartMode == 12) {
					EventTimelineHelper.this.chartMode = 4;
					EventTimelineHelper.this.refreshChart();
				}
			}

			@Override
			public void onChartLongPressed(MotionEvent me) {
			}

			@Override
			public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
			}

			@Override
			public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture gesture) {
			}

			@Override
			public void onChartDoubleTapped(MotionEvent me) {
			}

			@Override
			public void onChartTranslate(MotionEvent me, float dX, float dY) {
			}

			@Override
			public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture gesture) {
			}

			@Override
			public void onChartSingleTapped(MotionEvent me) {
			}
		});
	}

	/**
	 * Searches the hour of the newest non-zero slot; a slot is 10 minutes, 6 per hour. With 1008
	 * bytes, slot 1007 gives 167 - 168 = -1, and buildTime(1, -1, ...) is tomorrow midnight minus
	 * one hour: today 23:00:00 to 23:59:59. When every slot is 0 it returns 0 without searching.
	 */
	int fetchLastOneHour(int iotype) {
		for (int i = snapshotData.length - 1; i >= 0; i--) {
			if (snapshotData[i] != 0) {
				int day = (i / 6) - (snapshotData.length / 6);
				startCalendar = buildTime(1, day, 0, 0);
				endCalendar = buildTime(1, day, 59, 59);
				Log.d("HelperEventList", "fetchLastOneHourEvents, " + formatRange());
				return queryEvents(iotype);
			}
		}
		return 0;
	}

	/* Forwards device callbacks to the owner's handler */
	@SuppressLint("HandlerLeak")
	private class WeakHandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep the helper alive; once it is
		 * collected, messages are dropped.
		 */
		private WeakReference<EventTimelineHelper> owner;

		WeakHandler(EventTimelineHelper target) {
			owner = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			EventTimelineHelper helper = owner.get();
			if (helper == null)
				return;
			byte[] data = (msg.getData() == null) ? null : msg.getData().getByteArray("data");
			// Error and status codes pass through unchanged, 529 and 535 are handled here, and any
			// other code is dropped.
			switch (msg.what) {
				case 8:
				case 11:
				case 107:
				case 109:
					postMessage(msg.what, 0, msg.obj, data);
					break;
				case 5002:  // CONN_INFO_NO_NETWORK
				case 5003:  // CONN_INFO_CONNECT_WRONG_DID
				case 5004:  // CONN_INFO_CONNECT_WRONG_PWD
				case 5005:  // CONN_INFO_CONNECT_FAIL
				case 5006:  // CONN_INFO_SESSION_CLOSED
					postMessage(msg.what, 0, msg.obj, data);
					break;
				case 529:  // timeline data
					// The timeline is stored before refreshChart reads it, then forwarded with the
					// byte total in arg1.
					helper.snapshotData = data;
					helper.refreshChart();
					helper.postMessage(msg.what, helper.sumBytes(helper.snapshotData), null, data);
					break;
				case 535:  // snapshot data
					// The owner gets 535 only when the file was written.
					if (helper.saveSnapshot(data))
						helper.sendWhat(msg.what);
					break;
			}
		}

	}

	/**
	 * Pending snapshot downloads; the head is the one being downloaded.
	 */
	class SnapshotQueue {
		/* Snapshot downloads in FIFO order */
		private LinkedList<EventInfo> queue = new LinkedList<>();

		synchronized void push(EventInfo event) {
			// An event already queued, by equals, is not added twice.
			if (!queue.contains(event)) {
				queue.addLast(event);
				Log.d("SnapshotFIFO", "Add event, date=" + DateUtil.formatLocal(event.utcTime));
			}
		}

		synchronized boolean isEmpty() {
			return queue.isEmpty();
		}

		public EventInfo peek() {
			return isEmpty() ? null : queue.getFirst();
		}

		/**
		 * Expects a non-empty queue, since getFirst throws otherwise. Times are compared as
		 * DateUtil.formatLocal strings; if the saved time does not match the head, the head stays
		 * and is requested again.
		 */
		synchronized void onDownloaded(long time) {
			EventInfo first = queue.getFirst();
			String firstDate = DateUtil.formatLocal(first.utcTime);
			String downloadedDate = DateUtil.formatLocal(time);
			Log.v("SnapshotFIFO", "Remove event, firse=" + firstDate
					+ " downloaded=" + downloadedDate);
			if (firstDate.equals(downloadedDate))
				queue.removeFirst();

			if (!isEmpty())
				requestSnapshotDownload(peek());
		}

	}

}
