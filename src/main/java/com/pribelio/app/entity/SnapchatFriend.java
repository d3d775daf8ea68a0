/*
 * Holds one friend's name, read from a JSON object's "name" key or passed between Android
 * components as a Parcel holding just that string.
 */
package com.pribelio.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapchatFriend implements Parcelable {

	public static final Parcelable.Creator<SnapchatFriend> CREATOR = new Parcelable.Creator<SnapchatFriend>() {
		@Override
		public SnapchatFriend createFromParcel(Parcel parcel) {
			return new SnapchatFriend(parcel);
		}

		@Override
		public SnapchatFriend[] newArray(int size) {
			return new SnapchatFriend[size];
		}
	};

	private static final String NAME = "name";
	
	private String mName;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writes only the name; the Parcel constructor must read fields in this same order, so any
		// new field goes in both places.
		parcel.writeString(mName);
	}

	public SnapchatFriend(Parcel parcel) {
		mName = parcel.readString();
	}

	/**
	 * Throws JSONException when the object has no "name" key, so no friend is built without one.
	 */
	public SnapchatFriend(JSONObject json) throws JSONException {
		mName = json.getString(NAME);
	}

}
