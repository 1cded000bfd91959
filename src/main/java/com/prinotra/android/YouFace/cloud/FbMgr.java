/*
 * Static manager for social sign-in, wall sharing and friend, album and score queries, with no
 * per-instance state. Most public methods log and then either post an empty Runnable to the UI
 * thread through the stored Context cast to Activity, or start an AsyncTask whose background step
 * returns null. setContext must be given an Activity before any of these run, and setAuthListener
 * supplies the callback that loadMeInfo and startAuthor notify. Several tasks bracket their work
 * with showLoading and hideLoading, which share one ProgressDialog field. Work deferred for a
 * permission is kept as a PendingAction plus static argument fields, and handlePendingAction
 * replays it.
 */
package com.prinotra.android.YouFace.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.PhotoItem;
import com.prinotra.android.YouFace.libapi.PrefSave;

import java.util.Arrays;
import java.util.List;

public class FbMgr {
	private static final String TAG = "FbMgr";
	
	/**
	 * Sign-in callbacks; in the shown code only onSignedIn is invoked, from startAuthor and from
	 * loadMeInfo's completion, and it always gets the name held by PrefSave.
	 */
	public static interface AuthListener {
		public void onSignedIn(String me);
		
		public void onResult(boolean success, String result);
		
		public void onError(String error);
	}

	/**
	 * Signed in check
	 * 
	 * @return always false
	 */
	public static boolean isSignedIn() {
		// Because this is hard-coded, startAuthor always takes the signIn branch and never calls
		// onSignedIn itself.
		return false;
	}
	
	/**
	 * Get access token
	 * 
	 * @return always an empty string
	 */
	public static String getAccessToken() { 
		return "";
	}

	public static String getUserName() {
		// The name comes from saved preferences, not from accessToken or a network call, so it is
		// whatever PrefSave last stored, possibly from an earlier session.
		return PrefSave.getFacebookName();
	}

	
	public static List<PhotoItem> getFriendList() {
		// Null and empty both count as not loaded. A background load with offset 0 and limit 0 is
		// started and null returns at once, so callers must treat null as not ready yet and ask
		// again later.
		if (friendList == null || friendList.size() == 0) {
			loadFriendList(0, 0);
			return null;
		}
		
		return friendList;
	}
	
	/**
	 * Created lazily by getInstance; the object carries no state because every other member is
	 * static.
	 */
	private static FbMgr instance = null;
	public static boolean enabled = true;

	public static FbMgr getInstance() {
		if (instance == null)
			instance = new FbMgr();
		return instance;
	}

	/**
	 * The body is empty, so both arguments are ignored and setContext is still needed.
	 */
	public static void init(Context context, boolean loadHistory) {

	}

	////////////////////////////////////////////////////////////////////////////////
	private static Context context;
	private static String accessToken;
	private static boolean signingIn;
	private static boolean permissionRequested;
	private static boolean pendingPermission;
	private static AuthListener authListener;
	
	/**
	 * Must be an Activity: signIn, signOut, the share methods, getMeInfo and showToast cast it to
	 * reach runOnUiThread, and showLoading builds its dialog from it.
	 */
	public static void setContext(Context c) {
		context = c;
	}
	
	public static void setAuthListener(AuthListener listener) {
		// Replaces any earlier listener. Null is allowed, because each callback site checks for it
		// first.
		authListener = listener;
	}

	
	////////////////////////////////////////////////////////////////////////////////
	// Graph Info
	private static final List<String> publishPermissions = Arrays.asList("publish_actions");
	private static final List<String> publishStreamPermissions = Arrays.asList("publish_stream");
	
