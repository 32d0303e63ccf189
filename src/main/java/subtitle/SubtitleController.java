/*
 * Keeps subtitle cues in time with a BVideoView. start() creates one HandlerThread whose
 * SubtitleSyncHandler parses the file on MSG_CREATE, then polls the player position every 40 ms
 * and hands the matching cue, or null, to the CueListener. seek, speedUp, adjustDelta and
 * setBaseOffset only enqueue messages, so the cue list, index and offsets are changed on the
 * worker thread alone. Worker errors are posted to uiHandler, which reports them and stops the
 * thread. Instances come from create(), and start must run before the other calls, which do
 * nothing while not started.
 */
package subtitle;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.cyberplayer.core.BVideoView;

import media.player.text.core.SubtitleCue;
import media.player.text.core.SubtitleLog;
import media.player.text.core.SubtitleParser;
import media.player.text.core.SubtitleParserFactory;
import media.player.text.core.SubtitlePlayer;
import media.player.text.core.SubtitlePlayer.CueListener;
import media.player.text.subtitle.error.ErrorInfo;
import media.player.text.subtitle.error.ErrorReporter;

import java.util.ArrayList;

public final class SubtitleController implements SubtitlePlayer {

    /** 定时同步字幕回调 */
    private static final int MSG_ADJUST_DELTA = 1002;

    /** 提前时间处理回调 */
    private static final int MSG_SPGEED_UP = 1004;

    /** Seek处理回调 */
    private static final int MSG_SEEK = 1003;

    /** 创建字幕回调 */
    private static final int MSG_CREATE = 1001;

    /** 设置基础偏移时间回调 */
    private static final int MSG_SAVE_OFFSET = 1006;

    /** 字幕前后错位处理回调 */
    private static final int MSG_SLOW_DOWN = 1005;

    private Context context;

    private BVideoView videoView;

    private SubtitleView subtitleView;

    /**
     * 1 for .ass/.ssa and 0 for .srt, chosen in prepareSubtitle. It is sent to the worker with
     * MSG_CREATE and picks the renderer.
     */
    private int type;

    private HandlerThread thread;

    private SubtitleSyncHandler worker;

    /**
     * Volatile because the UI side sets it while the worker reads it in checkCue before each
     * callback.
     */
    private volatile boolean started = false;

    private CueListener callback;

    private SubtitleParser parser;

    private ErrorReporter reporter;

    /**
     * Path passed along with every error report. It is cleared on release and restart.
     */
    private String subtitlePath;

    /** 正常运行时的UI线程回调Handler */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 2001 (fatal start or parse error) reports the error and stops the worker thread.
            // 2002 reports the error and then falls into 2003, which stops the thread without a
            // report.
            switch (msg.what) {
                case 2001:
                    started = false;
                    worker.removeCallbacksAndMessages(null);
                    thread.quit();
                    ErrorInfo error = (ErrorInfo) msg.obj;
                    ErrorInfo.report(context, subtitlePath, reporter, error.code, error.message);
                    break;
                case 2002:
                    ErrorInfo error1 = (ErrorInfo) msg.obj;
                    ErrorInfo.report(context, subtitlePath, reporter, error1.code, error1.message);
                case 2003:
                    started = false;
                    worker.removeCallbacksAndMessages(null);
                    thread.quit();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    };

    private SubtitleController(Context context, BVideoView videoView, SubtitleView subtitleView,
            ErrorReporter reporter) {
        this.context = context;
        this.videoView = videoView;
        this.subtitleView = subtitleView;
        this.reporter = reporter;
    }

    /**
     * Picks the type from the lowercased file extension. The worker builds its own parser from the
     * type it receives in MSG_CREATE.
     */
    private void prepareSubtitle(String uriString) {
        this.subtitlePath = uriString;
        String path = uriString.toLowerCase();
        if (path.endsWith(".ass") || path.endsWith(".ssa")) {
            type = 1;
        } else if (path.endsWith(".srt")) {
            type = 0;
        }
        if ((getType() != 0) && (getType() != 1)) {
            SubtitleLog.error("Subtitle", "Unknown type of the file");
            postError(uiHandler, 2001, 3003, "Unknown type of the file");
            return;
        }
        this.parser = SubtitleParserFactory.getInstance().create(getType());
    }

    /**
     * Runs only on the first start. Binding the handler to the thread's looper makes every message
     * below execute off the UI thread, one at a time and in send order.
     */
    private void startThread() {
        thread = new HandlerThread("subtitle Thread");
        thread.start();
        worker = new SubtitleSyncHandler(thread.getLooper(), uiHandler);
    }

    /**
     * Only type 0 gets a renderer. For any other type the view receives null and its onDraw draws
     * no text.
     */
    private void attachRenderer() {
        SubtitleView.SubtitleRenderer renderer = null;
        if (this.getType() == 0) {
            renderer = new DefaultSubtitleRenderer();
        }

        this.subtitleView.setRenderer(renderer);
    }

