/*
 * Serves as the public entry point for subtitles. It checks a path, creates one SubtitleController
 * on first use, routes its cues to SubtitleView.setCue and registers the view with the shared
 * SubtitleStyle before starting the load. The path and last delay are kept so that setPosition can
 * rebuild a released controller and reapply the delay before seeking. setDelay sends non-negative
 * values to speedUp and negative ones to adjustDelta.
 */
package subtitle;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.baidu.cyberplayer.core.BVideoView;

import media.player.text.core.SubtitleCue;
import media.player.text.core.SubtitleLog;
import media.player.text.core.SubtitlePlayer.CueListener;
import media.player.text.subtitle.error.ErrorInfo;
import media.player.text.subtitle.error.ErrorReporter;

/**
 * 字幕播放管理器
 *
 */

public final class SubtitlePlayManager {

    private enum SubtitleSource {
        ONLINE,
        LOCAL,
    }

    private Context context;

    private BVideoView videoView;

    private String subtitlePath;

    private SubtitleController controller;

    private SubtitleView subtitleView;

    private volatile boolean visible;

    private int adjustDelta;

    /**
     * Last delay applied while a controller existed. It is reapplied when setPosition rebuilds the
     * controller.
     */
    private int delayMs;

    private SubtitleStyle style;

    private ErrorReporter reporter;

    public SubtitlePlayManager(Context context, BVideoView video, SubtitleView subtitleView,
            ErrorReporter reporter) {
        this.context = context;
        this.videoView = video;
        this.subtitleView = subtitleView;
        this.reporter = reporter;
    }

    /**
     * Case-insensitive check for the same three extensions the controller can parse.
     */
    private boolean isSubtitleFile(String subtitlePath) {
        String path = subtitlePath.toLowerCase();
        return path.endsWith(".srt") || path.endsWith(".ass") || path.endsWith(".ssa");
    }

    /**
     * 初始化字幕工具
     */
    private void initController() {
        // Later loads reuse the existing controller, and its start() handles restarting on the
        // same thread.
        if (controller != null) {
            SubtitleLog.debug("SubtitlePlayManager", "subtitle has already inited");
            return;
        }

        controller = SubtitleController.create(context, videoView, subtitleView, reporter);
        // create has already reported 3002, and startSubtitle additionally reports 3001.
        if (controller == null) {
            return;
        }
        setVisible(true);
        bindRenderer();
    }

    /**
     * 为SubtitleController绑定回调和渲染器
     */
    private void bindRenderer() {
        controller.setListener(new CueListener() {
            public void onCue(SubtitleCue cue) {
                subtitleView.setCue(cue);
            }
        });

        // Registering does not copy the current style values. The view keeps its own defaults
        // until an onStyleChanged call arrives.
        subtitleView.requestStyle(getStyle());
    }

    /**
     * 加载本地字幕文件
     * 
     * @param uriString 字幕文件路径，须以.srt、.ass或.ssa结尾
     */
    public void loadSubtitle(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            ErrorInfo.report(context, "", reporter, 3002, "subtitlePath must not empty.");
            return;
        }

        if (!isSubtitleFile(uriString)) {
            ErrorInfo.report(context, uriString, reporter, 3002,
                    "subtitlePath must be end with subtitle type");
            return;
        }

        startSubtitle(uriString, SubtitleSource.LOCAL);
    }

    /** 释放字幕工具 */
    public void release() {
        reset();
        // subtitlePath is kept, so a later setPosition reloads the same file on a new controller.
        if (controller != null) {
            subtitleView.setCue(null);
            controller.release();
            controller = null;
        }
        if (style != null) {
            // Also drops the view's registration. bindRenderer adds it again when a controller is
            // recreated.
            style.clearListeners();
        }
    }

    /**
     * 启动字幕绘制
     * 
     * @param source 字幕来源：本地或线上
     */
    private void startSubtitle(String uriString, SubtitleSource source) {
        subtitlePath = uriString;
        adjustDelta = 0;
        initController();
        if (null == controller) {
            SubtitleLog.debug("SubtitlePlayManager", "init subtitle failed");
            ErrorInfo.report(context, subtitlePath, reporter, 3001, "subtitle init failed");
            return;
        }
        controller.start(uriString);
    }

    /** 同步字幕和播放器的进度 */
    public void setPosition(int positionMs) {
        // 控制器已释放时按原路径重新加载字幕，并恢复偏移设置
        if (controller == null) {
            // Nothing was ever loaded, so there is nothing to rebuild or seek.
            if (subtitlePath == null) {
                return;
            }
            loadSubtitle(subtitlePath);
            if (adjustDelta != 0) {
                controller.setBaseOffset(adjustDelta);
            }
            // start() has already set started, so this delay is accepted and queued on the worker
            // behind MSG_CREATE.
            setDelay(delayMs);
        }
        controller.seek(positionMs);
    }

    /** 设置字幕是否显示 */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.INVISIBLE);
        }
    }

    /** 设置字幕时间偏移，非负值走加速处理，负值走错位调整 */
    public void setDelay(int delta) {
        if (controller == null) {
            return;
        }
        delayMs = delta;
        // Zero counts as non-negative and goes to speedUp, which clears any earlier offset without
        // a rewind.
        if (delta >= 0) {
            controller.speedUp(delta);
        } else {
            controller.adjustDelta(delta);
        }
    }

    /** 获取字幕显示风格 */
    public SubtitleStyle getStyle() {
        // Created lazily once and then shared across every controller this manager creates.
        if (style == null) {
            style = new SubtitleStyle(context, reporter);
        }
        return style;
    }

    private void reset() {

    }
}
