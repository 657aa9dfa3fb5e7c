/*
 * Holds the drawer message as four fields and carries it across a Parcel. writeToParcel and the
 * Parcel constructor must keep the same order: long, int, string, string.
 */
package com.minenia.utlib.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The drawer's message: when it was updated, its alert level, its text and its link.
 */
public class MessageData implements Parcelable {
	long   updateTime;
	int    alert;
	String text;
	String link;

	public MessageData() {
	}

	public MessageData(Parcel source) {
		updateTime = source.readLong();
		alert = source.readInt();
		text = source.readString();
		link = source.readString();
	}

	/**
	 * Returns every field to the state a new MessageData() has.
	 */
	public void reset() {
		updateTime = 0L;
		alert = 0;
		text = null;
		link = null;
	}

	public static final Creator<MessageData> CREATOR = new Creator<MessageData>() {
		@Override
		public MessageData createFromParcel(Parcel source) {
			return new MessageData(source);
		}

		@Override
		public MessageData[] newArray(int size) {
			return new MessageData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(updateTime);
		dest.writeInt(alert);
		dest.writeString(text);
		dest.writeString(link);
	}
}