	/**
	 * Cache read by getFriendList; it stays null until something assigns it.
	 */
	private static List<PhotoItem> friendList;

	
	/**
	 * startAuthor
	 */
	public static void startAuthor() {
		// With isSignedIn fixed at false this always falls through to signIn.
		if (isSignedIn()) {
			if (authListener != null) {
				authListener.onSignedIn(getUserName());
			}
		} else {
			signIn();
		}
	}

	
	/**
	 * signIn
	 */
	public static void signIn() {
		// The posted Runnable is empty, so only the log line has an effect. A context that is not
		// an Activity throws ClassCastException here, and a null context throws
		// NullPointerException.
		Log.d(TAG, "## signIn ...");
		
		((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
	}

	/**
	 * signOut
	 */
	public static void signOut() {
		// Same pattern as signIn: a log line, then an empty Runnable on the UI thread.
		Log.d(TAG, "## signOut ...");
		
		((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
	}

	// pending wall post data
	private static String wallMessage;
	/**
	 * Paired with wallMessage for PENDING_POST_WALL. wallMessage also becomes the caption argument
	 * for PENDING_POST_PHOTO_WALL.
	 */
	private static String wallLink;

	private static Dialog dialog;

	/**
	 * shareOnFriendsWall
	 * 
	 * @param uids
	 * @param message
	 * @param link
	 */
	public static void shareOnFriendsWall(final String uids, final String message, final String link) {
		// The arguments are captured as finals for the Runnable, but its body is empty.
		Log.d(TAG, "postToFriendsWallDlg uids = " + uids);

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	
	public static void shareOnWall(final String message, final String link) {
		// Same as shareOnFriendsWall without the uids: a log line, then an empty Runnable.
		Log.d(TAG, "# postToWallDlg msg = " + message);
		
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Action waiting to be replayed. handlePendingAction reads it and resets it to PENDING_NONE.
	 */
	private static PendingAction pendingAction = PendingAction.PENDING_NONE;

	private static String shareCaption;
	/**
	 * File path passed as the second argument to postPhotoToWall when PENDING_POST_PHOTO_WALL is
	 * replayed.
	 */
	private static String photoPath;

	/**
	 * Each constant except PENDING_NONE selects one replay branch in handlePendingAction.
	 */
	private static enum PendingAction {
		PENDING_NONE, PENDING_POST_WALL, PENDING_POST_FRIEND_WALL, PENDING_POST_PHOTO_WALL, PENDING_POST_OPENGRAPH, PENDING_UPDATE_SCORE, PENDING_DELETE_SCORE
	}

	/**
	 * sharePhotoOnWall
	 * 
	 * @param filePath
	 * @param caption
	 */
	public static void sharePhotoOnWall(final String filePath, final String caption) {
		// Logs the path and then posts an empty Runnable, so no upload starts.
		Log.d(TAG, "# sharePhotoOnWall filePath = " + filePath);

		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	// pending open graph action data
	private static String ogAppId;
	/**
	 * Together with ogAppId, ogObjectUrl and ogObjectId, this feeds postOpenGraphAction
	 * positionally when PENDING_POST_OPENGRAPH is replayed.
	 */
	private static String ogAction;
	private static String ogObjectUrl;
	private static String ogObjectId;

	// pending score
	private static int pendingScore;

	/**
	 * postOpenGraphAction
	 */
	public static void postOpenGraphAction(final String id, final String action, final String adId, final String photoId) {
		Log.d(TAG, "## postOpenGraphAction action = " + action);

		// doInBackground returns null, so onPostExecute receives a null Boolean, and any code
		// added there must not unbox it without a check.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return null;
			}

			@Override
			protected void onPostExecute(Boolean loaded) {
			}
		}.execute();
	}

	/**
	 * getMeInfo
	 */
	public static void getMeInfo() {
		// Posts an empty Runnable; the network load with callbacks is loadMeInfo.
		Log.d(TAG, "## getMeInfo ..");
		
		((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
		});
	}

	
	
	/**
	 * loadMeInfo
	 */
	public static void loadMeInfo() {
		Log.d(TAG, "## loadMeInfo ..");

		// The dialog opens in onPreExecute on the UI thread, and onMeLoaded closes it after the
		// background step.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				showLoading("Loading...");
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return meInfo(arg);
			}

			@Override
			protected void onPostExecute(Boolean loaded) {
				onMeLoaded(loaded);
			}

			// The loaded value, null here, is ignored, so the listener always gets onSignedIn with
			// the saved name even though nothing was fetched.
			protected void onMeLoaded(Boolean loaded) {
				hideLoading();

				if (authListener != null) {
					authListener.onSignedIn(getUserName());
				}
			}

			// Called on the background thread from doInBackground, and its null becomes
			// onPostExecute's argument.
			protected Boolean meInfo(Void... arg) {
				return null;
			}
		}.execute();

	}

	/**
	 * loadFriendList
	 */
	public static void loadFriendList(int offset, int limit) {
		Log.d(TAG, "## loadFriends ...");
		// offset and limit are not used, and unlike the other loaders no loading dialog is shown.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return fetchFriends(arg);
			}

			@Override
			protected void onPostExecute(Boolean loaded) {
				onFriendsLoaded(loaded);
			}

			// Empty, so friendList keeps its value after the load finishes.
			protected void onFriendsLoaded(Boolean loaded) {
			}

			protected Boolean fetchFriends(Void... arg) {
				return null;
			}

		}.execute();

	}

	/**
	 * getFriendListLimit
	 */
	public static void getFriendListBG(int offset, int limit, int page) {
		Log.d(TAG, "## getFriendListLimit ...");
		// offset, limit and page are not used; the task only opens and then closes the loading
		// dialog.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				showLoading("Loading...");
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return null;
			}

			@Override
			protected void onPostExecute(Boolean loaded) {
				hideLoading();
			}
		}.execute();
	}

	
	/**
	 * getUserData
	 */
	public static void getUserData(final String id) {
		Log.d(TAG, "## getUserData() ids: " + id);
		// The id is only logged; the task opens and closes the loading dialog around a null
		// result.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				showLoading("Loading...");
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return null;
			}

			@Override
			protected void onPostExecute(Boolean loaded) {
				hideLoading();
			}

		}.execute();
	}

	
	/**
	 * getUserScore
	 */
	public static void getUserScore(final String id) {
		Log.d(TAG, "## getUserScore() userId: " + id);
		// Same shape as getUserData, with the id again used only for the log line.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				showLoading("Loading...");
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return null;
			}

			@Override
			protected void onPostExecute(Boolean score) {
				hideLoading();
			}

		}.execute();
	}

	/**
	 * getUserAlbums
	 */
	public static List<PhotoItem> getUserAlbums(String id) {
		// Returns null synchronously for any id; the asynchronous variant is getUserAlbumsBG.
		return null;
	}

	/**
	 * getUserAlbums
	 */
	public static void getUserAlbumsBG(final String id) {
		Log.d(TAG, "## getUserAlbums() userId: " + id);
		// No dialog, and both callbacks are empty.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return null;
			}

			@Override
			protected void onPostExecute(Boolean list) {
			}
		}.execute();
	}
	

	/**
	 * getAlbumPhotos
	 */
	public static int getAlbumPhotos(String id, List<PhotoItem> list) {
		// Returns -1 and never touches the list, so callers get no photos for any id.
		return -1;
	}

	/**
	 * getAlbumPhotos
	 */
	public static void getAlbumPhotosBG(final String id) {
		Log.d(TAG, "## getAlbumPhotos() userId: " + id);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return null;
			}

			@Override
			protected void onPostExecute(Boolean set) {
			}
		}.execute();
	}

	/**
	 * getAppScores
	 */
	public static void getAppScores(final String app) {
		Log.d(TAG, "## getAppScores() appId: " + app);
		// The app id is only logged; the loading dialog opens and closes around a null result.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				showLoading("Loading...");
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return null;
			}

			@Override
			protected void onPostExecute(Boolean set) {
				hideLoading();
			}
		}.execute();
	}

	
	/**
	 * updateScore
	 */
	public static void updateScore(final int score) {
		Log.d(TAG, "## updateScore() score = " + score);
		// The score is only logged; it is also the value PENDING_UPDATE_SCORE replays through
		// pendingScore.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
			}
		}.execute();
	}

	/**
	 * deleteScore
	 */
	public static void deleteScore() {
		Log.d(TAG, "## deleteScore() ... ");
		// No dialog, and every callback is empty.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... arg) {
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
			}
		}.execute();
	}

	
	/**
	 * Runs the action that was waiting for a permission and clears it.
	 */
	private static void handlePendingAction() {
		// The action is copied and reset before dispatch. That way, a replayed call that stores a
		// new pending action is not wiped by this reset afterwards.
		PendingAction prev = pendingAction;
		pendingAction = PendingAction.PENDING_NONE;
		switch (prev) {
		case PENDING_POST_FRIEND_WALL:
			Log.d(TAG, "handlePendingAction: call postToWall");
			break;
		case PENDING_POST_WALL:
			Log.d(TAG, "handlePendingAction: call postToWall");
			FbMgr.postToWall(wallMessage, wallLink);
			break;
		case PENDING_POST_PHOTO_WALL:
			Log.d(TAG, "handlePendingAction: call postPhotoToWall");
			// The argument order is caption then path, so wallMessage becomes the caption and
			// photoPath the file. For example, "hi" and "/sdcard/a.jpg" arrive as caption "hi" and
			// filePath "/sdcard/a.jpg".
			FbMgr.postPhotoToWall(wallMessage, photoPath);
			break;
		case PENDING_POST_OPENGRAPH:
			Log.d(TAG, "handlePendingAction: call postOpenGraphAction");
			// Mapped in order: ogAppId to id, ogAction to action, ogObjectUrl to adId, and
			// ogObjectId to photoId.
			FbMgr.postOpenGraphAction(ogAppId, ogAction, ogObjectUrl, ogObjectId);
			break;
		case PENDING_UPDATE_SCORE:
			Log.d(TAG, "handlePendingAction: call updateScore");
			// Replays with whatever pendingScore holds at this moment, which defaults to 0 if it
			// was never set.
			FbMgr.updateScore(pendingScore);
			break;
		case PENDING_DELETE_SCORE:
			Log.d(TAG, "handlePendingAction: call deleteScore");
			FbMgr.deleteScore();
			break;
		default:
			break;
		}
	}

	/**
	 * showToast
	 */
	public static void showToast(final String text) {
		((Activity)context).runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
			    	// Posted through runOnUiThread so the toast is created and shown on the main
			    	// thread, whichever thread calls showToast.
			    	Toast.makeText(context, text, Toast.LENGTH_LONG)
			    		.show();
	            }
		    });
	}	

	/**
	 * showLoading
	 */
	private static ProgressDialog loadingDialog;
	
	public static void showLoading(String message) {
		// Any earlier dialog still on screen is dismissed before its reference is replaced, so at
		// most one tracked dialog is visible.
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		// Must run on the UI thread, as onPreExecute does, with an Activity context so the dialog
		// has a window to attach to.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setIndeterminate(true);
		// Cancelable, so the user can close it with back; hideLoading then finds it not showing
		// and does nothing.
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage(message);
		loadingDialog.show();
	}
	
	/**
	 * hideLoading
	 */
	public static void hideLoading() {
		// Assumes showLoading ran first, because loadingDialog is dereferenced without a null
		// check.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * Empty, so results from any started activity are dropped.
	 */
	public static void onActivityResult(final int requestCode,	final int resultCode, final Intent data) {
	}

	public static boolean hasPermission(String permission) {
		// Returns false for every permission string.
		return false;
	}

	private static boolean hasPublishPermission() {
		return false;
	}

	/**
	 * Empty, like postToFriendsWall, postToWall and requestPermission below.
	 */
	public static void postPhotoToWall(String caption, String filePath) {
	}

	public static void postToFriendsWall(String uids, String message) {
	}

	public static void postToWall(String message, String link) {
	}

	public static void requestPermission(String permission, boolean publish) {
	}

	/**
	 * Keeps its two constructor strings; every callback is empty and doInBackground yields null.
	 */
	static final class PostPhotoToWallTask extends AsyncTask<Void, Void, Boolean>
	{
		final String first;
		final String second;

		PostPhotoToWallTask(final String first, final String second) {
			this.first = first;
			this.second = second;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(final Void... arg) {
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean set) {
		}
	}

	/**
	 * Same shape as PostPhotoToWallTask: two stored strings and empty callbacks.
	 */
	static final class PostToFriendsWallTask extends AsyncTask<Void, Void, Boolean>
	{
		final String first;
		final String second;

		PostToFriendsWallTask(final String first, final String second) {
			this.first = first;
			this.second = second;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(final Void... arg) {
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean set) {
		}
	}

	/**
	 * Same shape again: two stored strings, empty callbacks, and a null result.
	 */
	static final class PostToWallTask extends AsyncTask<Void, Void, Boolean>
	{
		final String first;
		final String second;

		PostToWallTask(final String first, final String second) {
			this.first = first;
			this.second = second;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(final Void... arg) {
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean set) {
		}
	}
}