    private void scheduleSeek(int positionMs) {
        if (worker == null) {
            return;
        }

        // Dropping the pending poll stops a tick from reporting a cue with the old index. The
        // MSG_SEEK handler restarts polling once the index is moved.
        worker.removeMessages(MSG_ADJUST_DELTA);
        Message m = worker.obtainMessage(MSG_SEEK);
        m.arg1 = positionMs;
        worker.sendMessage(m);
    }

    /**
     * 错位调整
     * 
     * @param delta 字幕时间偏移量
     */
    void adjustDelta(int delta) {
        // The worker stores delta as adjustDelta, rewinds the index and restarts polling. The
        // index must be rewound because advanceCue only moves it forward.
        if (isStarted() && worker != null) {
            worker.removeMessages(MSG_ADJUST_DELTA);
            Message m = worker.obtainMessage();
            m.what = MSG_SLOW_DOWN;
            m.arg1 = delta;
            worker.sendMessage(m);
        }
    }

    /** 模拟字幕偏移，保存偏移信息用于seek时同步 */
    void setBaseOffset(int delta) {
        // Unlike the delta calls this leaves the poll running. The new baseOffset only enters the
        // next position computed by a poll or a seek.
        if (isStarted() && worker != null) {
            Message m = worker.obtainMessage();
            m.what = MSG_SAVE_OFFSET;
            m.arg1 = delta;
            worker.sendMessage(m);
        }
    }

    /** 清空工作线程中的消息和当前字幕状态 */
    private void releaseWorker() {
        // Clears queued work and the shown cue but keeps the thread, so the next MSG_CREATE reuses
        // the same worker.
        worker.removeCallbacksAndMessages(null);
        // Invalidate subtitle
        if (null != callback) {
            callback.onCue(null);
        }
        subtitlePath = null;
        parser = null;
    }

    static SubtitleController create(Context context, BVideoView videoView,
            SubtitleView subtitleView, ErrorReporter reporter) {
        // Both views are required. Otherwise error 3002 is reported and callers get null.
        if (videoView != null && subtitleView != null) {
            return new SubtitleController(context, videoView, subtitleView, reporter);
        }
        ErrorInfo.report(context, "", reporter, 3002, "videoView or subtitleView is null");
        return null;
    }

    /**
     * 将错误发送到UIThread
     * 
     * @param handler UIHander
     * @param msgWhat 启动错误|工作错误|停止错误
     * @param errorWhat 具体的错误值
     * @param message 具体的错误值说明
     */
    private void postError(Handler handler, int msgWhat, int errorWhat, String message) {
        // The ErrorInfo rides in msg.obj, and uiHandler reads its code and message to report it.
        ErrorInfo errorInfo = new ErrorInfo(errorWhat, message);
        Message msg = handler.obtainMessage();
        msg.what = msgWhat;
        msg.obj = errorInfo;
        handler.sendMessage(msg);
    }

    /**
     * 加速
     * 
     * @param delta 字幕时间偏移量
     */
    void speedUp(int delta) {
        // Only stores the new adjustDelta and restarts polling. A later time is then picked up by
        // advanceCue on the next tick, so no rewind is needed.
        if (isStarted() && worker != null) {
            worker.removeMessages(MSG_ADJUST_DELTA);
            Message m = worker.obtainMessage();
            m.what = MSG_SPGEED_UP;
            m.arg1 = delta;
            worker.sendMessage(m);
        }
    }

    /** {@inheritDoc} */
    public void release() {
        // Clearing started turns seek, speedUp, adjustDelta and setBaseOffset into no-ops until
        // the next start.
        started = false;
        if (worker != null) {
            worker.removeCallbacksAndMessages(null);
            thread.quit();
        }
        subtitlePath = null;
        parser = null;
        SubtitleLog.info("Subtitle", "The Subtitle  released.");
    }

    /**
     * 给字幕塞视频进度
     *
     * @param positionMs 视频进度信息
     */
    public void seek(int positionMs) {
        if (!isStarted()) {
            return;
        }

        // Negative positions are ignored, and the current cue stays displayed.
        if (positionMs < 0) {
            return;
        }

        // Invalidate subtitle when seek
        if (null != callback) {
            // Clears the displayed cue at once, so the old text does not linger until the worker
            // locates the new one.
            callback.onCue(null);
        }
        scheduleSeek(positionMs);
    }

    /** {@inheritDoc} */
    public void setListener(CueListener callback) {
        this.callback = callback;
    }

    /**
     * 加载解析完字幕文件，开始工作
     *
     * @param uriString 字幕文件 Uri
     */
    public void start(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            ErrorInfo.report(context, "", reporter, 3002, "start subtitle uriString is null!");
            return;
        }

