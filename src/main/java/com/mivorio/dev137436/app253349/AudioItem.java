package com.mivorio.dev137436.app253349;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {

    public String uri = "";

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
