/* Stand-in for the Lenovo SUS update service's event types (the service is not reachable here). */
package com.lenovo.lps.sus;

public enum EventType {
    SUS_QUERY_RESP, SUS_WARNING_PENDING, SUS_FAIL_NETWORKUNAVAILABLE, SUS_FAIL_INSUFFICIENTSTORAGESPACE, SUS_FAIL_DOWNLOAD_EXCEPTION, SUS_UPDATEPROMPT_USER_CANCEL
}
