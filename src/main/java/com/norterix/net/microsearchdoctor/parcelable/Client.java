/*
 * Parcelable holder for nine string fields of a client appointment, so that a Client can travel in
 * an Intent or Bundle. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.norterix.net.microsearchdoctor.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class Client implements Parcelable {

	public String appointment_id;
	public String member_id;
	public String member_head_thumbnail;
	public String appointment_sex;
	public String appointment_item;
	public String appointment_number;
	public String budget;
	public String project_name;
	public String number;
	
	public Client() {
	}

	/**
	 * Reads must follow writeToParcel's order exactly; reordering or adding a field on one side
	 * only shifts every later value into the wrong field.
	 */
	public Client(Parcel in) {
		appointment_id = in.readString();
		member_id = in.readString();
		member_head_thumbnail = in.readString();
		appointment_sex = in.readString();
		appointment_item = in.readString();
		appointment_number = in.readString();
		budget = in.readString();
		project_name = in.readString();
		number = in.readString();
	}

	public static final Creator<Client> CREATOR = new Creator<Client>() {
		public Client createFromParcel(Parcel source) {
			return new Client(source);
		}

		@Override
		public Client[] newArray(int size) {
			return new Client[size];  
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because only strings are written, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appointment_id);
		dest.writeString(member_id);
		dest.writeString(member_head_thumbnail);
		dest.writeString(appointment_sex);
		dest.writeString(appointment_item);
		dest.writeString(appointment_number);
		dest.writeString(budget);
		dest.writeString(project_name);
		dest.writeString(number);
	}
}