        // A restart clears the old queue and cue and reuses the existing thread.
        if (started) {
            releaseWorker();
        } else {
            // Only create on first start.
            startThread();
        }

        prepareSubtitle(uriString);
        attachRenderer();
        // Path and type travel inside the message, so parsing uses the values from this call even
        // if start is called again.
        worker.sendMessage(worker.obtainMessage(MSG_CREATE, getType(), 0, uriString));
        // Set after enqueuing. Calls made afterwards queue behind MSG_CREATE and are handled once
        // loading has begun.
        started = true;
    }

    public int getType() {
        return this.type;
    }

    boolean isStarted() {
        return started;
    }

    /** 运行在子线程中的消息回调处理 */
    private class SubtitleSyncHandler extends Handler {

        /**
         * Constant shift saved by setBaseOffset and added to every computed position, like
         * adjustDelta.
         */
        private volatile int baseOffset = 0;

        private volatile int adjustDelta = 0;

        /**
         * Effective subtitle time in ms: player position plus both offsets, clamped at 0.
         */
        private long positionMs = 0;

        private ArrayList<SubtitleCue> cues;

        /**
         * Index of the cue being tracked. Cues are assumed ordered by end time for the scans and
         * the binary search.
         */
        private int cueIndex = 0;

        /**
         * Set only after a non-empty parse. Until then, seeks are re-queued and polls skip
         * syncing.
         */
        private boolean ready = false;

        private String loadPath;

        private int loadType;

        private Handler uiHandler;

        public SubtitleSyncHandler(Looper looper, Handler uiHandler) {
            super(looper);
            this.uiHandler = uiHandler;
        }

        /**
         * Returns false when the parser yields null or an empty list, which the MSG_CREATE handler
         * turns into error 2001.
         */
        private boolean loadCues() {
            boolean ret = true;
            // Path and type come from the MSG_CREATE being handled, so a later start() cannot
            // change them while parsing.
            SubtitleParser p = SubtitleParserFactory.getInstance().create(loadType);

            cues = (ArrayList<SubtitleCue>) p.parse(loadPath);

            if (cues == null || cues.size() == 0) {
                ret = false;
            }

            return ret;
        }

        /**
         * Returns every counter and offset to zero for a fresh file. This also drops any offsets
         * set before the new file was loaded.
         */
        private void reset() {
            if (cues != null) {
                cues.clear();
            }
            ready = false;
            adjustDelta = 0;
            positionMs = 0;
            cueIndex = 0;
            baseOffset = 0;
        }

        /** 将MediaPlayer当前的进度与字幕做同步处理 */
        private void updatePosition() {
            // Example: player at 5000 ms, baseOffset 0, adjustDelta -1500 gives positionMs 3500. A
            // result below 0 is clamped to 0.
            positionMs = videoView.getCurrentPositionInMsec() + baseOffset + adjustDelta;

            if (positionMs < 0) {
                positionMs = 0;
            }
        }

        /** 检测cue是否在对应的时间点执行 */
        private void checkCue() {
            // After advancing, the index is the first cue ending after the position. A cue that
            // has not started yet clears the display, and a cue spanning the position is shown. A
            // position exactly at a start time, or past the last cue, sends nothing.
            advanceCue();
            SubtitleCue cue = cues.get(cueIndex);
            if (started && cue.getStartTime() > positionMs) {
                if (callback != null) {
                    callback.onCue(null);
                }
            } else if (started && (cue.getStartTime() < positionMs) && cue.getEndTime() > positionMs) {
                if (callback != null) {
                    callback.onCue(cue);
                }
            }
        }

        /** 指针向前移动，向后执行 */
        private void advanceCue() {
            // Linear forward scan. If every cue has already ended, cueIndex keeps its old value.
            for (int i = cueIndex; i < cues.size(); i++) {
                SubtitleCue cue = cues.get(i);
                if (positionMs < cue.getEndTime()) {
                    cueIndex = i;
                    break;
                }
            }
        }

        /** 指针向后移动，向前执行 */
        private void rewindCue() {
            // Back to the earliest cue still ending after positionMs (cues ordered by end time).
            for (int i = cueIndex; i >= 0; i--) {
                SubtitleCue cue = cues.get(i);
                if (positionMs < cue.getEndTime()) {
                    cueIndex = i;
                } else {
                    break;
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CREATE:
                    // 读文件
                    reset();
                    loadPath = (String) msg.obj;
                    loadType = msg.arg1;
                    boolean res = loadCues();
                    if (res) {
                        ready = true;
                        SubtitleLog.info("Subtitle", "subtitle success");
                        // Starts the polling loop for the new file.
                        sendEmptyMessage(MSG_ADJUST_DELTA);
                    } else {
                        postError(uiHandler, 2001, 3003, "parse subtitle failed");
                        SubtitleLog.info("Subtitle", "subtitle fail");
                    }
                    break;
                case MSG_ADJUST_DELTA:
                    if (ready) {
                        syncPosition();
                    }
                    // The loop reschedules itself every 40 ms whether or not a file is ready or
                    // the player is playing. Only removing the message stops it.
                    sendEmptyMessageDelayed(MSG_ADJUST_DELTA, 40);
                    break;
                case MSG_SEEK:
                    if (ready) {
                        // Applies the same offsets as updatePosition, so a seek lands where a poll
                        // at that player time would.
                        int positionMs = msg.arg1 + baseOffset + adjustDelta;
                        if (positionMs < 0) {
                            positionMs = 0;
                        }
                        seekCue(positionMs);
                        sendEmptyMessage(MSG_ADJUST_DELTA);
                    } else {
                        // 加载中，重新发送Seek消息
                        Message m = obtainMessage(MSG_SEEK);
                        m.arg1 = msg.arg1;
                        sendMessage(m);
                    }

                    break;
                case MSG_SPGEED_UP:
                    adjustDelta = msg.arg1;
                    SubtitleLog.info("Subtitle", "subtitle speed up, mAdjustDelta: "
                            + adjustDelta);
                    sendEmptyMessage(MSG_ADJUST_DELTA);
                    break;
                case MSG_SLOW_DOWN:
                    adjustDelta = msg.arg1;

                    // Before loading finishes, only the delta is stored and the poll loop is kept
                    // alive.
                    if (!ready) {
                        // 加载完毕之前，延时后再次发送AdjustDelta消息
                        sendEmptyMessageDelayed(MSG_ADJUST_DELTA, 40);
                        break;
                    }

                    try {
                        updatePosition();
                    } catch (Exception e) {
                        SubtitleLog.error("Subtitle", "BVideoView getCurrent position err ", e);
                        postError(uiHandler, 2002, 3004, "BVideoView getCurrent position err ");
                        // Exits without restarting the poll. uiHandler then stops the thread for
                        // code 2002.
                        return;
                    }

                    // A negative delta moves the effective time backwards, which advanceCue cannot
                    // follow, so the index is walked back first.
                    rewindCue();
                    SubtitleLog.info("Subtitle", "subtitle slow down, mAdjustDelta: "
                            + adjustDelta + " mNextItemPosition: " + cueIndex);
                    sendEmptyMessage(MSG_ADJUST_DELTA);
                    break;
                case MSG_SAVE_OFFSET:
                    // Stored only. No resync happens until the next poll or seek.
                    baseOffset = msg.arg1;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /** 将MediaPlayer当前的进度与字幕做同步，并分发同步后消息 */
        void syncPosition() {
            // While paused, nothing is recomputed and the displayed cue stays as it is.
            if (!videoView.isPlaying()) {
                return;
            }

            try {
                updatePosition();
            } catch (Exception e) {
                SubtitleLog.error("Subtitle", "BVideoView getCurrent position err ", e);
                postError(uiHandler, 2002, 3004, "BVideoView getCurrent position err ");
                return;
            }

            checkCue();
        }

        private void seekCue(int positionMs) {
            // Searches above the current index when the target is past its end, and below it when
            // the target is earlier. A target equal to the end keeps the index. Example: index 0
            // with an earlier target calls the search with range 0..-1, where m = (0 + -1) / 2 =
            // 0, so the index becomes 0.
            SubtitleCue cue = cues.get(cueIndex);
            if (positionMs > cue.getEndTime()) {
                binarySearchCue(positionMs, cueIndex, cues.size() - 1);
            } else if (positionMs < cue.getEndTime()) {
                binarySearchCue(positionMs, 0, cueIndex - 1);
            }
        }

        /**
         * 折半查找字幕消息快速定位，并修改mNextItemPosition指针指向目标字幕
         * 
         * @param target 目标时间点
         * @param begin 起始位置
         * @param end 结束位置
         */
        private void binarySearchCue(int target, int begin, int end) {
            // Stops when the range is a single index or m hits the first or last cue. Otherwise m
            // is chosen when the target lies between the end times of m-1 and m; later targets
            // search right, earlier ones search 0..m. Example: ends 1000-5000 in 1000 steps,
            // target 3500, range 0..4. m=2 is too early, so range 3..4 gives m=3 and the index
            // becomes 3.
            int m = (begin + end) / 2;
            if ((begin == end) || (m == 0) || (m == cues.size() - 1)) {
                cueIndex = m;
                return;
            }

            SubtitleCue cue = cues.get(m);

            if (target >= cues.get(m - 1).getEndTime()) {
                if (target <= cue.getEndTime()) {
                    cueIndex = m;
                } else {
                    binarySearchCue(target, m + 1, end);
                }
            } else {
                binarySearchCue(target, 0, m);
            }
        }
    }
}
