package sawt.safeer.elbolbol;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread, while
 * CANCEL is handled on the main thread in onStartCommand. Every status change is also written to
 * shared preferences so static callers can read it without a service instance.
 */
public class Audioplayer_1580482735_18ca161f7f_PlaylistManager extends IntentService {
	private static final String PREF_KEY_STATUS = "STATUS";
	
	// Actions
	public static final String ACTION_LOAD =	getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = 	getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = 	getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = 	getActionPrefix() + "action.SAVE";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_EXPANDED =	getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =	getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =				getActionPrefix() + "broadcast.ERROR";
	
	// Intent extras
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 	"sawt.safeer.elbolbol.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = 			"sawt.safeer.elbolbol.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 		"sawt.safeer.elbolbol.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 	"sawt.safeer.elbolbol.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 			"sawt.safeer.elbolbol.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =	"sawt.safeer.elbolbol.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 				"sawt.safeer.elbolbol.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = 		"sawt.safeer.elbolbol.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 	"sawt.safeer.elbolbol.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Cached copy of the current Playlist
	private static Playlist currentPlaylist;
	
	// Reference to the local broadcast manager
	private LocalBroadcastManager broadcaster;
	
	// Use a volatile copy of the playlist loading object so that it can be cancelled when requested
	private volatile Playlist.PlaylistFile loader;
	
	// Use a volatile copy of the playlist expander object so that it can be cancelled when requested
	private volatile Playlist.PlaylistExpander expander;
	
	// Current status of the playlist manager; it is also saved to the shared preferences so that it can be read statically
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Flag indicates if the service has been cancelled.  This flag blocks any loading or expanding result
	private volatile boolean cancelled;
	
	public Audioplayer_1580482735_18ca161f7f_PlaylistManager() {
        // Used to name the worker thread; important only for debugging.
        super("Audioplayer_1580482735_18ca161f7f_PlaylistManager");
    }
    
    /**
     * Creates an intent with arguments for starting the service 
     * in order to load a playlist via this intent service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580482735_18ca161f7f_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns the age check in loadPlaylist off, so any saved playlist is
    	// accepted. Without this extra, onHandleIntent would fall back to its one-day default.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * This must be a static method because the action and broadcast constants above call it while
     * the class is being initialised.
     */
    public static String getActionPrefix() {
    	return "sawt.safeer.elbolbol.Audioplayer_1580482735_18ca161f7f.PlaylistManager.";
    }
    
    /**
     * Loads a playlist from a file 
     * @param filename IN:		filename for the playlist
     * @param maxAge IN:		maximum age for the playlist to be accepted
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist = null;
    	
    	// Create a loader reference so that the load can be cancelled
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
			try {
				final long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader has been cancelled or has failed, don't proceed with creating a playlist object
				if (!loader.isCancelled() &&
					loader.state != Playlist.PlaylistFile.LoadState.FAILED) {
					// Age is measured from the loader's timestamp to the time the load started.
					// For example, saved at 1,000 and loaded at 5,000 gives an age of 4,000 ms,
					// which is stale for a max age of 3,600. A negative age, meaning a timestamp
					// later than now, also counts as stale.
					long age = timestamp - loader.timestamp;
					
					// Age exceeds what supplied parameters. It's not a big deal; the playlist just needs to be downloaded again
					if (maxAge > 0 &&
						(age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
						
					} else {
						// A Playlist is built only when the load succeeded and is fresh. In every
						// other case this method returns null and leaves the reason in status.
						playlist = new Playlist(loader, this);
						
						// Update the status and notify any interested listeners
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the new playlist before onHandleIntent
						// replaces currentPlaylist and broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// It's not a big deal if the playlist isn't found; it just needs to be downloaded
				this.setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				// Any IOException other than FileNotFoundException is logged and turned into
				// ERROR_LOADING, never rethrown.
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }
    
    /**
     * Gets the status of the Playlist manager from a preference value that's been saved in the shared preferences file
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// This preference file name must match the one in saveStatus, or readers will only ever
    	// see UNKNOWN.
    	final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
    			"sawt.safeer.elbolbol.Audioplayer_1580482735_18ca161f7f.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPreferences != null && 
    		sharedPreferences.contains(PREF_KEY_STATUS)) {
    		// The stored string must be a PlaylistStatus constant name. Renaming a constant makes
    		// valueOf throw for a value saved under the old name.
    		status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    /**
     * Broadcast a message indicating that a Playlist has been saved to a file 
     * @param filename IN: 		instance of the file in which the playlist was saved
     */
    private void broadcastSaved(final String filename) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Broadcast a message indicating an error with some playlist somewhere
     * 
     * @param filename IN:		instance of name of the file in which the playlist was intended to have been loaded
     * @param playlistId IN:	identifier of the playlist
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends the current value of the status field, so callers must call setStatus before
    	// broadcastError.
    	intent.putExtra(EXTRA_STATUS, 		status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, 		filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, 	playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Saves the status into a preference value in the application shared preferences file
     * so that the status can be retrieved statically.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
    	final SharedPreferences sharedPreferences = getSharedPreferences(
    			"sawt.safeer.elbolbol.Audioplayer_1580482735_18ca161f7f.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
	    	final SharedPreferences.Editor editor = sharedPreferences.edit();
	    	if (editor != null) {
	    		editor.putString(key, value.name());
	    		// commit writes synchronously, so the new status is in the file before the worker
	    		// moves on and static readers see it at once.
	    		editor.commit();
	    	}
		}
    }
    
