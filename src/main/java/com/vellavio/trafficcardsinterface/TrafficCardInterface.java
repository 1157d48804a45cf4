/*
 * Parcelable record of a city name, an AID string and an integer card status, for passing across
 * process boundaries. writeToParcel writes two strings and then an int, and the private Parcel
 * constructor reads them back in that same order. CREATOR is how the framework rebuilds instances
 * on the receiving side.
 */
package com.vellavio.trafficcardsinterface;

import android.os.Parcel;
import android.os.Parcelable;

public class TrafficCardInterface implements Parcelable {
	private String cityNameString;
	private String aidString;
	private int cardStatus;
	
	/**
	 * Parcelable requires this static field to be named CREATOR, or unparcelling fails at runtime.
	 */
	public static final Parcelable.Creator<TrafficCardInterface> CREATOR = new Parcelable.Creator<TrafficCardInterface>() { 

		@Override
		public TrafficCardInterface createFromParcel(Parcel in) {
			return new TrafficCardInterface(in);
		}

		@Override
		public TrafficCardInterface[] newArray(int size) {
			return new TrafficCardInterface[size];
		} 
	};

	public TrafficCardInterface() {
	}

	@SuppressWarnings("unused")
	public TrafficCardInterface(String cityname, String aid, int cs) {
		this.cityNameString = cityname;
		this.aidString = aid;
		this.cardStatus = cs;
	}

	public String getCityName() {
		return this.cityNameString;
	}

	public void setCityName(String cityname) {
		this.cityNameString = cityname;
	}

	public String getAid() {
		return this.aidString;
	}

	public void setAid(String aid) {
		this.aidString = aid;
	}
	
	public int getCardStatus() {
		return this.cardStatus;
	}

	public void setCardStatus(int cs) {
		this.cardStatus = cs;
	}
	@Override
	public int describeContents() {
		// 0 declares that no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.cityNameString);
		dest.writeString(this.aidString);
		dest.writeInt(this.cardStatus);
	}

	/**
	 * Fields must be read in writeToParcel's order, or the values land in the wrong fields.
	 */
	private TrafficCardInterface(Parcel in){
		this.cityNameString = in.readString();
		this.aidString = in.readString();
		this.cardStatus = in.readInt();
	}

}
