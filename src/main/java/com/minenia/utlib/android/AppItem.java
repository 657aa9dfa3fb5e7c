/*
 * Holds one entry of the drawer's app list and carries it through a Parcel, so a whole list can be
 * kept in saved instance state. Fields are written and read back in one fixed order, with each
 * boolean stored as an int of 1 or 0.
 */
package com.minenia.utlib.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * App List Item Parcelable.
 */
public class AppItem implements Parcelable {
	/**
	 * Fields are package-private so the fragment's list parser and the adapter read and update
	 * them directly; appId is the only field equals looks at.
	 */
	int     appId;
	String  title;
	String  description;
	String  iconName;
	String  packageName;
	int     versionCode;
	long    updateTime;
	boolean installed;
	boolean isNew;
	boolean hasUpdate;
	int     order;

	public AppItem(final int appId, final String title, final String description,
	               final String iconName, final String packageName,
	               final int versionCode, final long updateTime,
	               final boolean installed, final boolean isNew, final boolean hasUpdate, final int order) {
		this.appId = appId;
		this.title = title;
		this.description = description;
		this.iconName = iconName;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.updateTime = updateTime;
		this.installed = installed;
		this.isNew = isNew;
		this.hasUpdate = hasUpdate;
		this.order = order;
	}

	/**
	 * Two items are equal when their appId values match, whatever their other fields hold; indexOf
	 * in the list parser relies on this to find a stored entry by id.
	 */
	@Override
	public boolean equals(Object other) {
		return appId == ((AppItem) other).appId;
	}

	public static final Creator<AppItem> CREATOR = new AppItem.Creator() {
		@Override
		public AppItem[] newArray(int size) {
			return newItemArray(size);
		}

		@Override
		public AppItem createFromParcel(Parcel source) {
			return readItem(source);
		}

		public AppItem readItem(Parcel source) {
			return new AppItem(source);
		}

		public AppItem[] newItemArray(int size) {
			return new AppItem[size];
		}

	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing the order on one
	 * side shifts every later value, so a title would be read back as the description.
	 */
	public AppItem(Parcel source) {
		appId = source.readInt();
		title = source.readString();
		description = source.readString();
		iconName = source.readString();
		packageName = source.readString();
		versionCode = source.readInt();
		updateTime = source.readLong();
		// Any stored int other than 1 reads back as false.
		installed = source.readInt() == 1;
		isNew = source.readInt() == 1;
		hasUpdate = source.readInt() == 1;
		order = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(appId);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(iconName);
		dest.writeString(packageName);
		dest.writeInt(versionCode);
		dest.writeLong(updateTime);
		dest.writeInt(installed ? 1 : 0);
		dest.writeInt(isNew ? 1 : 0);
		dest.writeInt(hasUpdate ? 1 : 0);
		dest.writeInt(order);
	}
}
