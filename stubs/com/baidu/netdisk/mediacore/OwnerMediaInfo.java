// Stand-in for the media SDK's OwnerMediaInfo: a plain holder of the media's cloud path and ids.
package com.baidu.netdisk.mediacore;

public class OwnerMediaInfo {
    public final String path;
    public final long fsId;
    public final String deviceId;
    public final String extra1;
    public final String extra2;
    public final boolean flag;

    public OwnerMediaInfo(String path, long fsId, String deviceId, String extra1, String extra2, boolean flag) {
        this.path = path;
        this.fsId = fsId;
        this.deviceId = deviceId;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.flag = flag;
    }
}
