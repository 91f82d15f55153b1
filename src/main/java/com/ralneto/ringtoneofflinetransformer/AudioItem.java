package com.ralneto.ringtoneofflinetransformer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is the file name under the playlist's audioFolder for a bundled
 * asset, or the address of a remote file or live stream. It is also the track's cache key.
 * artist, album and year come from the file's own tags when the playlist was expanded.
 */
public class AudioItem implements Parcelable {

	/**
	 * How the track is reached. A track type string of the resource arrays names one of these in
	 * lower case: "asset", "file" (a remote file) or "live" (a live stream).
	 */
	public enum StreamType {
		ASSET, FILE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	public String title;

	public String description;

	public String url;

	public String album;

	public String artist;

	public String year;

	public StreamType streamType;

	public AudioItem() {
	}

	/**
	 * The sentinel that no real track matches: it has no url, so isSameTrack is false for it.
	 */
	public static AudioItem empty() {
		return new AudioItem();
	}

	/**
	 * False when either item is null.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	/**
	 * Tracks are the same when their urls are; an item without url matches none.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other != null && url != null && url.equals(other.url);
	}

	public boolean isAsset() {
		return streamType == StreamType.ASSET;
	}

	/**
	 * A remote file, which the cache may download. Assets and live streams are never downloaded.
	 */
	public boolean isDownloadable() {
		return streamType == StreamType.FILE;
	}

	/**
	 * Remote files and live streams have an address worth sharing; a bundled asset has none.
	 */
	public boolean hasShareableUrl() {
		return streamType == StreamType.FILE || streamType == StreamType.LIVE;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		url = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		final String type = in.readString();
		streamType = type != null ? StreamType.valueOf(type) : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(streamType != null ? streamType.name() : null);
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
