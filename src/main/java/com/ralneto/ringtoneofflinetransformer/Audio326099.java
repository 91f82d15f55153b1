/*
 * Plays a fixed list of audio tracks through a bound audio service and lets the user set any track
 * as ringtone, notification sound or alarm sound, or share it. The playlist is either built
 * straight from resource arrays or delivered by broadcasts from a playlist manager service that
 * loads, expands and saves it as a JSON file. Each delivery is matched against whatever playlist
 * the audio service already holds before the list view is refreshed. Broadcasts from the audio
 * service drive the play and pause buttons, seek bar, time labels and title line, and a background
 * task brings per-track cache states in line with the cache service once it binds. Shuffle and
 * repeat modes persist in a shared preferences file that is read before the playlist or service,
 * while service bindings and broadcast receivers are set up in onStart and undone in onStop.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralneto.ringtoneofflinetransformer.AudioService.PlaybackState;
import com.ralneto.ringtoneofflinetransformer.Playlist.AdvanceReason;
import com.ralneto.ringtoneofflinetransformer.Playlist.PlaylistExpander;
import com.ralneto.ringtoneofflinetransformer.Playlist.RepeatMode;
import com.ralneto.ringtoneofflinetransformer.Playlist.ShuffleMode;
import com.ralneto.ringtoneofflinetransformer.Playlist.UpdatePolicy;

import java.io.File;
import java.io.IOException;

public class Audio326099 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	private static boolean initialized = true;
	
	/**
	 * Static, so one helper serves every instance of this screen; here it is consulted only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	// Service variables
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected. CacheUpdateTask reads it on a worker thread, and
	 * the context-menu download and delete actions fall back to sending intents to the cache
	 * service while it is still null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * These four flags decide which entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting; all four start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	// True if activity is just recreating due to configuration change
	private boolean retainingInstance;
	
	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field doubles as a registration flag: onStart registers only when the field is
	 * null and onStop unregisters and nulls it, so a receiver is never registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	// Start the refresh progress once the menu item exists
	private boolean progressWhenReady;
	
	// Show the refresh action
	private boolean needRefreshAction;

	// Background task to update cache states of the playlist items
	private CacheUpdateTask cacheTask;
	
	private CacheRepository cacheLoader;
	
	// Used for the application name when sharing
	int titleId = -1;
	
	// Get and show track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is captured from the live view in
     * onSaveInstanceState, read back in onCreate and applied after layout by onPrepareDialog;
     * showTrackInfo and prepareTrackInfo reset it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what dialog 2 displays. They are written by showTrackInfo,
     * saved in onSaveInstanceState and read back in onCreate so the dialog can be rebuilt after
     * recreation; a null or empty value hides that field's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched behind the progress dialog; onSaveInstanceState stores
     * it only while non-null, and onCreate treats its presence as a load to resume.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata load; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and nulled once showTrackInfo or finishTrackInfoDownload runs.
     */
    AudioLoadTask trackInfoTask;
    /**
     * True while dialog 2 should be on screen; both dismiss paths of that dialog clear it, and
     * onPrepareDialog fills the fields only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Location compared by isNewBadHtml, kept across recreation under the bundle key
     * "LastBad7Html". Being volatile, a read sees the latest write made from any thread.
     */
    volatile String lastBadHtml;

	// Can playlist be expanded?
	private boolean playlistExpandable;
	
	// The menu item
	private MenuItem refreshMenuItem;

	// Start playing the first track once the playlist is ready
	private boolean refreshPending;
	
	// Track list
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// The playlist
	private Playlist playlist;
	/**
	 * Ringtone request parked while a permission prompt or the system write-settings screen is
	 * open; -1 in either field means nothing is pending. The type holds 1, 2 or 3 as used by
	 * requestStorageThenSet, not a RingtoneManager constant.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
    // Is service bound yet?
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart and playTrackAt do
     * not issue a second bind while the first connection is still on its way; serviceBound only
     * turns true once onServiceConnected runs.
     */
    private boolean bindRequested = false;
    
	/**
	 * Reloaded from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * A single Toast reused by showToast, so a quick second message replaces the first instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	// Color of buttons, etc.
	private int toolbarColor;
	/**
	 * Both tints start at the same fixed value and are replaced by applyThemeColors; activeTint
	 * marks enabled controls and modes that are on, inactiveTint marks shuffle and repeat while
	 * off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	
    // Blink while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
	
		// Runs on each blinker tick: shows the current-time label when blinkVisible is true, hides
		// it otherwise, then flips the flag, so starting from false the first tick hides the label
		// and the next shows it again.
		public void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	
	// Used to post messages from worker thread to UI thread
	private final Handler handler = new Handler();
	
	// Playing text
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent, so
	 * onSaveInstanceState can store it and the Stopped handling can tell whether the "no track"
	 * message is showing.
	 */
	private String statusText;
	
	// Progress bar
	private SeekBar seekBar;
	
	// Current time
	private TextView currentTimeView;
	
	// Total time
	private TextView totalTimeView;

	// Current display rotation
	private int displayRotation = -1;	
	
	// Controller buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Configurable options
	private boolean shareMenuEnabled = true;
    
	/**
	 * The parent screens' class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {		
		setContentView(R.layout.audio_main);	
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * A vibrantColor of -1 means no swatch colour was found, so the control bar keeps its layout
	 * background; the text colour is passed on in every case, and applyThemeColors treats its own
	 * -1 the same way.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantColorText) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(vibrantColorText);		
	}
	
	// Apply the text color to the controls and derive the inactive tint from the toolbar theme
	private void applyThemeColors(int textColor) {
		// With -1 the text colour of the toolbar theme becomes the active tint; if no toolbar
		// theme attribute resolves, activeTint keeps its previous value. The inactive tint is then
		// derived from activeTint under that theme, and without a theme it simply equals
		// activeTint.
		if (textColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeTint = textColor;
			}
		} else {
			activeTint = textColor;
		}
		
		inactiveTint = activeTint;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeTint);
		}
		
		// Playback controls and time labels take the active tint while shuffle and repeat start
		// inactive; updateShuffleIcon and updateRepeatIcon later switch those two to activeTint
		// when their mode is on. Each view is null-checked because the controls come from a
		// ViewStub that may not have been inflated.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeTint);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeTint);
		}
	}
	
	/**
	 * Show an error with the playing text
	 * 
	 * @param error
	 */
	private void setTrackTitle(String error) {
		
		// Stored before the view lookup so the text survives even when the controls are not
		// inflated.
		statusText = error;

		// onStop and playTrackAt null trackTitleView, so the next call looks the view up again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(error);
		}
	}
	
	/**
	 * Records the first fully visible list row together with the playlist's playback state and
	 * current index in this activity's own preferences file, which is separate from the shared
	 * file used by getPrefs; refreshPlaylistView later scrolls back to "listIndex". commit writes
	 * synchronously, so the values are stored before this method returns.
	 */
	private void savePlaybackState() {
		
		// Save position in list and playlist state
		if (layoutManager != null) {
			
			// Get position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is completely visible, for instance with an empty
			// list, and is saved as row 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}   	
			
			// Get preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				
				// Get editor
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					
					// Save list position and playlist state
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Stored as the enum constant's name, for example "Paused".
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}   		
    	}
	}

	/**
	 * All view work is posted to handler, which was created with the activity on the UI thread, so
	 * loaders may call this from a worker thread. The task and item are cleared before posting, so
	 * a recreation after this point does not restart the load. The posted code removes progress
	 * dialog 3, fills the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		
		// Clear member variables
		trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                	
                	// Hide progress indicator
                	removeDialog(3);
                	
                	// Compared by reference against the shared empty metadata instance; in that
                	// case, or for null, only the item's title is used and the stream section
                	// stays empty, which hides it in the dialog.
                	if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                		
                		// Use only the title
                		trackInfoTitle = item.title;
                		
                		// No Shoutcast metadata
                		trackInfoShoutcast = "";
                		
                	} else {
	                	// With a song title the dialog title becomes the item title, a blank line
	                	// and the song, e.g. "Morning Radio", an empty line and "Track 7" on three
	                	// lines.
	                	String newline = System.getProperty("line.separator");
	                	if (metadata.getSongTitle().length() > 0) {
	                		trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
	                	} else {
	                		trackInfoTitle = item.title;
	                	}
	                	
	                	StringBuilder sb = new StringBuilder();
	                	// A non-zero streamStatus selects the online text; the listener, peak,
	                	// maximum and bitrate lines follow one per line, each formatted through a
	                	// string resource.
	                	sb.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
	                	sb.append(newline);
	                	sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
	                	sb.append(newline);
	                	sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
	                	sb.append(newline);
	                	sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
	                	sb.append(newline);
	                	sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
	                	trackInfoShoutcast = sb.toString();
                	}
                    
                    // These three are blanked on every call, so onPrepareDialog hides the artist,
                    // album and year rows for any track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    // Use the item's description
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    // Now we can show the Track Info dialog
                    showingTrackInfo = true;
                    showDialog(2);
                    
                    isNewBadHtml(item.url);
                }
            });
        }
	}
	
	// The track-info helpers call these once a load has finished
	void finishTrackInfoDownload() {
		trackInfoTask = null;
		trackInfoItem = null;
	}
	
	/**
	 * Resets the saved scroll so the next dialog opens at the top of the description.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Redraws every row; used after shuffling, which reorders items without per-row change events.
	 */
	void refreshViews() {
		RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
    /**
     * Worker task that aligns each playlist item's cache record with the network state and the
     * audio service. It is started from cacheConnection after the cache service binds, with
     * activity assigned before execute because doInBackground reads the activity's fields
     * directly; it returns whether any record changed, and onPostExecute then redraws the list on
     * the UI thread.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
    	
    	Audio326099 activity;

        @Override
        protected final Boolean doInBackground(Void... inputObj) {
        	
        	// Any change to a cache record sets this, so the list is redrawn once at the end
        	// rather than per item.
        	boolean needRefresh = false;
        	
        	// Without a bound cache service or a playlist nothing is checked and the result is
        	// false.
        	if (activity.playlist != null && activity.cacheService != null) {
                
        		// Get connection information
        		boolean onWifi = ConnectionUtils.isOnWifi();
        		// Connectivity is read once per run, so a network change during the loop is only
        		// seen by the next run.
        		boolean onNetwork = ConnectionUtils.isOnline();
        		
        		// With the audio service bound, play states are reconciled as well; otherwise only
        		// download completeness is checked.
        		if (activity.audioService != null) {	
        			
					// Is service playing current playlist?
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					// Check to see if there is a current track
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Get item count
					int itemCount = activity.playlist.size();
	                
	                // Check every item
	                for (int i=0; i<itemCount; i++) {
	                	
	                	// Cancelled?
	                	if (isCancelled()) {
                			// onStop cancels the task, and this check lets the loop stop between
                			// items instead of finishing the whole list.
                			break;
                		}
	                	
	                	// Get item
	                	AudioItem item = activity.playlist.getItem(i);
		        		if (item == null) {
		        			continue;
		        		}
		        		
		        		// Check cached state
		        		String location = item.url;
		        		// When the service plays another playlist, currentItem is the empty item,
		        		// so no row counts as current.
		        		boolean isCurrentItem = item.isSameTrack(currentItem);
		        		// hasItem reports any cache record for the URL, whether or not the
		        		// download finished.
		        		boolean partiallyCached = activity.cacheService.hasItem(location);
		        		if (partiallyCached) {
		        			
		        			// If we aren't on Wi-Fi, verify item is completely cached and change status 
		        			CacheItem cacheItem = activity.cacheService.getItem(location);
	        				// A completed flag is kept only on Wi-Fi and only while the cache file
	        				// exists at getItemPath. Either condition failing resets it to
	        				// incomplete.
	        				if (cacheItem.downloaded && (!onWifi || !activity.isCacheComplete(location))) {
	        					activity.cacheService.setItemDownloaded(location, false);
	        					needRefresh = true;
	        				}
	                		
        					// A QUEUED item is requested for download only while a network is up,
        					// and only if it is downloadable and not a live stream; the arguments
        					// match those of the download-only menu action.
        					CacheItem.CacheState cacheState = cacheItem.state;
            				if (onNetwork && cacheState == CacheItem.CacheState.QUEUED) {
            					
                				if (item.isDownloadable() && !item.streamType.isLive()) {
            						activity.cacheService.requestDownload(item.url, false, false);
            					}
    							
            				} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && 
            						(!samePlaylist || !isCurrentItem)) {
            					// A record still marked PLAYING or STREAMING for a track the
            					// service is not on is reset to STOPPED.
            					activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
            					needRefresh = true;
            				}
	                	}
	                	
	        			// The service's current track takes its state from the player: STREAMING
	        			// or PLAYING while playing, PAUSED while paused; a stopped player leaves
	        			// the record as it is.
	        			if (samePlaylist && isCurrentItem) {
	        				
	        				if (activity.audioService.isPlaying()) {
	        					activity.cacheService.setItemStatus(location, 
	        							activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
	        					needRefresh = true;
	        				} else if (activity.audioService.isPaused()) {
	        					activity.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
	        					needRefresh = true;
	        				}
	        			}
	                }
				} else {
					
					// Get item count
					int itemCount = activity.playlist.size();
	                
		            // Check every item
		            for (int i=0; i<itemCount; i++) {
		            	
		            	// Cancelled?
	                	if (isCancelled()) {
                			break;
                		}
		            	
		            	// Get item
		            	AudioItem item = activity.playlist.getItem(i);
		        		if (item == null) {
		        			continue;
		        		}
		        		
		        		// Check cached state for partial cache files
		        		String location = item.url;
		        		// Without the audio service, records are only checked for a completed flag
		        		// that no longer holds; play states are left untouched.
		        		if (activity.cacheService.hasItem(location)) {
		        			
		        			// Verify item is completely cached and change status, if necessary
	        				CacheItem cacheItem = activity.cacheService.getItem(location);
	        				if (cacheItem.downloaded && (!onWifi || !activity.isCacheComplete(location))) {
	        					activity.cacheService.setItemDownloaded(location, false);
	        					needRefresh = true;
	        				}
		        		}
		            }
				}
        		
        	} else if (activity.playlist != null) {
        		
            	// Cache not yet created
        	}
        	
        	// Boxed because the task's declared result type is Boolean.
        	return new Boolean(needRefresh);
        }	        

        /**
         * Runs on the UI thread and redraws only when doInBackground changed a record.
         */
        @Override
        protected final void onPostExecute(Boolean needRefresh) { 	

        	// Was task cancelled?
        	if (isCancelled()) {
        		// Nothing is drawn for a cancelled task.
        		return;
        	}

        	if (needRefresh) {
        		
        		// Refresh list items
        		if (activity.recyclerView != null) {
            		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
        		}
        	}
        }
        
        @Override
        protected final void onCancelled() {

        }
	}

    // True if the location differs from the last location that returned bad HTML
    private boolean isNewBadHtml(String location) {
    	// False for a null location; otherwise true unless it equals lastBadHtml. For example
    	// "a.mp3" gives true while lastBadHtml is null, and false once lastBadHtml is "a.mp3".
    	return location != null && !location.equals(lastBadHtml);
    }
    
    /**
     * Registered in onStart and unregistered in onStop, so it updates the controls only while the
     * screen is started; every broadcast is dropped while the service plays a playlist other than
     * this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

            // Ignore broadcasts unless this playlist is the service's playlist
	    	if (!isPlaylistActive()) {
	    		return;
	    	}

	    	// Get the action
	    	String action = intent.getAction();
	        if ("com.ralneto.ringtoneofflinetransformer.broadcast.STATE_CHANGED".equals(action)) {
	        	
	        	// New state
	        	String playbackState = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.STATE");
	        	
	        	// Media player that changed state
	        	int mediaPlayer = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
	        	
	        	// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
	        	switch(PlaybackState.valueOf(playbackState)) {
	        	// Playing refreshes the whole seek bar, which also restarts the one-second
	        	// progress updater, and stops the paused blinking with the time label left
	        	// visible.
	        	case Playing:
	        		refreshSeekBar();
	        		updatePlayButtons(true);
	        		if (blinker != null && currentTimeView != null) {
	        			blinker.stop();
	        			currentTimeView.setVisibility(View.VISIBLE);
	        		}
	        		break;
	        	// Paused keeps the play button visible and starts blinking the current-time label.
	        	case Paused:
	        		updatePlayButtons(false);
	        		if (blinker != null) {
	        			blinker.start();
	        		}
	        		break;
	        	// Stopped resets position and time to zero; the seek bar is looked up again
	        	// because onStop drops the reference.
	        	case Stopped:
	        		if (seekBar == null) {
	        			seekBar = (SeekBar) findViewById(R.id.seekbar); 
	        		}
	        		if (seekBar != null) {
	        			seekBar.setProgress(0);
	        		}
	        		setCurrentTime("0:00");
	        		updatePlayButtons(false);
	        		if (blinker != null && currentTimeView != null) {
	        			blinker.stop();
	        			currentTimeView.setVisibility(View.VISIBLE);
	        		}
	        		// The "no track" message, or no message at all, is kept; any other title, such
	        		// as a track name or an error, is cleared.
	        		if (statusText == null || statusText.equals(getString(R.string.no_track))) {
	        			// Retain message
	        		} else {
	                	setTrackTitle("");
	        		}
	        		break;
	        	// Preparing shows the pause button at once and the service's now-playing text
	        	// before playback has started.
	        	case Preparing:
	        		if (audioService != null) {
	        			setTrackTitle(audioService.getNowPlayingText());
	        		}
	        		updatePlayButtons(true);
	        		if (blinker != null && currentTimeView != null) {
	        			blinker.stop();
	        			currentTimeView.setVisibility(View.VISIBLE);
	        		}
	        		if (seekBar != null) {
	        			seekBar.setProgress(0);
	        		}
	        		setCurrentTime("0:00");
	        		break;
	        	default:
	        		break;
	        	}
	        	// The list is redrawn after every state change so row icons follow the player.
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        	
	        } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Position updates are dropped until refreshSeekBar has found the bar.
	        	if (seekBar != null) {
		        	int position = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(position);
		        	setCurrentTime(TimeFormatter.format(position));
	        	}
	        	
	        } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	
	        	String nowPlaying = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.NOW_PLAYING_TEXT");
	        	// A missing or empty text becomes the "no track" message.
	        	if (nowPlaying == null || nowPlaying.length() == 0) {
	        		nowPlaying = getString(R.string.no_track);
	        	} else {
	        		
	        		// Playback has been stopped, so ignore all updates
	        		if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
	        			// While the player is stopped, an incoming title is blanked if some other
	        			// text is on screen; if nothing or the "no track" message is showing, the
	        			// incoming title is displayed.
	        			if (statusText == null || statusText.equals(getString(R.string.no_track))) {
	        				// Retain message
	        			} else {
	                    	nowPlaying = "";
	        			}
	        		}
	        	}
	        	
	            // Show the now playing text
	        	setTrackTitle(nowPlaying);
	        	
	        } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.ERROR".equals(action)) {
	        	// An ERROR broadcast without a message changes nothing.
	        	String errorMessage = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.ERROR_MESSAGE");
	        	if (errorMessage != null) {
	        		setTrackTitle(errorMessage);
	        	}
	        }
	    }
	}	
    
    /**
     * Looks the bar up afresh on each call. It is enabled only while the bound service plays this
     * screen's playlist: then its maximum, position and labels follow the player, a touch listener
     * seeks the service and the play buttons are refreshed; otherwise the bar is disabled and left
     * as it is. Called from onStart, after each bind, on Playing broadcasts, when a playlist
     * arrives and from playTrackAt.
     */
    private void refreshSeekBar() {
    	
    	// Initialize seek bar
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
        	
	    	// Before the service connects, or while it plays another playlist, the bar is
	    	// disabled.
	    	if (audioService != null && isPlaylistActive()) {
	    		
	    		// Enable the seek bar
            	seekBar.setEnabled(true);
    			
            	// Check media player
            	if (audioService.hasMediaPlayer()) {
            		
        			// Always update maximum size in case it has changed
        			seekBar.setMax(audioService.getDuration());
        			
        			// Show playing text, if not already visible
        			if (trackTitleView == null) {
        				setTrackTitle(audioService.getNowPlayingText());
        			}

        			// Get current position
        			int position = audioService.getCurrentPosition();
    				// -1 from the service means no position yet, shown as 0:00.
    				if (position != -1) {
    					seekBar.setProgress(position);
    					setCurrentTime(TimeFormatter.format(position));
    				} else {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
    				
            		// Show total time
    				int duration = audioService.getDuration();
    				// A duration of -1 shows 0:00 as total time.
    				if (duration != -1) {
    					setTotalTime(TimeFormatter.format(duration));
    				} else {
    					setTotalTime("0:00");
    				}
    				
    				// Update seek bar thread
    				if (audioService.isPlaying()) {
    					
	    				// Start thread to update progress bar while media player is playing
	    				seekBar.postDelayed(progressUpdater, 1000);
    				}    			    			
            	} else {
            		
            		// Unknown media player
            		seekBar.setProgress(0);
            	}
            	
	            // Seek when the user drags the seek bar
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                // Only changes caused by the user's touch matter, so the start and stop
	                // callbacks have nothing to do.
	                public void onStartTrackingTouch(SeekBar seekBar) {
	                }

	                public void onStopTrackingTouch(SeekBar seekBar) {
	                }

	                public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
	                	// The time label follows the drag even when this playlist is not active,
	                	// but the service seeks only for this screen's playlist.
	                	if (fromTouch && audioService != null) {
	                		if (isPlaylistActive()) {
	                			audioService.seekTo(progress);
	                		}
	                		setCurrentTime(TimeFormatter.format(progress));
	                	}
	                }
	            });
	            
	            // Force a refresh of the controls
	            updatePlayButtons(audioService.isPlaying());
	    		
	    	} else {
	    		
	    		// Disable the seek bar
	        	seekBar.setEnabled(false);
	    	}
    	}
    }
    
    /**
     * Moves the bar and time label to the service's position, then reposts itself one second later
     * while the service plays. The chain ends once playback stops or after onStop has nulled
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
    		if (audioService != null && seekBar != null) {
        		int position = audioService.getCurrentPosition();
        		if (position != -1) {
        			seekBar.setProgress(position);
        			setCurrentTime(TimeFormatter.format(position));
        		} else {
        			seekBar.setProgress(position);
        			setCurrentTime("0:00");
        		}
        		if (audioService.isPlaying()) {
        			seekBar.postDelayed(progressUpdater, 1000);
        		}
    		}
    	}
    };
    
    // Show the pause button while playing this playlist, otherwise the play button
    private void updatePlayButtons(boolean playing) {
    	// The pause button shows only while playing this screen's playlist; a playing state for
    	// another playlist still shows play.
    	boolean showPause = playing && isPlaylistActive();
    	
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (showPause) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (showPause) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * SHUFFLE only retints the current drawable, while SEQUENTIAL, and any unlisted mode through
     * default, restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {    	
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}		
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
			// drawable and differ only in tint.
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));	
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
    }
    
	/**
	 * Sets the mode on this screen's playlist and on the service's, updates the icon, stores the
	 * mode name under "PLAYLIST_MODE" in the shared preferences and shows the message if one is
	 * given. The local list is reshuffled and redrawn on every switch to SHUFFLE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		
		// Update playlist object
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
	    	if (shuffleMode == ShuffleMode.SHUFFLE) {
	    		playlist.shuffle();
	    		refreshViews();
	    	}
		}
		
		// Should we update service?
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// The service list is reshuffled only when there is no local list or hasSameOrderAs
		// reports that its order differs from the local one; sequential mode changes the flag on
		// both lists without reordering.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
	    	if (shuffleMode == ShuffleMode.SHUFFLE) {
	    		
	    		// Shuffle data if this is new or data has changed
	    		if (playlist == null || !servicePlaylist.hasSameOrderAs(playlist)) {
					servicePlaylist.shuffle();
	    		}
	    	}
		}

		updateShuffleIcon(shuffleMode);
		
		// Save value to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			// Get editor
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show message to user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, updates the icon and stores it under
	 * "REPEAT_MODE", where getRepeatMode looks first.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		
		// Update service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		// Also update playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// Update icon
		updateRepeatIcon(repeatMode);
		
		// Save value to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			// Get editor
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show message to user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that a ringtone is only set when hasPhoneService
	 * holds; each failure shows a long toast. On success SetRingtoneService receives the item, the
	 * playlist's audio folder and the RingtoneManager type, and its result comes back through
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtoneService(int trackIndex, int type) {
		
		// Check for external storage
		String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {

			// Show message
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), 
					Toast.LENGTH_LONG).show();
		} else {

			// Get playlist
			if (playlist != null) {		
				
				// Get track item
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					
					// Live streaming?
				 	if (item.streamType.isLive()) {

						// Show message
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getTypeName(type)), 
								Toast.LENGTH_LONG).show();
				 		
					} else {

						// Ringtone requires the phone service
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

							// Show message
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
	
							// Create the intent
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_TYPE", type);				
						
							// Start service
							startService(intent);
						}
					}
				} else {
					
					// Show message
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				
				// Show message
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Finds the label lazily, so calls made before the controls exist are ignored.
	 */
	private void setCurrentTime(String time) {
		
		// Show the text view
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		
		// Show the text view
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(id);
	}
	
	// Match the new playlist to the service playlist and hand it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. If the service holds a list that does not match and is
		// not the same playlist, nothing changes; if it is the same playlist, the service's
		// current track is located in the new list and made current, and the service's playback
		// state is copied across. Without a service list the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			
			// Get service list
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// Match new list to service list by the current service track
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// The service index is trusted only while it still points at the service's
					// current item; otherwise the item is searched by identity and then by URL.
					// Example: index 4 no longer holds the playing item after a reorder, the item
					// is found at 2, so 2 becomes current; with no match -1 leaves the current
					// index unchanged.
					if (serviceTrackIndex == -1 || 
							!AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrackIndex = newPlaylist.indexOf(currentItem);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// Replace service list and reset playback
			audioService.setPlaylist(newPlaylist);
			// startIndex is reset to 0 on every handover, as in every other place here that calls
			// setPlaylist.
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the new list the same
	 * way: carry the current modes onto it, sync it with the service, refresh the list and icons,
	 * and hand it to the service if this screen's list was active. NOT_LOADED starts an expansion,
	 * and expansion results stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	
	        	// Check if list is currently playing
	        	boolean isServiceInitialized = audioService != null;
	        	// Computed before the playlist field is replaced, so it compares the service
	        	// against the old list; a service without a playlist also counts as active.
	        	boolean wasListActive = isServiceInitialized && 
	        			(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	        	
	        	// Captured before the swap and written onto the new list, so modes stored in the
	        	// loaded file do not override the user's current choice.
	        	RepeatMode oldRepeatMode = getRepeatMode();
	        	ShuffleMode oldShuffleMode = getShuffleMode();
	        	
	        	// Set up list
	        	Playlist newPlaylist = Audio326099_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {

            		playlist = newPlaylist;
		        	playlist.repeatMode = oldRepeatMode;
		        	playlist.shuffleMode = oldShuffleMode;

            		// Set current track and player state
		        	syncServicePlaylist(playlist);
	        	
		        	// Refresh view with loaded list
		        	refreshPlaylistView();
		        	
    	        	// Update icons in the view
    	        	updateShuffleIcon(getShuffleMode());
    	        	updateRepeatIcon(getRepeatMode());
    	        	
    	        	// Save the list
    				savePlaylist();
					
			    	if (wasListActive) {
			    		
				    	// Replace service list and reset playback
						audioService.setPlaylist(playlist);
				    	audioService.startIndex = 0;
				    }
			    	// Run after the swap because isPlaylistActive, which the seek bar depends on,
			    	// now compares against the new list.
			    	refreshSeekBar();
			    	
			        // A player paused on this list resumes the blinking of the time label.
			        if (isPlaylistActive()) {
			        	if (audioService.getPlaybackState() == PlaybackState.Paused) {
			        		if (blinker != null) {
			        			blinker.start();
			        		}
			        	}
			    	}
            	}
	        	
	        } else if ("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved list could be loaded, so it is rebuilt from the resource arrays.
            	expandPlaylist();
            	
	        } else if ("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	
	        	// Check if list is currently playing
	        	boolean isServiceInitialized = audioService != null;
	        	boolean wasListActive = isServiceInitialized && 
	        			(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));	        	
	        	
	        	RepeatMode oldRepeatMode = getRepeatMode();
	        	ShuffleMode oldShuffleMode = getShuffleMode();
	        	
	        	// Get new playlist
	        	Playlist newPlaylist = Audio326099_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		
            		playlist = newPlaylist;
		        	playlist.repeatMode = oldRepeatMode;
		        	playlist.shuffleMode = oldShuffleMode;
	        		
	        		// Set current track and player state
		        	syncServicePlaylist(playlist);
			    	
			    	// Refresh view with expanded list
	        		refreshPlaylistView();
			    	
    	        	// Update icons in the view
    	        	updateShuffleIcon(getShuffleMode());
    	        	updateRepeatIcon(getRepeatMode());
	        		
			    	if (wasListActive) {
			    		
				    	// Replace service list and reset playback
						audioService.setPlaylist(playlist);
				    	audioService.startIndex = 0;
				    }
            	}
            	// The spinner stops after an expansion result whether or not a playlist came with
            	// it.
            	stopRefreshProgress();
	        } else if ("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	
	        } else if ("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// The status extra uses the shared PlaylistManager prefix rather than the
	        	// screen-specific one of the actions; valueOf throws on an unknown name.
	        	String statusValue = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS");
	        	if (statusValue != null) {
	        		
	        		// Get status value
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
	        		switch (status) {
	        		
	        		// Only an expansion error stops the spinner; load and save errors leave the
	        		// screen as it is.
	        		case ERROR_EXPANDING:
	        			stopRefreshProgress();
	        			break;
	        			
	        		case ERROR_LOADING:
	        		case ERROR_SAVING:
	        		default:
	        			break;
	        		}
	        	}
	        }
	    }
	}

	/**
	 * Stores a skeleton playlist with this screen's id, update policy, current modes and owner
	 * class in the manager's static slot, then asks the manager service to expand it from the four
	 * track resource arrays and save the result to "Audio326099_playlist.json". The refresh
	 * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		
    	// Request new list
		Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
				Audio326099_PlaylistManager.class);

		// Get existing configuration and send to expander
		PlaylistExpander expander = new PlaylistExpander(this);
		// The same id is used when onCreate builds the static list.
		expander.id = "Audio326099/playlist_807317_245788_326099";
		expander.updatePolicy = UpdatePolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio326099_PlaylistManager.setCurrentPlaylist(expander.build());
		
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio326099_track_files);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio326099_track_titles);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio326099_track_descriptions);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio326099_track_types);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio326099_playlist.json");
		intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
    	
		startRefreshProgress();
	}
	
	/**
	 * Installs the playlist into the list view, creating the adapter on first use with this
	 * activity as click and context-menu listener, then scrolls to the row stored by
	 * savePlaybackState. It returns early until onCreate has set recyclerView.
	 */
	private void refreshPlaylistView() {

		// Wait for view creation to be completed
		if (recyclerView == null) {
			return;
		}
		
		// Set adapter
		if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(
    				this, this, this, playlist, R.layout.audio_list_row_audio326099));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}
		
		// Get saved state and set position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);		
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);	
			}
		}
		
		// Resume playing current track, if necessary
		if (refreshPending && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    		// With a pending start request, track 0 plays when the service is stopped or paused on
    		// a different playlist; a player paused on this list is left alone. The request is
    		// cleared either way.
    		if (audioService.isStopped() ||
    				(audioService.isPaused() && !samePlaylist)) {
    			playTrackAt(0);
    		}
    		refreshPending = false;
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named file rather than in getPreferences, so they are
	 * shared with any screen that opens the same name.
	 */
	private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.ralneto.ringtoneofflinetransformer.AudioActivity", Context.MODE_PRIVATE);		
	}
	
	/**
	 * Preferences come first, defaulting to OFF, then the playlist, then the service. valueOf
	 * throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private RepeatMode getRepeatMode() {
    	
    	// Try preferences
    	RepeatMode repeatModeValue = null;    	
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		
	    	// Try preferences
	    	String repeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
	    	if (repeatMode != null) {
	    		repeatModeValue = RepeatMode.valueOf(repeatMode);
	    	}
    	}
    	
    	// Try player
    	if (repeatModeValue == null) {
    		repeatModeValue = playlist != null ? playlist.repeatMode :
        					(audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);
    	}
    	return repeatModeValue;
	}
	
	/**
	 * Same order as getRepeatMode, with "PLAYLIST_MODE" as key and SEQUENTIAL as default.
	 */
	private ShuffleMode getShuffleMode() {
    	
    	// Try preferences
    	ShuffleMode shuffleModeValue = null;    	
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		
	    	// Try preferences
	    	String shuffleMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
	    	if (shuffleMode != null) {
	    		shuffleModeValue = ShuffleMode.valueOf(shuffleMode);
	    	}
    	}
    	
    	// Try player
    	if (shuffleModeValue == null) {
    		shuffleModeValue = playlist != null ? playlist.shuffleMode :
    			(audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
    	}
    	return shuffleModeValue;
	}
	
	/**
	 * Places the current playlist in the manager's static slot and asks the manager service to
	 * write it to the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		
    	// Save the playlist
		Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.action.SAVE", null, this, 
				Audio326099_PlaylistManager.class);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio326099_playlist.json");		
		Audio326099_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio326099_activity_title);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist; most controls and service broadcasts reach the player only in that case.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * From API 23 (M) writing system settings needs a per-app grant reported by
	 * Settings.System.canWrite; earlier versions need no check.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Treats the device as having a phone when the telephony service is absent or reports a phone
	 * type other than NONE; the ringtone menu entry and ringtone setting both depend on it.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * A cache counts as complete only when a non-empty location is given, the cache service is
	 * bound and a file exists at its item path.
	 */
	private boolean isCacheComplete(String playerUri) {
		return cacheService != null && playerUri != null && playerUri.length() > 0
				&& new File(cacheService.getItemPath(playerUri)).exists();
	}
	
	/**
	 * Before the menu exists the request is remembered in progressWhenReady, which
	 * onCreateOptionsMenu acts on and onSaveInstanceState keeps across recreation.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
		    
	/**
	 * Removes the spinner action view, if any, and drops a deferred start.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}
	
	// Play specified track
	void playTrackAt(int index) {
		
		// Make sure we have a list
		if (playlist != null) {
			
			// Make selected track current
			playlist.setCurrentIndex(index);
		}
		
		// Make sure we have a valid index
		boolean isItemIndexValid = false;
		// Makes the index current in the local list, then plays only if the adapter has an item
		// there and the service is bound: the playlist goes to the service, autoplay is turned off
		// and a play intent carries the index. If the service is not bound yet, the same intent is
		// used to bind and onServiceConnected refreshes the seek bar; otherwise the bar is
		// refreshed here.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
		if (currentItem != null) {
			isItemIndexValid = true;
		}			
		
		// Start playing the track
		if (isItemIndexValid && audioService != null) {
			
			// Replace service list and reset playback
			audioService.setPlaylist(playlist);
	    	audioService.startIndex = 0;
	    	audioService.setAutoPlay(false);
			
	    	// Create play intent
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TRACK_INDEX", index);
	        
	        // The service will start
	        startService(intent);

	        // Since we are starting a new track, we need to refresh the title
	        trackTitleView = null;
	        
	        // Bind to the service so we can control it from the activity
	        if (!serviceBound) {
	        	bindRequested = true;
	        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	        } else {
		        // refreshSeekBar sees the cleared title view and fetches the new now-playing text
		        // from the service.
		        refreshSeekBar();
	        }
		}
	}
	
	/**
	 * Dispatches the control-bar buttons by view id. Play, pause and stop always go through the
	 * service, while previous and next reach the service only when this screen's playlist is
	 * playing and otherwise just move the local selection; shuffle toggles and repeat cycles.
	 */
	@Override
	public void onClick(View view) {
		
		// Do nothing if there's no view object
		if (view == null) {
			return;
		}
		
		// Get the ID of the view
		int viewId = view.getId();
		
		// Play hands the local list to the service and starts its current track, or track 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			
			if (audioService != null) {
				
				// Replace service list and set current track
				audioService.setPlaylist(playlist);
		    	audioService.startIndex = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				// Set track index
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TRACK_INDEX", trackIndex);
				
				// Start playing - service should already be bound
				intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			
			if (audioService != null) {
				
				// Create pause intent
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				
	            // Service is active
				startService(intent);
			}
			
		} else if (viewId == R.id.stop) {
			
			if (audioService != null) {
				
				// Create stop intent
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				
	            // Service is active
				startService(intent);
			}
			
		} else if (viewId == R.id.prev) {
			
			// With another list playing, previous only moves this screen's highlighted item;
			// nothing starts playing.
			if (isPlaylistActive()) {
				
				// Create prev intent
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					
				startService(intent);
			} else {
				
				// Move to prev item
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			
			if (isPlaylistActive()) {
			
				// Create next intent
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					
				startService(intent);
				
			} else {
				
				// Move to next item
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			
			// Each tap moves from OFF to ONE_TRACK, then to ALL_TRACKS and back to OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			default:
				break;
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	// Do nothing for now
	    }
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		
		if (message != null && message.length() > 0) {
			
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are dropped; any other row starts
	 * playing through playTrackAt.
	 */
	@Override
	public void onItemClick(int position) {

		// Ignore invalid positions
		if (position < 0) {
			return;
		}

		// Play the selected track
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry names the action and the item id carries the row position, which
	 * onContextItemSelected reads back. Nothing is added for an invalid position, and track info
	 * is offered only when the item itself exists.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Create context menu
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Enable Ringtone if there is a phone service
			if (ringtoneEnabled && hasPhoneService()) {
				// Devices that hasPhoneService rejects never see the ringtone entry.
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Enable notification sound
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			// Enable alarm sound
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			// Enable sharing
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
		
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. If the
	 * grant now holds and a request is pending, it continues with the storage permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 50) { 
    		if (canWriteSettings()) {
    			
    			// Start service using saved state
    			if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
    				requestStorageThenSet(pendingRingtoneType, pendingTrackIndex);
    			}
    		} else {
    			
    			// Clear values
    			pendingRingtoneType = -1;
    			pendingTrackIndex = -1;
    		}
    	}
    	
    	// Pass up to superclass
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Both buttons share onClickListener, which tells them apart by its button argument; back or a
	 * touch outside goes to onCancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, 
    		DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

	// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
	private void requestStorageThenSet(int type, int trackIndex) {
		
		// Set values
		pendingRingtoneType = type;
		// Stored first so the permission callbacks know the track; the type 1, 2 or 3 is also the
		// permission request code, which onRequestPermissionsResult maps back to a RingtoneManager
		// type.
		pendingTrackIndex = trackIndex;
		
		// Do we need to request permission to write to external storage?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
	        		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

	    		// Show permission request
	            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
	                
	                @Override
	                public void onClick(DialogInterface dialog, int button) {
	                    switch (button) {
	                        case DialogInterface.BUTTON_POSITIVE:
	                        	// The pending type doubles as the permission request code.
	                        	ActivityCompat.requestPermissions(Audio326099.this, 
	                            		new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
	                            break;
	                            
	                        case DialogInterface.BUTTON_NEGATIVE:
	                        default:
	                        	// Declining, or any other button, drops the pending request.
	                        	pendingRingtoneType = -1;
	                        	pendingTrackIndex = -1;
	                    }
	                }
	                
	            }, new DialogInterface.OnCancelListener() {
	                
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	pendingRingtoneType = -1;
                    	pendingTrackIndex = -1;
	                }
	            });
	            
	        } else {

	            // No explanation needed, we can request the permission.
	        	ActivityCompat.requestPermissions(Audio326099.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
	        }
	        
		} else {

			// Start service
			switch (type) {
			// With storage access already granted the sound is set at once and the pending request
			// cleared below.
			case 1:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Clear values
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * The item id is the row position set in onCreateItemContextMenu and the group id picks the
	 * action; -1 or an unknown group goes to the base class. Groups 1 to 3 first make sure the app
	 * may write system settings, then check storage access, before setting the sound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Get the item's ID
		int position = item.getItemId();
		
		// Check the group
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				
				// Check that ringtone support is enabled
				if (ringtoneEnabled) {
					
					// Check permissions
					boolean canWriteSettings  = canWriteSettings();
					if (canWriteSettings) {
						requestStorageThenSet(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				return true;
				
			case 2:
				
				// Check that notification support is enabled
				if (notificationEnabled) {
					
					// Check permissions
					boolean canWriteSettings  = canWriteSettings();
					if (canWriteSettings) {
						requestStorageThenSet(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				return true;
				
			case 3:
				
				// Check that alarm support is enabled
				if (alarmEnabled) {
					
					// Check permissions
					boolean canWriteSettings  = canWriteSettings();
					if (canWriteSettings) {
						requestStorageThenSet(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				return true;
				
			case 4:
				
				// Check that sharing is enabled
				if (shareEnabled) {					
					// Share builds a plain-text send intent from formatNowPlaying, falling back to
					// "listening to" with the app title when that returns empty.
					Intent intent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							String title = formatNowPlaying(currentItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, TitleHelper.getTitle(this, titleId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
				
			case 6:
				
				// Show Track Info dialog
				if (playlist != null) {
					
					// Get the current track
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.streamType.isLive();
						// Track info stores the item and opens progress dialog 3; onPrepareDialog
						// for that dialog starts the actual load.
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				
				return true;
				
			case 11:

				// Start download
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					// Downloads need a downloadable, non-live item. With the cache service bound
					// the request goes straight to it; otherwise a DOWNLOAD intent with AUTOPLAY
					// set starts the service.
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.streamType.isLive()) {
						if (cacheService != null) {
							cacheService.requestDownload(currentItem.url, false, true);
						} else {
							
							// Create the intent
							Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", currentItem.url);
							intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", true);
							
							// Start service
							startService(intent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
				
			case 12:
				
				// Start download (no play)
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.streamType.isLive()) {
						if (cacheService != null) {
							// Download without playing returns as soon as the bound cache service
							// takes the request; the intent path sets AUTOPLAY to false.
							cacheService.requestDownload(currentItem.url, false, false);
							return true;
						}
						
						// Create intent
						Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", currentItem.url);
						intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
				
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						// Cancelling needs the bound cache service; without it nothing happens.
						cacheService.cancelDownload(currentItem.url);
					}
				}
				return true;
				
			case 14:
			case 15:
				// Play track
				playTrackAt(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				return true;
				
			case 16:
				// Pause track
				if (audioService != null && playlist != null && isPlaylistActive() && playlist.isCurrentIndex(position)) {
					
			    	// Pause and stop act only on the row that is current in the playlist the
			    	// service is playing.
			    	audioService.startIndex = 0;
			    	audioService.setAutoPlay(false);
			    	
			    	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    	startService(intent);					
				}
				return true;
				
			case 17:
				// Stop track
				if (audioService != null && playlist != null && isPlaylistActive() && playlist.isCurrentIndex(position)) {
					
			    	audioService.startIndex = 0;
			    	audioService.setAutoPlay(false);
			    	
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);					
				}
				return true;
				
			case 18:
				// Cancel autoplay
				if (audioService != null && playlist != null) {
					
					// Is this a playlist item and is it currently playing?
					boolean serviceCleared = false;
					// For the playing row the player also seeks to 0; in both branches the cached
					// size is reset to 0 and the list redrawn. Without a bound cache service a row
					// that is not playing is left unchanged.
					if (isPlaylistActive() && playlist.isCurrentIndex(position)) {
						
				    	audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getTrackUrl(position), 0);
						}
						serviceCleared = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getTrackUrl(position), 0);
						serviceCleared = true;
					}

					// Reset UI
					if (serviceCleared) {
		            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
				
			case 19:
				// Clear cache
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						if (cacheService != null) {
							// Deletes the cached recording directly when bound, otherwise through
							// a DELETE intent to the cache service.
							cacheService.deleteAudioRecording(currentItem.url);
						} else {
							
							// Create the intent
							Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", currentItem.url);
							
							// Start service
							startService(intent);
						}
					}
				}
				return true;
				
			default:
				break;
			}
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Parks the request and asks the user; on OK it opens the system write-settings screen for
	 * this package with request code 50, so onActivityResult can continue, while cancel or back
	 * drops the request.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		
		// Set values
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		
		// Show permission request
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the system screen to this app.
                        intent.setData(Uri.parse("package:" + "com.ralneto.ringtoneofflinetransformer"));
                    	startActivityForResult(intent, 50);
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    	pendingRingtoneType = -1;
                    	pendingTrackIndex = -1;
                }
            }
            
        }, new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
            	pendingRingtoneType = -1;
            	pendingTrackIndex = -1;
            }
        });
	
	}
	
	@Override
	public void onBackPressed() {

		// Just call super method
		super.onBackPressed();
	}	
	
	/**
	 * Inflates the control bar, wires its buttons, sets up the list and restores track-info and
	 * progress state from the bundle. It then picks how the playlist arrives: loaded or expanded
	 * through the manager service, built directly from resources, or awaited from a manager run
	 * already under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set toolbar title
		setToolbarTitle(R.string.Audio326099_activity_title);
		
		// Initialize music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is found only on the first inflation, because inflate replaces it in the view
		// hierarchy.
		if (stub != null) {

			// Inflate music controls
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root ID instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View musicControlsView = stub.inflate();
			
			// If music controls view wasn't created, hide the stub
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Get the buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// Initialize RecyclerView adapter
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes cannot change the list view's own size, which lets the RecyclerView skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);

		// Initialize layout
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Make sure we have the app icon ID for sharing
    	if (titleId == -1) {
      		// -1 marks the title id as unresolved; the id feeds the share fallback text.
      		titleId = TitleHelper.getDefaultTitleId(this);
    	}
    	
    	// Restore instance data
    	boolean restoringTrackInfo;
    	if (savedInstanceState != null) {
    		// A dialog that was showing or a load that was in progress both count as restoring
    		// track info, which changes the age limit passed to loadPlaylist below.
    		restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		showingTrackInfo = restoringTrackInfo;
    		// Keys read here must match those written in onSaveInstanceState.
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		if (trackInfoItem != null) {
    			restoringTrackInfo = true;
    		}
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		
    		// setTrackTitle also puts the text back into statusText.
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	} else {
    		restoringTrackInfo = false;
    	}

    	// Initialize track information
    	refreshPending = false;
    	// While the manager is already loading or expanding, its broadcast will deliver the list,
    	// so no new request is made.
    	if (!Audio326099_PlaylistManager.isLoadingOrExpanding(this)) {
        	
	    	// Can Audio326099_PlaylistManager save the playlist?
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio326099_track_types, R.array.Audio326099_track_files);
	    	// An expandable list goes through the manager service; otherwise the list is fixed and
	    	// built here from the resource arrays.
	    	if (playlistExpandable) {
	    		
	    		// Show the refresh action
	    		needRefreshAction = true;

	    		// Get the playlist
	            long maxPlaylistAgeInMilliseconds = 24L * 60L * 60L * 1000L;
	    		// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; while track info is being restored
	    		// a maximum age of 0 is passed instead.
	    		loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? maxPlaylistAgeInMilliseconds : 0);
	    	} else {
	    		
	    		// Get current configuration
	    		PlaylistExpander builder = new PlaylistExpander(this);
	    		// Same id as in expandPlaylist.
	    		builder.id = "Audio326099/playlist_807317_245788_326099";
	    		builder = builder.withResources(this,
			        	R.array.Audio326099_track_files, R.array.Audio326099_track_titles, 
			        	R.array.Audio326099_track_descriptions, R.array.Audio326099_track_types);
	    		builder.updatePolicy = UpdatePolicy.AUTOMATIC;
	    		builder.shuffleMode = getShuffleMode();
	    		builder.repeatMode = getRepeatMode();
	    		builder.ownerClassName = getClass().getName();
	    		
	    		// Create static list
	    		playlist = builder.build();
	    		
	            // Manually create list
	    		refreshPlaylistView();
	    	} 
    	} else {
        
    		// Configuration might be valid, but just not loaded yet
        	if (savedInstanceState == null) {
        		// Only a fresh start computes these; after recreation the bundle values read above
        		// are kept.
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio326099_track_types, R.array.Audio326099_track_files);
        	}
            
			// Show progress if the playlist is being expanded
			if (Audio326099_PlaylistManager.isExpanding(this)) {
				// Resumes the spinner for an expansion that is still running.
				startRefreshProgress();
			}
    	}
    	
    	// Set volume controls to use the media stream type
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    	
		// Store display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }	    
	    
	    // Apply default colors
	    applyThemeColors(-1);
	}
    
	/**
	 * Dialog 2 is the track-info view, whose inflated layout is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its fields; dialog 3 is the indeterminate
	 * progress shown while details load. Other ids go to the base class.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		
    	Dialog dialog;
		switch (id) {
		case 2:
			
            // Show track's metadata
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this)
	        	.setCancelable(true)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int btn) {
			            // OK and cancel both clear the flag, so a later recreation does not reopen
			            // the dialog.
			            showingTrackInfo = false;
			         }
			      })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			         public void onCancel(DialogInterface dialog) {
			            showingTrackInfo = false;
			         }
	            })
	       		.create();
			break;

		case 3:
			
			// Progress indicator
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running load and clears the item, so onSaveInstanceState does
			// not store it and no load is restarted.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					// Cancel task						
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
    
	/**
	 * Runs before every showing. For dialog 2 it copies the trackInfo fields into the view, hiding
	 * each optional field's heading, divider and text when its value is empty; for dialog 3 it
	 * starts the load that later reports back through a listener.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				
				// Title field
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the "track has no title" text.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				// Artist field
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Album field
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				// Year field
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Shoutcast metadata field
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				// Description field
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// If the Y position needs to be restored, wait for view layout
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the description is laid out;
							// scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			
			// Get the track information
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				
	            // Live streams fetch stream info only when the location is not the last bad one;
	            // otherwise the info shows at once without stream data.
	            if (trackItem.streamType.isLive()) {

	            	// Is this a new URI and not a redisplay?
	            	if (isNewBadHtml(trackItem.url)) {
		            	
		            	trackInfoItem = trackItem;
		            	StreamInfoLoadTask infoLoader = new StreamInfoLoadTask(new ShowTrackInfoListener(this, trackItem));
		            	trackInfoTask = infoLoader;
	                	infoLoader.execute(trackItem.url);
	            	} else {
	            		
	                    // Show the track info without Shoutcast metadata
						showTrackInfo(trackItem, ShoutcastMetadata.empty());
	            	}
	            	
	            } else {
	            	
	            	// Other tracks load tag metadata: assets from the app's assets folder, other
	            	// locations by URL.
	            	trackInfoItem = trackItem;
	            	
	            	// Receives the metadata of asset and other tracks
	            	TrackInfoCallback metadataListener = new TrackDetailsCallback(this, trackItem);
	            	
	    	    	if (trackItem.isAsset()) {
	    	    		AssetInfoLoader assetLoader = new AssetInfoLoader(metadataListener);
		                trackInfoTask = assetLoader;
		                try {
		    	            String filename = trackItem.url;
		    	            // Before the list has arrived (a load restored after recreation),
		    	            // the folder is that of this screen's playlist id.
		    	            String folder = Audio326099.this.playlist != null ? Audio326099.this.playlist.audioFolder : "Audio326099";
		    	            if (folder != null && !"".equals(folder)) {
		    	            	// With folder "Audio326099" and url "a.mp3" the asset path becomes
		    	            	// "Audio326099/a.mp3"; a null or empty folder leaves the url
		    	            	// unchanged.
		    	            	filename = folder + '/' + filename;
		    	            }		    	    	    
		    	            // openFd throws IOException for a missing asset, which the catch below
		    	            // handles.
		    	            AssetFileDescriptor assetInfo = getAssets().openFd(filename);
		    	        	assetLoader.execute(assetInfo);
		                	        
		                } catch (IOException e) {
		                        	
		                	// On failure the pending load is cleared before the info is shown without
		                	// tags, so it is not restarted on recreation.
		                	e.printStackTrace();
		                        	
                            // Clear member variables
		                    trackInfoTask = null;
		                    trackInfoItem = null;
		                    if (handler != null) {
		                        handler.post(new ClearTrackInfoRunnable(this, trackItem));
		                    }
		                }
	    	    		
	    	    	} else {
	                    	
	                    // Retrieve whatever metadata is available for the location
	                    MetadataLoadTask metadataLoader = new MetadataLoadTask(metadataListener);
	                    // Kept in trackInfoTask so the progress dialog's cancel and onDestroy can
	                    // stop it.
	                    trackInfoTask = metadataLoader;
	                    metadataLoader.execute(trackItem.url);
                    }
	            }
			} else {
                if (handler != null) {
                    // With no item to look up, an error runnable is posted instead of starting a
                    // load.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
			}
		}
	}	
	
	/**
	 * Keeps share pinned to the toolbar or removes it, and keeps refreshMenuItem only while a
	 * refresh action is wanted, so startRefreshProgress and stopRefreshProgress can swap its
	 * action view. A spinner requested before the menu existed is started here.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate menu resource file
        MenuInflater inflater = getMenuInflater();       
        inflater.inflate(R.menu.audio_list_options_menu, menu);        
        
        // Show share action item
		if (shareMenuEnabled) {
			
            // Add Share action to the toolbar
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
	            if (shareMenuItem != null) {
	            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);                  
	            }
			}
            
		} else {
			
			// Remove the action
			menu.removeItem(R.id.share);
		}
		
		// Should we show the Refresh item?
    	if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressWhenReady) {
        		startRefreshProgress();
        	}
    	} else {
    		// Null here makes later spinner requests wait instead of touching a removed item.
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
        return super.onCreateOptionsMenu(inflater, menu, false); 
    }
	
	/**
	 * handled marks items consumed here; anything else goes to the base class, whose result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Get the ID of the selected item
		int itemId = item.getItemId();

		// Default mode to off
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		
		boolean handled = false;
		RepeatMode repeatMode;
		switch (itemId) {
			
        	case R.id.stop:
        		handled = true;
        		
        		// Send stop request to service
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				
    	            // Stop the playback
    				startService(intent);
    			}
        		break;
    			
        	case R.id.refresh:
        		handled = true;
        		
        		// The list position is saved first so refreshPlaylistView can scroll back once the
        		// expanded list arrives.
        		savePlaybackState();
        		expandPlaylist();
        		
        		getEventName();
        		getActivityTitleForAnalytics();
        		break;
        		
        	case R.id.goto_current_track:
        		handled = true;
        		// Always answers with the "no current track" message.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		break;
        		
        	case R.id.share:
        		handled = true;
        		
        		// Get the current item
        		String title = "";
				// With a player, the share text is the now-playing text wrapped in "listening to"
				// plus the track URL when shareable; without one, the local current item is
				// formatted, and as a last resort the app title is used.
				if (audioService != null && audioService.hasMediaPlayer()) {
					title = audioService.getNowPlayingText();
					String explain = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ? 
							getString(R.string.listening_to, title) : "";
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						// Example: explain text E and url U give E, a space and U; an empty
						// explain leaves just U.
						title = explain + (explain.length() > 0 ? " " : "") + currentItem.url;
					} else {
						title = explain;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = formatNowPlaying(playlist.getCurrentItem());
				}

				// Use application name as a backup, if necessary
				if (title.length() == 0) {
					title = getString(R.string.listening_to, TitleHelper.getTitle(this, titleId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
        		break;
        		
        	case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
        		break;
        		
        	case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
        		break;
        		
        	case R.id.repeat_mode_off:
        		// Repeat choices apply only once a playlist exists; without one the item falls
        		// through to the base class.
        		if (playlist != null) {
	        		repeatMode = RepeatMode.OFF;
	        		setRepeatMode(repeatMode, null);
	        		handled = true;
        		}
        		break;
        		
        	case R.id.repeat_mode_single:
        		if (playlist != null) {
	        		repeatMode = RepeatMode.ONE_TRACK;
	        		setRepeatMode(repeatMode, null);
	        		handled = true;
        		}
        		break;
        		
        	case R.id.repeat_mode_all:
        		if (playlist != null) {
	        		repeatMode = RepeatMode.ALL_TRACKS;
	        		setRepeatMode(repeatMode, null);
	        		handled = true;
        		}
        		break;
        		
        	default:
        		break;
        }
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		// If we got here, the user's action was not recognized.
		return false;
	}
	
	// Format the track details for sharing
	private String formatNowPlaying(AudioItem item) {
		// Builds the title with any album, artist and year in parentheses, then appends a
		// shareable URL. Example: title "Song", album "LP", artist "Band" gives "Song (LP, Band)".
		// A missing title uses the URL alone, and an empty result returns "" instead of a
		// "listening to" sentence.
		String shareTrackArtistAlbumYear = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;				
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {	
					shareTrackArtistAlbumYear = title + " (";
					if (hasAlbum) {
						shareTrackArtistAlbumYear += album;
						if (hasArtist) {
							shareTrackArtistAlbumYear += ", " + artist;
						}
						if (hasYear) {
							shareTrackArtistAlbumYear += ", " + year;
						}
					} else if (hasArtist) {						
						shareTrackArtistAlbumYear += artist;
						if (hasYear) {
							shareTrackArtistAlbumYear += ", " + year;
						}
					} else if (hasYear) {
						shareTrackArtistAlbumYear += year;
					}					
					shareTrackArtistAlbumYear += ")";
				} else {
					shareTrackArtistAlbumYear = title;
				}
				
				// Add the track location
				if (item.hasShareableUrl()) {
					if (shareTrackArtistAlbumYear.length() > 0) {
						shareTrackArtistAlbumYear += " ";
					}
					shareTrackArtistAlbumYear += item.url;
				}
			} else {
				title = item.url;
				if (title != null && title.length() > 0) {
					shareTrackArtistAlbumYear = item.url;
				}
			}
		}
		return shareTrackArtistAlbumYear.length() == 0 ? "" : getString(R.string.listening_to, shareTrackArtistAlbumYear);
	}

	/**
	 * Asks the manager to read "Audio326099_playlist.json", passing the maximum age; the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxPlaylistAgeInMilliseconds) {
    	
    	// Create the intent
    	Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.action.LOAD", null, this, 
    			Audio326099_PlaylistManager.class);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio326099_playlist.json");
    	intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeInMilliseconds);
    	
    	// Start service
    	startService(intent);
	}
	
	/**
	 * Checks the submenu entries that match the current modes as read by getShuffleMode and
	 * getRepeatMode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        
		// Set the correct shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
		    SubMenu subMenu = menuItem.getSubMenu();
		    if (subMenu != null) {
		    	ShuffleMode shuffleMode = getShuffleMode();
		    	menuItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? 
		    			R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		    	if (menuItem != null) {
			        menuItem.setChecked(true);
		    	}
		    }
		}
		
		// Set the correct replay value
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
		    SubMenu subMenu = menuItem.getSubMenu();
		    if (subMenu != null) {
		    	RepeatMode repeatMode = getRepeatMode();
		    	int repeatModeId;
		    	switch (repeatMode) {
		    	case ONE_TRACK:
		    		repeatModeId = R.id.repeat_mode_single;
		    		break;
		    	case ALL_TRACKS:
		    		repeatModeId = R.id.repeat_mode_all;
		    		break;
		    	case OFF:
		    	default:
		    		repeatModeId = R.id.repeat_mode_off;
		    		break;
		    	}
		    	menuItem = subMenu.findItem(repeatModeId);
		    	if (menuItem != null) {
			        menuItem.setChecked(true);
		    	}
		    }
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 come from requestStorageThenSet and map to ringtone, notification and
	 * alarm; an empty result array means the request was cancelled. The parked track index
	 * supplies the row.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode) {
	        case 1: {

	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	
	            	// Start the requested service
	            	startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            
	            break;
	        }
	        	
	        case 2: {

	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	
	            	// Start the requested service
	            	startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            
	            break;
	        }
	        
	        case 3: {

	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	
	            	// Start the requested service
	            	startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            
	            break;
	        }
	        
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	        }
		}
		
    	// Clear values
    	pendingRingtoneType = -1;
    	// The pending request is dropped after every result, granted or not.
    	pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only lists the manager handles are refreshed on return: EXPANDED re-expands from
		// resources, SAVED reloads with a one-day age limit, and other statuses do nothing.
		if (playlistExpandable) {
			
			AdHelper.onActivityRestart();
			
			// Expand or reload the playlist depending on its status
			PlaylistStatus status = Audio326099_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
			
				long maxPlaylistAgeInMilliseconds = 24L * 60L * 60L * 1000L;
				loadPlaylist(maxPlaylistAgeInMilliseconds);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Every key written here is read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {

		// Add any objects here that need to be saved during activity lifecycle
		super.onSaveInstanceState(state);
		
        // Present only while a load is in progress, which onCreate treats as one to resume.
        if (trackInfoItem != null) {
        	state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

			// If the Y position needs to be remembered, only the view knows
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The offset is read from the live view only while the dialog is showing;
				// otherwise no scroll key is written.
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        
        // Save progress indicator value
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        
        // Save option to refresh
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        
        // Can playlist be expanded?
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Save status
        state.putString("StatusText", statusText);
	}
	
    /**
     * Binds the audio service unless a bind is in place or pending, binds the cache service,
     * registers each receiver not yet registered and refreshes the seek bar. If the service is not
     * connected yet, that refresh disables the bar and onServiceConnected refreshes it again.
     */
    @Override
    protected void onStart() {
    	
    	// Call base method first
	    super.onStart();
	    
    	// Load player type
    	playerType = PodcastPreferences.getPlayerType(this);

    	// Bind to the service
	    if (!serviceBound && !bindRequested) {
    		bindRequested = true;
	    	// Binds with the START action and player type 0, the same type the play button sends.
	    	Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.audio.action.START", null, this, AudioService.class);
	    	intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
	    	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    // Bind to the cache service
	    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        // Update display based on broadcasts from the service
	    if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.broadcast.STATE_CHANGED");
		    filter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.POSITION_CHANGED");
		    filter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.TRACK_CHANGED");
		    filter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	registerReceiver(audioServiceReceiver, filter);
		    }
	    }
	    
	    // Receive results of setting a ringtone
	    if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
		    	registerReceiver(setRingtoneReceiver, filter);
		    }
	    }
	    
	    // Receive playlist manager notifications
	    if (playlistReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, filter);
		    }
	    }
	    
        // Update seek bar, if necessary
        refreshSeekBar();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save list position and playlist state
		savePlaybackState();
	    
		retainingInstance = false;
	}
	
	/**
	 * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
	 * task, unbinds both services, unregisters receivers and drops cached views. Dropping seekBar
	 * also ends the progress updater chain.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save list
		if (playlistExpandable && !Audio326099_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
	    // Stop the cache update task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
	    // Unbind from the service
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		
	    // Unregister broadcast receivers
		if (audioServiceReceiver != null) {
		    unregisterReceiver(audioServiceReceiver);
		    audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
	        unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
	    }
		if (playlistReceiver != null) {
	        unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
	    }
		
		// Dereference
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onDelayedAdLoad() {

		// Call superclass method
		super.onDelayedAdLoad();

		// Display banner
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	  
	/**
	 * Cancels the track-info load, clears the pending item and service reference, and stops the
	 * blinker so it no longer toggles the time label.
	 */
	@Override
	protected void onDestroy() {

		// Send to superclass
		super.onDestroy();

		// Cancel the track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinker.stop();
	}
	
    /**
     * On connect, stores the service, refreshes the seek bar and resumes blinking for a paused
     * player. If the service already holds a non-empty copy of this playlist, the activity adopts
     * the service's object so rows show its live states; if the service list is empty or absent,
     * the local list is handed over. In both cases autoplay is turned off, and a pending start
     * request then plays track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	
        	// Get the service object
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            
            // Service is bound
    		serviceBound = true;            
            
            // Update seek bar, if necessary
            refreshSeekBar();
            
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
            	if (blinker != null) {
            		blinker.start();
            	}
            }
            
            // Make sure service playlist is updated with UI playlist
            if (playlist != null && audioService != null) {
            	
            	// Get the service's current playlist
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
            		
            		// Make sure lists stay synchronized
            		if (playlist.isSamePlaylist(servicePlaylist)) {
            			
                		// Show the service's playlist states
                		playlist = servicePlaylist;
                		audioService.startIndex = 0;
                		audioService.setAutoPlay(false);
                		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.setPlaylist(servicePlaylist);
                		}
            		}
            	} else {
            		audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
            	}
            	
            	// Auto-start
            	if (refreshPending) {
    				playTrackAt(0);            		
            		refreshPending = false;
            	}
            }

            // Set shuffle controls
            updateShuffleIcon(getShuffleMode());
        	updateRepeatIcon(getRepeatMode());
        }
        
        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * On connect, stores the service, queues loading of "Audio326099_cache.dat" and starts a fresh
     * CacheUpdateTask, which onStop cancels; each bind therefore runs one reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	
        	// Get the service object
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            
            // Service is bound
    		cacheBound = true;
    		
    		// Preload the cache content
    		cacheService.queueLoad("Audio326099_cache.dat");
    		
    		// Bring the items' cache states in line with the player
    		cacheTask = new CacheUpdateTask();
    		cacheTask.activity = Audio326099.this;
    		cacheTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    
	/**
	 * Both the success and the error broadcast are received but change nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
        	
	        String action = intent.getAction();
	        if ("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	
	        } else if ("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.ERROR".equals(action)) {
	        	
	        }
	    }
	}
}
