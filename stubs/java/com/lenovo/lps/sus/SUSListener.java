/* Stand-in for the Lenovo SUS update service's listener. */
package com.lenovo.lps.sus;

public interface SUSListener {
    void onUpdateNotification(EventType eventType, String params, Object extra);
}
