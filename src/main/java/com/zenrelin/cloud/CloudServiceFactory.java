/*
 * Picks the backend named by the driver string, compared ignoring case: "GoogleDrive" and
 * "Dropbox" go to that class's getInstance, and any other name gives null.
 */
package com.zenrelin.cloud;

import android.content.Context;
import android.util.Log;

public abstract class CloudServiceFactory implements CloudService {
	public static CloudServiceFactory create(Context context, String bindingDriver, String API_KEY, String API_SECRET) {
		Log.v("hsc", "bindingDrive = " + bindingDriver);
		if(bindingDriver.equalsIgnoreCase("GoogleDrive"))
			return GoogleDriveClient.getInstance(context, API_KEY, API_SECRET);
		else if(bindingDriver.equalsIgnoreCase("Dropbox"))
			return DropboxService.getInstance(context, API_KEY, API_SECRET);
		return null;
	}
}
