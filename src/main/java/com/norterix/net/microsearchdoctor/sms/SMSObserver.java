package com.norterix.net.microsearchdoctor.sms;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Watches the SMS store. The first new inbox or sent SMS whose body contains the app name is
 * posted to the handler as a MessageItem.
 */
public class SMSObserver extends ContentObserver {
	public static final String TAG = "SMSObserver";

	private static final String[] PROJECTION = { "_id", "type", "address",
			"body", "date", "thread_id", "read", "protocol" };

	/**
	 * The %s is filled with MAX_ID, so each change scans only rows with a higher id.
	 */
	private static final String SELECTION = "_id > %s and (type = 1 or type = 2)";

	private static final int COLUMN_INDEX_ID = 0;

	private static final int COLUMN_INDEX_TYPE = 1;

	private static final int COLUMN_INDEX_PHONE = 2;

	private static final int COLUMN_INDEX_BODY = 3;

	private static final int COLUMN_INDEX_PROTOCOL = 7;

	private static final int MAX_NUMS = 10;

	/**
	 * Static, so every observer shares this high-water id. It starts at 0, so the first change
	 * scans the whole SMS store.
	 */
	private static int MAX_ID = 0;

	private ContentResolver mResolver;

	private Handler mHandler;

	public SMSObserver(ContentResolver contentResolver, Handler handler) {
		super(handler);
		mResolver = contentResolver;
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Log.i(TAG, "onChange : " + selfChange + "; " + MAX_ID + "; "
				+ SELECTION);

		// Query the SMS database for messages newer than MAX_ID
		Cursor cursor = mResolver.query(SMS.CONTENT_URI, PROJECTION,
				String.format(SELECTION, MAX_ID), null, null);

		// Int to iterate over the SMS found
		int iter = 0;
		// Boolean to know if the message has been posted
		boolean hasDone = false;

		// Iterate through all the SMS received
		while ((cursor.moveToNext())) {
			// Get the values from the Database
			int id = cursor.getInt(COLUMN_INDEX_ID);
			int type = cursor.getInt(COLUMN_INDEX_TYPE);
			String phone = cursor.getString(COLUMN_INDEX_PHONE);
			String body = cursor.getString(COLUMN_INDEX_BODY);
			int protocol = cursor.getInt(COLUMN_INDEX_PROTOCOL);

			// If any message has been posted, we should stop and only get the
			// latest one
			if (hasDone) {
				MAX_ID = id;
				break;
			}

			// If the message is an SMS and contains the app name, post it
			if (protocol == 0 && body != null && body.contains("微寻医生")) {
				hasDone = true;
				if (id > MAX_ID) {
					MAX_ID = id;
				}
				MessageItem item = new MessageItem();
				item.setId(id);
				item.setType(type);
				item.setPhone(phone);
				item.setBody(body);
				item.setProtocol(protocol);

				Message message = new Message();
				message.obj = item;
				mHandler.sendMessage(message);
			} else if (id > MAX_ID) {
				// If not, we store the MAX_ID if lesser than the current one
				MAX_ID = id;
			}


			// Stop after a limited number of messages
			if (iter > MAX_NUMS) {
				break;
			}

			iter++;
		}
		cursor.close();
	}

}