    /**
     * Sets a static reference to the playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to a specified file
     * 
     * @param playlist IN: 		instance of the Playlist data to be saved
     * @param filename IN: 		full path to the file to contain the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, or a null playlist such as ACTION_SAVE sent before any
		// playlist exists, ends as ERROR_SAVING with no file written.
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			
	
			// Duplicate the playlist object locally
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				// TODO: Need to add support for cancelling the save
				
				try {
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
    }
    
    /**
     * Sets the status of the playlist manager, updating the status variable and saving the
     * status to a preference value 
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	// The field is updated before the preference so that broadcasts sent right after this call
    	// carry the same value that static readers will see.
    	saveStatus(PREF_KEY_STATUS, status);
    }
    
    /**
     * Returns a reference to the currently open playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Determines whether a playlist is in the process of being expanded
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines whether a playlist is in the process of being loaded or expanded
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	// EXPANDING counts as loading because an expand replaces the current playlist.
    	return status == PlaylistStatus.LOADING || 
    		   status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines whether a playlist is in the process of being saved or expanded
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	// EXPANDING counts as saving because an expand may end with a save when saveAfterExpanding
    	// is set.
    	return status == PlaylistStatus.SAVING ||
    		   status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Obtain a reference to the local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Block the loading job if we have one so that it terminates faster, but only if not in a playlist save action
       	if (this.status != PlaylistStatus.SAVING &&
       		loader != null &&
       		(loader.state == Playlist.PlaylistFile.LoadState.PENDING ||
       		 loader.state == Playlist.PlaylistFile.LoadState.RUNNING)) {
       		loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
       	}

       	// Block the expanding job if we have one so that it terminates faster
		if (expander != null &&
			(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
			 expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			expander.cancel();
		}
		
		super.onDestroy();
    }
    
    /**
     * Handles a new Intent by executing the appropriate worker thread
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Indicate that a load is starting
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	// Extract the arguments we need to load the playlist
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default, 86,400,000 ms, applies only when the extra is absent.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // Set max age to 1 day by default
            	
            	// Exit if the arguments aren't valid
            	if (filename == null ||
            		"".equals(filename)) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            		
            	} else {
            		// Try to load a playlist from the supplied filename
                	final Playlist playlist = this.loadPlaylist(filename, maxAge);
                	
                	// If loading or expanding hasn't been cancelled, broadcast the result
                	if (!cancelled &&
                		(loader == null || !loader.isCancelled()) &&
                		(expander == null || !expander.isCancelled())) {
                    	if (playlist != null) {
                    		// Broadcast the loaded playlist 
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, 		filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, 	playlist.id);
							broadcaster.sendBroadcast(resultIntent);
                        	
                    	} else {
                    		// Broadcast that no playlist was successfully loaded
                    		final Intent resultIntent = new Intent();
                    		resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Here status is whatever loadPlaylist left it as: STALE, NOT_FOUND or
                    		// ERROR_LOADING, or still LOADING if the loader failed without
                    		// throwing.
                    		resultIntent.putExtra(EXTRA_STATUS, 		status.name());
                    		resultIntent.putExtra(EXTRA_FILENAME, 	filename);
                    		broadcaster.sendBroadcast(resultIntent);
                    	}
                    	
                	} else {
                		// Indicate that the load has been cancelled
                    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
                	}
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	// Note that the playlist is expanding
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	// Exit if we aren't ready to expand
            	Playlist playlist = null;
            	// Expanding needs a playlist already held in currentPlaylist, normally one loaded
            	// by ACTION_LOAD. Without one the result is ERROR_EXPANDING with neither a
            	// filename nor an id.
            	final Playlist stubPlaylist = getCurrentPlaylist();
            	if (stubPlaylist != null) {
                	final String playlistId = stubPlaylist.id;
					
					// Get the resource ids of the playlist files and other data we need to build the playlist
					final int filesResId = 			intent.getIntExtra(EXTRA_FILES_RES_ID, 			0);
					final int titlesResId = 		intent.getIntExtra(EXTRA_TITLES_RES_ID, 		0);
					final int descriptionsResId = 	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 	0);
					final int trackTypesResId = 	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 	0);
					final String filename = 		intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename still passes this
					// check, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If the thread has been cancelled then don't try expanding the playlist
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, stubPlaylist.id);
						
            		} else {
        				// Create the playlist expander
						final Resources resources = this.getResources(); 
						if (resources != null) {
							// Create an expander for creating a playlist
							this.expander = new Playlist.PlaylistExpander(stubPlaylist.id, stubPlaylist.name);
	    	    				
							// Turn the processing of the loop over to the expander
							if (this.expander != null) {
								// Get the string arrays we need from the application resources
								final String[] files = 			resources.getStringArray(filesResId);
								final String[] titles = 		resources.getStringArray(titlesResId);
								final String[] descriptions = 	resources.getStringArray(descriptionsResId);
								final String[] trackTypes = 	resources.getStringArray(trackTypesResId);
	    	    					
								// Ensure that metadata for the root directory has been copied to the PlaylistExpander
								// TODO: This isn't very good a level of abstraction, but it's OK for now; probably want to
								// make the information in the song tracks an entity class rather than letting them have global
								// attributes assigned to them from an intermediate parsing activity
								expander.rootPath 		= stubPlaylist.rootPath;
								expander.rootTitle 		= stubPlaylist.rootTitle;
								expander.rootDescription 	= stubPlaylist.rootDescription;
								expander.rootImage 	= stubPlaylist.rootImage;
	    	    					
								// Expand the playlist from the resource arrays and build the result
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
            		}
					
					
    				// If the expanding has been cancelled, broadcast an appropriate message; otherwise broadcast a message
    				// indicating that the playlist expanded successfully
    				if (expander != null &&
    					expander.isCancelled()) {
    					// The playlist manager thread has been cancelled
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    					
    				} else {
    					if (playlist != null) {
    						this.setStatus(PlaylistStatus.EXPANDED);
    						
							// Allow any observers to process the data in the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
    						
							// Broadcast the expanded playlist
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stub as the current playlist
							// before receivers are notified.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(resultIntent);
                        	
                        	// If the playlist has been set to save after it's expanded, go ahead and save it
                        	if (saveAfterExpanding) {
		                		// The save runs on the same worker thread right after the
		                		// broadcast. It overwrites EXPANDED with SAVED or ERROR_SAVING.
		                		this.savePlaylist(playlist, filename);
                        	}
    						
    					} else {
    						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    						broadcastError(null, playlistId);
    					}
    				}
            		
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	// Note that the playlist is saving
            	this.setStatus(PlaylistStatus.SAVING);

            	// Set up to save a playlist to a file
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// This is handled by onStartCommand()
            }
        }
    }
    
    /**
     * Handles a new start request
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// Handle cancel requests without creating a worker thread
    	if (intent != null &&
    		ACTION_CANCEL.equals(intent.getAction())) {
    		// Block any new playlists from being loaded after the playlist load that's already in process
    		this.cancelled = true;
    		
    		// Cancel this particular loader
        	if (loader != null) {
        		// Setting the state directly is how a running load is stopped. The loader is
        		// expected to poll its state.
        		loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        	}
        	
        	// Cancel this particular expander
    		if (expander != null) {
    			expander.cancel();
    		}
    		
    		// Stop the service immediately
    		this.stopSelf();
    	}
    	
    	// A cancel intent is still passed on here, so it also reaches onHandleIntent, where the
    	// CANCEL branch does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
