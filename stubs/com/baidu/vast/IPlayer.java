// Stand-in for the media SDK's IPlayer and the listeners a player reports to.
package com.baidu.vast;

public interface IPlayer {
    interface IPreparedListener {
        void onPrepared(IPlayer player);
    }

    interface ICompletionListener {
        void onCompletion(IPlayer player);
    }

    interface IBufferingStatusListener {
        void onBufferingStatus(IPlayer player, int bufferingStart, int percent);
    }

    interface ISeekCompleteListener {
        void onSeekComplete(IPlayer player);
    }

    interface IChangeSubtitleListListener {
        void onChangeSubtitleList(IPlayer player, int state, int msg, String message);
    }

    interface IChangeSubtitleListener {
        void onChangeSubtitle(IPlayer player, int state, int msg, String message);
    }

    interface IRenderingStartListener {
        void onAudioRenderingStart(IPlayer player);

        void onVideoRenderingStart(IPlayer player);
    }

    interface IVideoSizeChangedListener {
        void onVideoSizeChanged(IPlayer player, int width, int height, boolean sar);
    }

    interface IErrorListener {
        boolean onError(IPlayer player, int what, int extra);
    }
}
