package com.ralneto.ringtoneofflinetransformer;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with a cursor (the current index), the shuffle and repeat modes and
 * the player's state. The screen, its playlist manager and AudioService share one instance, so it
 * is a plain mutable object. Its id is "AudioNNN/playlist_...", and the folder part of the id is
 * the audioFolder under which the bundled assets live.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum UpdatePolicy {
		AUTOMATIC
	}

	/**
	 * MANUAL is the user's next; COMPLETED is the end of a track, which follows the repeat mode.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public String id;

	public String title;

	public String description;

	public String annotation;

	public String creator;

	public String image;

	public String audioFolder;

	public String baseFileType;

	public int sequenceLength;

	public int trackCount;

	public String playbackMode;

	public long createdAt;

	public String version;

	public UpdatePolicy updatePolicy = UpdatePolicy.AUTOMATIC;

	public String ownerClassName;

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	public RepeatMode repeatMode = RepeatMode.OFF;

	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();

	private int currentIndex = -1;

	/**
	 * True when a track can be read for its tags, that is a bundled asset or a remote file (not a
	 * live stream). Such a list is built by the playlist manager's EXPAND and kept in a file.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(trackTypesResId);
		final String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (!toStreamType(types[i]).isLive() && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The screens call this before comparing their list with the service's. A Playlist keeps no
	 * state shared between instances, so there is nothing to bring in line.
	 */
	public static void sync() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The url (cache key) of the track at index, or null outside the list.
	 */
	public String getTrackUrl(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * -1 clears the cursor; any other index outside the list is ignored.
	 */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The position of this very item, or -1.
	 */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUrl(String url) {
		if (url != null) {
			for (int i = 0; i < items.size(); i++) {
				if (url.equals(items.get(i).url)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Same playlist: the same id. False for null.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks in the same order.
	 */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		final Playlist playlist = (Playlist) other;
		return isSamePlaylist(playlist) && hasSameOrderAs(playlist);
	}

	/**
	 * The same tracks, position by position.
	 */
	public boolean hasSameOrderAs(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reorders the tracks at random. The current track stays current at its new position.
	 */
	public void shuffle() {
		final AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves the cursor to the previous track, from the first (or from none) to the last.
	 */
	public void moveToPrevious() {
		if (items.isEmpty()) {
			return;
		}
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
	}

	/**
	 * Moves the cursor on. MANUAL always goes to the next track, from the last to the first. At the
	 * end of a track (COMPLETED) ONE_TRACK keeps the cursor, and past the last track ALL_TRACKS
	 * starts over while OFF leaves no current track (-1), which ends playback.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& currentIndex != -1) {
			return;
		}
		final int next = currentIndex + 1;
		if (next < items.size()) {
			currentIndex = next;
		} else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			currentIndex = -1;
		}
	}

	private static AudioItem.StreamType toStreamType(String trackType) {
		return AudioItem.StreamType.valueOf(trackType.trim().toUpperCase(Locale.US));
	}

	/**
	 * Builds a Playlist. A screen sets the id and modes on one made with its Context; the playlist
	 * manager makes one from the cached playlist's id and title and expands the resource arrays
	 * into tracks, reading each readable file's tags.
	 */
	public static class PlaylistExpander {

		/**
		 * The application context of the last screen that made an expander. The manager's
		 * expander has none of its own and opens the bundled assets through it; the screen makes
		 * its seed expander before it starts EXPAND.
		 */
		private static Context appContext;

		public String id;

		public String title;

		public String description;

		public String annotation;

		public String creator;

		public String image;

		public String baseFileType;

		public int sequenceLength;

		public int trackCount;

		public String playbackMode;

		public long createdAt;

		public String version;

		public UpdatePolicy updatePolicy = UpdatePolicy.AUTOMATIC;

		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		public RepeatMode repeatMode = RepeatMode.OFF;

		public String ownerClassName;

		private final List<AudioItem> items = new ArrayList<AudioItem>();

		private volatile boolean started;

		private volatile boolean running;

		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four parallel arrays at once, without reading tags.
		 */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			final Resources resources = context.getResources();
			addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId),
					resources.getStringArray(trackTypesResId), false);
			return this;
		}

		/**
		 * Adds the tracks of the four parallel arrays and fills artist, album and year from the
		 * tags of each asset or remote file. Stops early when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = true;
			running = true;
			addTracks(files, titles, descriptions, trackTypes, true);
			running = false;
			return this;
		}

		private void addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes, boolean readTags) {
			for (int i = 0; i < files.length && !cancelled; i++) {
				final AudioItem item = new AudioItem();
				item.url = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.streamType = toStreamType(trackTypes[i]);
				if (readTags && !item.streamType.isLive()) {
					readTags(item);
				}
				items.add(item);
			}
		}

		/**
		 * A file whose tags can't be read keeps the item without them.
		 */
		private void readTags(AudioItem item) {
			final TrackDetails details;
			if (!item.isAsset()) {
				details = TrackDetails.read(item.url);
			} else if (appContext == null) {
				return;
			} else {
				try {
					details = TrackDetails.read(appContext.getAssets().openFd(folderOf(id) + "/" + item.url));
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			if (details != null) {
				item.artist = details.artist;
				item.album = details.album;
				item.year = details.year;
			}
		}

		public Playlist build() {
			final Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.annotation = annotation;
			playlist.creator = creator;
			playlist.image = image;
			playlist.audioFolder = folderOf(id);
			playlist.baseFileType = baseFileType;
			playlist.sequenceLength = sequenceLength;
			playlist.trackCount = trackCount;
			playlist.playbackMode = playbackMode;
			playlist.createdAt = createdAt;
			playlist.version = version;
			playlist.updatePolicy = updatePolicy;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Made but not yet expanding.
		 */
		public boolean isPending() {
			return !started && !cancelled;
		}
	}

	/**
	 * The folder part of an id "AudioNNN/playlist_...".
	 */
	private static String folderOf(String id) {
		if (id == null) {
			return null;
		}
		final int slash = id.indexOf('/');
		return slash >= 0 ? id.substring(0, slash) : id;
	}

	/**
	 * Keeps a playlist in a JSON file of the app's private files, with the time it was saved.
	 * open reads the file and savedAtMillis, so the caller can check the age before load builds
	 * the playlist. A missing file throws FileNotFoundException; an unreadable one IOException.
	 * The manager may set state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;

		public long savedAtMillis;

		private Playlist playlist;

		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void open(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				final FileInputStream in = context.openFileInput(filename);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				savedAtMillis = json.getLong("savedAtMillis");
			} catch (JSONException e) {
				fail();
				throw new IOException(filename + ": " + e.getMessage(), e);
			} catch (IOException e) {
				fail();
				throw e;
			}
		}

		public Playlist load(Context context) throws IOException {
			if (isCancelled() || json == null) {
				return null;
			}
			try {
				final Playlist loaded = new Playlist();
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.annotation = json.optString("annotation", null);
				loaded.creator = json.optString("creator", null);
				loaded.image = json.optString("image", null);
				loaded.audioFolder = json.optString("audioFolder", null);
				loaded.baseFileType = json.optString("baseFileType", null);
				loaded.sequenceLength = json.optInt("sequenceLength");
				loaded.trackCount = json.optInt("trackCount");
				loaded.playbackMode = json.optString("playbackMode", null);
				loaded.createdAt = json.optLong("createdAt");
				loaded.version = json.optString("version", null);
				loaded.updatePolicy = UpdatePolicy.valueOf(json.getString("updatePolicy"));
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				final JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					final JSONObject o = array.getJSONObject(i);
					final AudioItem item = new AudioItem();
					item.title = o.optString("title", null);
					item.description = o.optString("description", null);
					item.url = o.optString("url", null);
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					item.streamType = AudioItem.StreamType.valueOf(o.getString("streamType"));
					loaded.items.add(item);
				}
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				if (!isCancelled()) {
					state = LoaderState.DONE;
				}
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				fail();
				throw new IOException(e.getMessage(), e);
			}
		}

		/**
		 * Writes the playlist with savedAtMillis set to now.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				savedAtMillis = System.currentTimeMillis();
				final JSONObject o = new JSONObject();
				o.put("savedAtMillis", savedAtMillis);
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("description", playlist.description);
				o.put("annotation", playlist.annotation);
				o.put("creator", playlist.creator);
				o.put("image", playlist.image);
				o.put("audioFolder", playlist.audioFolder);
				o.put("baseFileType", playlist.baseFileType);
				o.put("sequenceLength", playlist.sequenceLength);
				o.put("trackCount", playlist.trackCount);
				o.put("playbackMode", playlist.playbackMode);
				o.put("createdAt", playlist.createdAt);
				o.put("version", playlist.version);
				o.put("updatePolicy", playlist.updatePolicy.name());
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.currentIndex);
				final JSONArray array = new JSONArray();
				for (final AudioItem item : playlist.items) {
					final JSONObject t = new JSONObject();
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("url", item.url);
					t.put("album", item.album);
					t.put("artist", item.artist);
					t.put("year", item.year);
					t.put("streamType", item.streamType.name());
					array.put(t);
				}
				o.put("items", array);
				final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				fail();
				throw new IOException(e.getMessage(), e);
			} catch (IOException e) {
				fail();
				throw e;
			}
		}

		private void fail() {
			if (!isCancelled()) {
				state = LoaderState.FAILED;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
	}
}
