// Stand-in for the media SDK's Account: a plain holder.
package com.baidu.netdisk.model;

public class Account {
    public final String appId;
    public final String userId;
    public final String appName;
    public final String appDir;
    public final String deviceId;

    public Account(String appId, String userId, String appName, String appDir, String deviceId) {
        this.appId = appId;
        this.userId = userId;
        this.appName = appName;
        this.appDir = appDir;
        this.deviceId = deviceId;
    }
}
