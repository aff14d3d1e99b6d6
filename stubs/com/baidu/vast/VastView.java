// Stand-in for the media SDK's VastView (a renderer's view): keeps autoPlay and the start position for the player,
// and its render view in a private field; setIsNoDisplay hides it.
package com.baidu.vast;

import android.content.Context;
import android.widget.FrameLayout;

public class VastView extends FrameLayout {
    private IRenderView mRenderView;
    private boolean autoPlay = true;
    private long startPos;

    public VastView(Context context) {
        super(context);
    }

    private void setRenderView(IRenderView renderView) {
        mRenderView = renderView;
    }

    public void setVastViewSizeMode(int mode) {
    }

    public void setIsNoDisplay(boolean noDisplay) {
        setVisibility(noDisplay ? INVISIBLE : VISIBLE);
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public long getStartPos() {
        return startPos;
    }

    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }
}
