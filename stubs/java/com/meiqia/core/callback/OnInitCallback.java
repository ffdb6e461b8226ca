/* Stand-in for the Meiqia chat SDK's init callback (the chat service is not reachable here). */
package com.meiqia.core.callback;

public interface OnInitCallback {
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
