// Stand-in for the media SDK's PlayMode.
package com.baidu.netdisk.mediacore;

public enum PlayMode {
    VIDEO,
    AUDIO
}
