/*
 * Lists the stages of loading, expanding and saving a playlist, each followed by its possible
 * outcomes.
 */
package sawt.safeer.elbolbol;

/**
 * Status of the playlist manager. The names are stored in preferences and broadcast.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
