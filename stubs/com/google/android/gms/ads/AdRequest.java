/*
 * Stand-in for Google Play services' ad request (no ad service here): the builder accepts the test
 * device ids that the callers name and builds an empty request.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
