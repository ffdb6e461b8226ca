/*
 * Parcelable pair of a file name and its path, so it can be carried in an Intent or Bundle.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file found on the SD card: its name and full path.
 */
public class SDCardChildBean implements Parcelable {

	private String name;
	private String realPath;

	public SDCardChildBean(String name, String realPath) {
		this.name = name;
		this.realPath = realPath;
	}

	public String getName() {
		return name;
	}

	public String getRealPath() {
		return realPath;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel: name first, then
		// realPath.
		dest.writeString(name);
		dest.writeString(realPath);
	}

	public static final Creator<SDCardChildBean> CREATOR = new Creator<SDCardChildBean>() {
		@Override
		public SDCardChildBean createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the first readString fills name and the
			// second fills realPath.
			return new SDCardChildBean(source.readString(), source.readString());
		}

		@Override
		public SDCardChildBean[] newArray(int size) {
			return new SDCardChildBean[size];
		}
	};
}
