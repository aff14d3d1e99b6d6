// Stand-in for the media SDK's ApaasMediaPlayer (a renderer and a cloud drive's player): it asks the cloud at the
// system property pan.url for the media's description through the app's network client, then plays it on the main
// looper's clock. Every callback is posted to the main looper, in the order the calls make them.
package com.baidu.netdisk.mediacore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import com.baidu.netdisk.ApaasBase;
import com.baidu.netdisk.kernel.architecture.debug.NetDiskLog;
import com.baidu.vast.IPlayer;
import com.baidu.vast.VastView;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

public class ApaasMediaPlayer extends FrameLayout implements IPlayer {
    private static final int MEDIA_ERROR = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> listeners = new ArrayList<>();
    private final VastView vastView;
    private final Runnable end = this::complete;
    private String userAgent;
    private PlayMode mode;
    private List<SubtitleInfo> subtitles = new ArrayList<>();
    private long duration;
    private long position;
    private long since;
    private boolean playing;
    private float rate = 1f;
    private int volume = 100;

    public ApaasMediaPlayer(Context context) {
        super(context);
        vastView = new VastView(context);
        addView(vastView);
    }

    public void setDecodeMode(int decodeMode) {
    }

    public void setLogLevel(int level) {
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public long getCurrentPosition() {
        return playing ? Math.min(duration, position + (long) ((SystemClock.uptimeMillis() - since) * rate)) : position;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    public List<SubtitleInfo> getSubtitleList() {
        return subtitles;
    }

    public int getVolumeSize() {
        return volume;
    }

    public void setVolumeSize(int volume) {
        this.volume = volume;
    }

    public void setPlayRate(float rate) {
        long now = getCurrentPosition();
        this.rate = rate;
        move(now, playing);
    }

    /** Ready for a new source. */
    public void init() {
        stop();
    }

    /** Back to 0, and the source is dropped. */
    public void stop() {
        mode = null;
        duration = 0;
        subtitles = new ArrayList<>();
        move(0, false);
    }

    public void pause() {
        if (mode != null) {
            move(getCurrentPosition(), false);
        }
    }

    public void resume() {
        if (mode != null) {
            move(getCurrentPosition(), true);
        }
    }

    public void seekTo(long positionMs) {
        if (mode == null) {
            return;
        }
        move(Math.max(0, Math.min(duration, positionMs)), playing);
        each(IBufferingStatusListener.class, l -> l.onBufferingStatus(this, 1, 100));
        each(ISeekCompleteListener.class, l -> l.onSeekComplete(this));
    }

    public void changeSubtitle(int type, String title) {
        int result = subtitles.stream().anyMatch(s -> s.getTitle().equals(title)) ? 0 : -1;
        each(IChangeSubtitleListener.class, l -> l.onChangeSubtitle(this, type, result, title));
    }

    public void disableSubtitle() {
        each(IChangeSubtitleListener.class, l -> l.onChangeSubtitle(this, 0, 0, ""));
    }

    /**
     * GETs {pan.url}/meta?path=...&access_token=... and reads the answer as a properties file: duration (ms), width,
     * height and subtitles (comma-separated title:language, with :ai after an AI subtitle).
     */
    public void playMediaSource(OwnerMediaInfo media, PlayMode playMode) {
        ApaasBase base = ApaasBase.getInstance();
        if (!base.isInitialized()) {
            fail(0);
            return;
        }
        Map<String, String> headers = new HashMap<>();
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
        Properties meta = new Properties();
        try {
            String url = System.getProperty("pan.url") + "/meta?path=" + URLEncoder.encode(media.path, "UTF-8")
                    + "&access_token=" + URLEncoder.encode(base.getToken().accessToken, "UTF-8");
            NetDiskLog.d("ApaasMediaPlayer", "GET " + url);
            ApaasBase.Response response = base.getNetworkClient().get(url, headers);
            if (response.status == 401) {
                handler.post(base.getTokenInvalidCallback()::onTokenInvalid);
            }
            if (response.status != 200) {
                fail(response.status);
                return;
            }
            meta.load(new StringReader(response.body));
        } catch (IOException e) {
            fail(-1);
            return;
        }
        duration = Long.parseLong(meta.getProperty("duration", "0"));
        int width = Integer.parseInt(meta.getProperty("width", "0"));
        int height = Integer.parseInt(meta.getProperty("height", "0"));
        subtitles = new ArrayList<>();
        for (String entry : meta.getProperty("subtitles", "").split(",")) {
            String[] parts = entry.trim().split(":");
            if (!parts[0].isEmpty()) {
                subtitles.add(new SubtitleInfo(parts[0], parts.length > 1 ? parts[1] : "",
                        parts.length > 2 && parts[2].equals("ai")));
            }
        }
        mode = playMode;
        long start = vastView.getStartPos();
        vastView.setStartPos(0);
        move(Math.min(duration, start), vastView.isAutoPlay());
        each(IBufferingStatusListener.class, l -> l.onBufferingStatus(this, 0, 100));
        each(IPreparedListener.class, l -> l.onPrepared(this));
        if (playMode == PlayMode.VIDEO) {
            each(IVideoSizeChangedListener.class, l -> l.onVideoSizeChanged(this, width, height, false));
        }
        if (!subtitles.isEmpty()) {
            each(IChangeSubtitleListListener.class, l -> l.onChangeSubtitleList(this, 0, 0, ""));
        }
        if (playMode == PlayMode.VIDEO) {
            each(IRenderingStartListener.class, l -> l.onVideoRenderingStart(this));
        } else {
            each(IRenderingStartListener.class, l -> l.onAudioRenderingStart(this));
        }
    }

    /** Sets the position and the play state from now on; while playing, the end is due when the position reaches it. */
    private void move(long positionMs, boolean play) {
        position = positionMs;
        since = SystemClock.uptimeMillis();
        playing = play;
        handler.removeCallbacks(end);
        if (play && rate > 0) {
            handler.postDelayed(end, (long) Math.ceil((duration - positionMs) / rate));
        }
    }

    private void complete() {
        move(duration, false);
        each(ICompletionListener.class, l -> l.onCompletion(this));
    }

    private void fail(int extra) {
        each(IErrorListener.class, l -> l.onError(this, MEDIA_ERROR, extra));
    }

    private <T> void each(Class<T> type, Consumer<T> callback) {
        handler.post(() -> {
            for (Object listener : new ArrayList<>(listeners)) {
                if (type.isInstance(listener)) {
                    callback.accept(type.cast(listener));
                }
            }
        });
    }
}
