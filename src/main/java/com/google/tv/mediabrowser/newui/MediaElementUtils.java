/*
 * Decides from a media element's or folder's URI whether captions and icons are drawn, and maps a
 * URI authority to a service icon. It also sets the device wallpaper from a photo. The display
 * checks depend only on the URI. setWallpaper starts an asynchronous photo load and finishes in
 * its callback, so its progress dialog is dismissed on each exit path.
 */
package com.google.tv.mediabrowser.newui;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.tv.mediabrowser.ActivityHelper;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Video;

import java.util.List;

public final class MediaElementUtils {

	private static final String TAG = MediaElementUtils.class.getSimpleName();

	/**
	 * Photos and videos get captions only when their authority is localfs; any other element gets
	 * them unless UriHelper reports the service name dummy.
	 */
	public static boolean showElementCaptions(MediaElement mediaElement) {
		return (!(mediaElement instanceof Photo) && !(mediaElement instanceof Video)) ?
				!"dummy".equals(UriHelper.getServiceName(mediaElement.getUri()))
				: mediaElement.getUri().getAuthority().equals("localfs");
	}
	
	public static boolean showElementIcons(MediaFolder mediaFolder) {
		return (mediaFolder.getUri().getAuthority().equals("aggregate"));
	}
	
	public static boolean showElementCaptions(MediaFolder mediaFolder) {
		Uri uri = mediaFolder.getUri();
		List<String> uriPathSegments = uri.getPathSegments();
		// True on the first matching rule. For example, a path /albums/x has two segments and the
		// first is not stream, so it is captioned whatever its authority; /stream/x is not
		// captioned by that rule.
		return ((uri.getAuthority().equals("localfs")) ||
				(uri.getAuthority().equals("aggregate")) ||
				((uriPathSegments.size() == 2) && (!uriPathSegments.get(0).equals("stream"))) ||
				UriHelper.isDexter(uri) ||
				(uri.getAuthority().equals("dummy_caption")));
	}

	public static int getIconResourceId(MediaElement mediaElement) {
		// -1 means no icon. Only the picasa and flickr authorities map to a drawable, so callers
		// must check before using the id.
		int resId = -1;
		String uriAuthority = mediaElement.getUri().getAuthority();
		if (uriAuthority.equals("picasa")) {
			resId = R.drawable.ic_picasa_32;
		} else if (uriAuthority.equals("flickr")) {
			resId = R.drawable.ic_flickr_32;
		}
		return resId;
	}

	public static void setWallpaper(final Context context,
			MediaElement mediaElement,
			final Runnable onSuccess) {
		// A video cannot become wallpaper, so only an error dialog is shown and onSuccess is not
		// run. Elements that are neither photo nor video are ignored.
		if (mediaElement instanceof Video) {
			ActivityHelper.buildRecoverableErrorDialog(context,
					R.string.app_name,
					R.string.wallpaper_error_video).show();
		} else if (mediaElement instanceof Photo) {
			Photo photo = (Photo) mediaElement;
			final ProgressDialog progress = ActivityHelper.buildProgress(context,
					context.getString(R.string.wallpaper_setting_in_progress));
			progress.show();
			// The load is asynchronous, so the progress dialog stays up until one of the two
			// callbacks dismisses it.
			photo.loadPhoto(new BasicCallback<Bitmap>() {
				@Override
				public void onSuccess(Bitmap value) {
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
					try {
						wallpaperManager.setBitmap(value);
						progress.dismiss();
						// onSuccess runs only after setBitmap returned without throwing, and it
						// may be null.
						if (onSuccess != null) {
							onSuccess.run();
						}
					} catch (Exception e) {
						progress.dismiss();
						Log.e(TAG, "Wallpaper setBitmap failed:", e);
						ActivityHelper.buildRecoverableErrorDialog(context, R.string.app_name, R.string.wallpaper_error).show();
					}
				}
				@Override
				public void onError(ErrorCode errorCode) {
					Log.w(TAG, "Failed to get photo: " + errorCode.getMessage());
					progress.dismiss();
					// The error comes on the data service's thread; the dialog is built on the main one.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							ActivityHelper.buildRecoverableErrorDialog(context, R.string.app_name, R.string.wallpaper_error).show();
						}
					});
				}
			});
		}
	}

}
