// Stand-in for the media SDK's AccountTokenInfo: a plain holder.
package com.baidu.netdisk.model;

public class AccountTokenInfo {
    public final String accessToken;
    public final String refreshToken;

    public AccountTokenInfo(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }
}
