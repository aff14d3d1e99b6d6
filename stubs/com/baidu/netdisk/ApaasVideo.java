// Stand-in for the media SDK's ApaasVideo: the video module's lifecycle observer, a plain singleton.
package com.baidu.netdisk;

public class ApaasVideo {
    private static final ApaasVideo INSTANCE = new ApaasVideo();

    public static ApaasVideo getInstance() {
        return INSTANCE;
    }
}
