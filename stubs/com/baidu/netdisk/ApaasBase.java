// Stand-in for the media SDK's ApaasBase (a cloud drive's sign-in): holds the account, the token, the token-invalid
// callback, the app's network client and the lifecycle observers; init needs the account and the token.
package com.baidu.netdisk;

import android.content.Context;
import com.baidu.netdisk.model.Account;
import com.baidu.netdisk.model.AccountTokenInfo;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApaasBase {
    private static final ApaasBase INSTANCE = new ApaasBase();
    private final List<Object> lifecycleObservers = new ArrayList<>();
    private Account accountInfo;
    private AccountTokenInfo token;
    private OnTokenInvalidListener tokenInvalidCallback;
    private NetworkClient networkClient;
    private boolean initialized;

    public static ApaasBase getInstance() {
        return INSTANCE;
    }

    public Account getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(Account accountInfo) {
        this.accountInfo = accountInfo;
    }

    public AccountTokenInfo getToken() {
        return token;
    }

    public void setToken(AccountTokenInfo token) {
        this.token = token;
    }

    public OnTokenInvalidListener getTokenInvalidCallback() {
        return tokenInvalidCallback;
    }

    public void setTokenInvalidCallback(OnTokenInvalidListener callback) {
        tokenInvalidCallback = callback;
    }

    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    public void setNetworkClient(NetworkClient client) {
        networkClient = client;
    }

    public void registerLifecycleObserver(Object observer) {
        lifecycleObservers.add(observer);
    }

    public void init(Context context) {
        if (accountInfo == null || token == null) {
            throw new IllegalStateException("account and token must be set before init");
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public interface OnTokenInvalidListener {
        void onTokenInvalid();
    }

    /** The app's HTTP client: the SDK hands it every request it makes to the cloud. */
    public interface NetworkClient {
        Response get(String url, Map<String, String> headers) throws IOException;
    }

    public static final class Response {
        public final int status;
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
