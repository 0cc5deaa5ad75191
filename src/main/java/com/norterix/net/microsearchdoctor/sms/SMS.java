package com.norterix.net.microsearchdoctor.sms;

import android.net.Uri;

/** The system SMS store. */
public class SMS {

	public static final Uri CONTENT_URI = Uri.parse("content://sms");
}
