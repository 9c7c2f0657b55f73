/*
 * Holds one list row in public fields and can be written to and read from a Parcel, so rows can be
 * passed between screens.
 */
package com.MeltaRa.lists;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of a list table (_id, line1_text, scan_time, img_url), also used for product search
 * results passed between screens.
 */
public class ListDBRecordItem implements Parcelable {
	public long id;
	public long scan_time;
	public String title;
	public String img_url;
	public String productKey;
	public String barcode;
	public String linear_url;

	public ListDBRecordItem() {
	}

	/**
	 * Must read the fields in exactly the order writeToParcel writes them; adding a field to one
	 * side only would shift every later value.
	 */
	protected ListDBRecordItem(Parcel in) {
		id = in.readLong();
		scan_time = in.readLong();
		title = in.readString();
		img_url = in.readString();
		productKey = in.readString();
		barcode = in.readString();
		linear_url = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(scan_time);
		dest.writeString(title);
		dest.writeString(img_url);
		dest.writeString(productKey);
		dest.writeString(barcode);
		dest.writeString(linear_url);
	}

	/**
	 * Always rebuilds a plain ListDBRecordItem from the seven base fields.
	 */
	public static final Parcelable.Creator<ListDBRecordItem> CREATOR = new Parcelable.Creator<ListDBRecordItem>() {
		@Override
		public ListDBRecordItem createFromParcel(Parcel in) {
			return new ListDBRecordItem(in);
		}

		@Override
		public ListDBRecordItem[] newArray(int size) {
			return new ListDBRecordItem[size];
		}
	};
}
