package com.lorralio.mistarcriza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lorralio.mistarcriza.Playlist.PlaylistExpander;
import com.lorralio.mistarcriza.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.lorralio.mistarcriza.Playlist.PlaylistFile;
import com.lorralio.mistarcriza.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save one at a time on its worker thread. It keeps its status in shared
 * preferences for other components and reports each outcome by local broadcast; cancel is taken on
 * the main thread.
 */
public class PlaylistManager extends IntentService {

	// Static 

	// returns an intent asking the service to load from a file 
	static Intent createLoadIntent(Context context, String filename) {
        // Always asks for a file at most one day old; a caller wanting another limit sets
        // EXTRA_MAX_AGE_MILLISECS on the returned intent.
        final Intent intent = new Intent(
        		ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        return intent;
	}
	
	// returns the current broadcast intent prefix for this application 
	public static String getPrefix() { return PREFIX; }

	// returns whether playlist expansion is in progress
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	// returns whether playlist loading is underway 
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading because the expanded playlist becomes the current one.
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	// returns whether playlist saving is underway 
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as saving because expansion may end by saving the result.
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	// reads the current playlist manager status from preferences 
	static PlaylistStatus readStatus(ContextWrapper cw) {
    	// Reads the last status any instance committed, so it still answers after the service has
    	// stopped. A status left LOADING stays so until the next setStatus.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
        		PREFS_NAME,
        		Context.MODE_PRIVATE);
        // An absent key gives UNKNOWN; a stored name that matches no PlaylistStatus makes valueOf
        // throw IllegalArgumentException.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
            		prefs.getString(PREF_STATUS, 
            				PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
	}
	
	// Attributes 
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy mark the one in use cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Replaced by each expansion and cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Checked after a load and before an expansion, but not during a save.
	 */
	private volatile boolean cancelled;
	
    /* Action to load file. Can be started from a Context by using 
     * the Intent returned by createLoadIntent().
     */
    private static final String ACTION_LOAD 
            = "com.lorralio.mistarcriza.Audio584996.PlaylistManager.action.LOAD";

    /* Action to expand the current playlist, which must previously have been
     * loaded. Once expanded, it is made the new current playlist, and it is
     * saved if EXTRA_SAVE_AFTER_EXPANDING is set.
     */ 
	private static final String ACTION_EXPAND
            = "com.lorralio.mistarcriza.Audio584996.PlaylistManager.action.EXPAND";
    
    /* Action to save the current playlist. 
     */
	private static final String ACTION_SAVE
            = "com.lorralio.mistarcriza.Audio584996.PlaylistManager.action.SAVE";
    
    // Action to cancel the current operation. Non-blocking. Meant to be started
    // from an Intent. 
    private static final String ACTION_CANCEL
            = "com.lorralio.mistarcriza.Audio584996.PlaylistManager.action.CANCEL";

    // Prefix for extras
    private static final String EXTRA_PREFIX 
    		= "com.lorralio.mistarcriza.";
    
    // Extra to specify file name to read or write. If playlist is specified
    // it should be stored in this file. File name is the bare one, 
    // without any path. 
    public static final String EXTRA_FILENAME 
    		= EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    
    // Extra to specify the resource id of the array of strings listing the names
    // of all the tracks to be added to the expanded playlist. 
    public static final String EXTRA_FILES_RES_ID 
    		= EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    
    // Extra to specify the resource id of the array of strings with the titles
    // of the expanded tracks. 
    public static final String EXTRA_TITLES_RES_ID 
    		= EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    
    // Extra to specify the resource id of the array of strings with the
    // descriptions of the expanded tracks.
    public static final String EXTRA_DESCRIPTIONS_RES_ID 
    		= EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    // Extra to specify the resource id of the array of track types
    public static final String EXTRA_TRACK_TYPES_RES_ID 
    		= EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // Extra to specify that the new playlist should be saved, in which case 
    // the expanded playlist is stored in the file specified by
    // EXTRA_FILENAME. Default is not to save the new playlist. 
    public static final String EXTRA_SAVE_AFTER_EXPANDING 
    		= EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Extra to specify how old a file can be. Units are milliseconds. Default
    // value is 24 hours. 
    public static final String EXTRA_MAX_AGE_MILLISECS 
    		= EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Prefix used by broadcasts
    private static final String PREFIX 
		= "com.lorralio.mistarcriza.Audio584996.PlaylistManager.";

    // Name of the preferences holding the current status
    private static final String PREFS_NAME
		= "com.lorralio.mistarcriza.Audio584996.PlaylistManager";

    // Preference key for current status
    private static final String PREF_STATUS = "STATUS";
    
    // Broadcast sent when a playlist has been loaded and is ready to use.
    // The name of the loaded playlist file is stored in the extra 
    // EXTRA_FILENAME. The id of the playlist being used is in the extra 
    // EXTRA_PLAYLIST_ID.  
    public static final String BROADCAST_PLAYLIST_LOADED 
		= PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast sent when a playlist has not been loaded and therefore is not
    // ready to use. 
    public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast sent when a playlist has been saved. 
    public static final String BROADCAST_PLAYLIST_SAVED 
		= PREFIX + "broadcast.PLAYLIST_SAVED";

    // Broadcast sent when a playlist has been expanded. The expanded playlist
    // becomes the current one.
    public static final String BROADCAST_PLAYLIST_EXPANDED 
		= PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast sent when an error occured 
    public static final String BROADCAST_ERROR 
		= PREFIX + "broadcast.ERROR";
    
    // Extra carrying the new status. Its value is the name of a 
    // PlaylistStatus enum value. 
    public static final String EXTRA_STATUS 
		= EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    
    // Extra carying the persisted id of a playlist
    public static final String EXTRA_PLAYLIST_ID 
    		= EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    
	// Contains the last playlist loaded or expanded 
	private static Playlist currentPlaylist; 
	
	// Returns the last playlist loaded or expanded 
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives each service instance and is shared by all of them.
		return currentPlaylist;
	}
	
