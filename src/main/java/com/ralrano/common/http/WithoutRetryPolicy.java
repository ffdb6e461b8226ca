package com.ralrano.common.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

/**
 * Sends a request once: no retry, with Volley's default timeout.
 */
public class WithoutRetryPolicy extends DefaultRetryPolicy {

	public WithoutRetryPolicy() {
		super(DEFAULT_TIMEOUT_MS, 0, DEFAULT_BACKOFF_MULT);
	}

	@Override
	public void retry(VolleyError error) throws VolleyError {
		throw error;
	}
}
