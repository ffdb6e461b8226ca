package com.ralrano.phone.crtc;

/**
 * Manifest class that has all constants used in AndroidManifest.xml
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission name declared in the manifest for receiving JPush messages; it must match the
		 * manifest entry exactly.
		 */
		public static final String JPUSH_MESSAGE = "com.ralrano.phone.crtc.permission.JPUSH_MESSAGE";
	}
}
