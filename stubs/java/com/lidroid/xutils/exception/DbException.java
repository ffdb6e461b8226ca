/* Stand-in for xUtils 2's DbException: the download list could not be stored. */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(String message) {
		super(message);
	}
}