	// sets the last playlist loaded or expanded 
	static void setCurrentPlaylist(Playlist playlist) {
		// Unlike a load or an expansion, this does not tell AudioService.
		currentPlaylist = playlist;
	}

	/**
	 * Filename and playlist id are optional; receivers must allow either extra to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status in force when the error is sent, so setStatus must be called before
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	// Loads the specified playlist from a file. Publishes messages while it is 
	// working. If it is unable to load the playlist, it returns null. 
	private Playlist loadPlaylist(String filename, long maxAge_millis) {
		Playlist playlist = null; 

		// A new file object each time, so a CANCELLED state from an earlier operation does not
		// carry over.
		this.playlistFile = new Playlist.PlaylistFile();
		try {
			// Taken before reading, so the time spent reading is not counted in the file's
			// age.
			long now = System.currentTimeMillis();
			// A cancelled read returns normally, without an exception.
			this.playlistFile.read(this, filename);
        	// A cancelled read returns null and leaves the status to the caller; a failed one
        	// ends ERROR_LOADING.
        	if (this.playlistFile.isCancelled()
        			|| this.playlistFile.state == FileState.FAILED) {
        		// if cancelled or loading failed, no result 
        		if (this.playlistFile.state == FileState.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
        		return playlist;
        	}
        	
        	// has file expired? If so, ignore its contents
			long age_ms = now - this.playlistFile.timestamp;
        	// A negative age means the file's timestamp is in the future; that file is treated
        	// as stale too. For example, with a max age of 86400000 ms, a file written 25
        	// hours ago has an age of 90000000 ms and is rejected.
        	if (maxAge_millis > 0 && (age_ms < 0 || age_ms > maxAge_millis)) {
        		setStatus(PlaylistStatus.STALE);
        		return playlist;
        	}
        	
        	// Get playlist
        	playlist = new Playlist(this.playlistFile, this, (byte) 0);
        	setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
        	// no file, no playlist 
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	// problems reading file, no playlist
			e.printStackTrace();
        	// Reached for other read errors. FileNotFoundException is caught first because it is a
        	// subclass of IOException.
        	setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Null for a stale, missing, failed or cancelled file; the status set above tells which.
		return playlist;
	}
	
	// saves an already expanded playlist to a file. Overwrites file if it 
	// already exists. Sends a BROADCAST_PLAYLIST_SAVED broadcast 
	// once done. 
	private void savePlaylist(Playlist playlist, String filename) {
		// Checked first, so an invalid request goes straight to ERROR_SAVING without SAVING being
		// set here.
		if (playlist == null || filename == null || "".equals(filename)) {
			// can't do anything
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new PlaylistFile(playlist);
		DataOutputStream dout = null;
		try {
			// The write does not check for cancellation; a cancel arriving during it is
			// overwritten by DONE or FAILED.
			playlistFile.state = FileState.WRITING;

			// Open file and write playlist 
			try {
				dout = new DataOutputStream(
			            new BufferedOutputStream(
			            		this.openFileOutput(filename,
				                MODE_PRIVATE)));
				playlistFile.write(dout);
				playlistFile.state = FileState.DONE;
			} catch (IOException e) {
				// problems writing file 
				playlistFile.state = FileState.FAILED;
				throw e;
			} finally {
				if (dout != null) {
					// The stream is closed even when the flush fails; either failure is passed
					// on to the outer catch, so it is reported as a save error.
					try { dout.flush(); } finally { dout.close(); }
				}
			}
		} catch (IOException e) {
        	// Problems writing file 
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
		}
		// Reached only after the file has been written and closed without an exception.
		setStatus(PlaylistStatus.SAVED);
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Only the filename is sent, not the playlist id.
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * constructor
	 */
	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Saves status to preferences, keeping it generally available
     */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so a broadcast sent right after carries the new status even if
		// the preference write fails.
		this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value at once.
                editor.commit();
            }
        }
	}

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so a half-written playlist file is not abandoned;
        // reads and other writes are marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            // If not saving, cancel a file operation in progress 
	        if (this.playlistFile != null 
	        		&& (this.playlistFile.state == FileState.READING 
	        			|| this.playlistFile.state == FileState.WRITING)) {
	        	this.playlistFile.state = FileState.CANCELLED;
	        }
        }

        // If playlist expansion is in progress, stop it
        if (this.expander != null 
        		&& (this.expander.state == PlaylistExpanderState.STARTED
        			|| this.expander.state == PlaylistExpanderState.RUNNING)) {
        	// Only a started or running expander is cancelled; one that has finished keeps its
        	// state.
        	this.expander.cancel();
        }
        
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and sets no status.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Committed before the filename check, so even a request that then fails shows LOADING
			// for a moment.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An absent extra gives a 24 hour limit, as createLoadIntent sets.
			final long maxAge_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge_millis);
				
				// If cancelled, no playlist 
				if (this.cancelled
						|| (this.playlistFile != null 
								&& this.playlistFile.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Becomes the current playlist only when the load succeeded and was not
					// cancelled.
					currentPlaylist = playlist;
					// AudioService gets the same object, not a copy.
					AudioService.onPlaylistLoaded(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
					return;
				}
			} else {
				// Can't load a playlist without a filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// If we got here, we couldn't load a playlist 
			final Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the status loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from whatever playlist was last loaded or expanded.
			final Playlist basePlaylist = currentPlaylist;
			String basePlaylistId = null;
			// Everything down to the matching else runs only with a base playlist. Without one,
			// the request ends ERROR_EXPANDING with neither id nor filename.
			if (basePlaylist != null) {
				basePlaylistId = basePlaylist.id;

			// The resource id defaults to 0, which is not a valid id, so getStringArray throws
			// Resources.NotFoundException if the extra is missing.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = 
					(!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist result = null;
			// A cancel received earlier on this instance stops the expansion before any resource
			// is read.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// This branch runs only when basePlaylist is not null, because of the enclosing check.
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Assigned before the arrays are read, so a cancel arriving meanwhile is seen
					// by the check below.
					this.expander = new Playlist.PlaylistExpander(
							basePlaylist.id, basePlaylist.name);
					// All four arrays are read before any track is added, and they are passed
					// to addTracks together.
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(
							descriptionResId);
					String[] trackTypes = resources.getStringArray(
							trackTypesResId);

					// The expanded playlist keeps the metadata of the playlist it was built
					// from.
					this.expander.title = basePlaylist.title;
					this.expander.subtitle = basePlaylist.subtitle;
					this.expander.description = basePlaylist.description;
					this.expander.category = basePlaylist.category;
			
					// A length mismatch or a cancel makes build return null.
					result = this.expander.addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
			}
			
			// Cancellation takes precedence over a built result, so a playlist expanded just
			// before cancel is discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			} else if (result != null) {
				// EXPANDED is committed before the broadcast; a save after it changes the status
				// to SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is told before currentPlaylist changes.
				AudioService.onPlaylistExpanded(result);

				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded result replaces the current playlist before the broadcast, so
				// receivers that call getCurrentPlaylist get it.
				currentPlaylist = result;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				this.broadcastManager.sendBroadcast(expandedIntent);
				if (saveAfterExpanding) {
					// Saving happens after the EXPANDED broadcast, so a save error arrives as a
					// separate BROADCAST_ERROR.
					savePlaylist(result, filename); 
				}
			} else {
				// Reached when resources were null or the arrays differ in length.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
			} else {
				// No playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before the argument checks; if they fail, savePlaylist replaces it
			// with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; with none, savePlaylist answers ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// Runs on the main thread, ahead of the worker queue, so a running load or
	        	// expansion can see the flag; the flag is never reset, so later work on this
	        	// instance is treated as cancelled.
	        	this.cancelled = true;
	        	// mark a file operation in progress as cancelled 
	        	if (this.playlistFile != null) {
	        		// Marks the file as cancelled whatever its state, so loadPlaylist sees
	        		// isCancelled() even if reading already finished.
	        		playlistFile.state = FileState.CANCELLED;
	        	}
	        	// stop a playlist expansion in progress
	        	if (this.expander != null) {
	        		this.expander.cancel();
	        	}
	        	// The cancel intent is still passed to super below, so it is queued and reaches
	        	// onHandleIntent, where it does nothing.
	        	stopSelf();
	        }
		}
		// Passing the intent on queues it for the worker; the result is START_NOT_STICKY unless
		// intent redelivery is turned on.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
