/*
 * Sends a promo or a captured image with share text straight to one chosen social app through an
 * ACTION_SEND intent. Each of the four launch methods asks the PackageManager for activities that
 * accept the intent, takes the first one whose package name starts with a fixed prefix, pins the
 * intent to that component and starts it. If no activity matches, a short toast is shown instead.
 * The wrapper methods prepare the image first: the bitmap variants save the bitmap through
 * SaveBitmapToGalery and then recycle it, and the promo variants use the bundled share_promo
 * drawable, either as a saved file or as an android.resource Uri built by ResourceToUri. Launches
 * flagged isSystemImage, and every Facebook and Google Plus launch, use startActivityForResult
 * with a request code from TaskSettings.
 */
package countdown.reminder.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import dalmelix.reminder.ui.SaveBitmapToGalery;

import java.util.List;

public class SocialNetwork {

	/**
	 * The bitmap is recycled as soon as it has been saved, so the caller must not draw or read it
	 * afterwards. The share text is only the store link.
	 */
	public static void vkontakteShareBitmapIntent(Activity activity, Bitmap bitmap) {
		Uri uri = SaveBitmapToGalery.saveImageToLocalStore(bitmap, activity.getResources().getString(R.string.filename_share_item), true);
		bitmap.recycle();
		
		// Passing false launches with startActivity, so this share sends no result back.
		SocialNetwork.vkontakteIntent(activity, uri, activity.getResources().getString(R.string.googleplayurl), false);
	}

	public static void vkontaktePromoIntent(Activity activity) {
		
		// A promo file saved on an earlier call is reused. The drawable is decoded and saved only
		// when no Uri comes back.
		Uri uri = SaveBitmapToGalery.getUriIfFileExistInLocalStore(activity.getResources().getString(R.string.filename_share_promo));
		if (uri==null) {
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_promo);
			uri = SaveBitmapToGalery.saveImageToLocalStore(bitmap, activity.getResources().getString(R.string.filename_share_promo), false);
			bitmap.recycle();
		}
		// The text is the tag, a space, the default share text, a newline and the store link.
		String str = activity.getResources().getString(R.string.twitterTag) + ' ' +
				activity.getResources().getString(R.string.defaultShareText) + "\n" +
				activity.getResources().getString(R.string.googleplayurl);
		SocialNetwork.vkontakteIntent(activity, uri, str, true);
	}

	public static void vkontakteIntent(Activity activity, Uri uri, String str, boolean isSystemImage) {

		// Text is attached even when it is empty, unlike in twitterIntent.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, str);

		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setType("image/png");
		PackageManager pm = activity.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which are the
		// ones an implicit startActivity could reach.
		List<ResolveInfo> activityList = pm.queryIntentActivities (share, PackageManager.MATCH_DEFAULT_ONLY);

		boolean isintent = false;

		for (ResolveInfo appInfo : activityList) {

			// This is a prefix match, and the break means the first matching activity in the query
			// order wins.
			if (appInfo.activityInfo.packageName.startsWith("com.vkontakte.android")) {

				// Naming the component makes the intent explicit, so the system chooser is
				// skipped.
				share.setClassName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
				isintent = true;
				break;
			}
		}

		if (isintent) {
			// With isSystemImage true, the result comes back to the activity's onActivityResult
			// under REQUEST_VKONTAKTE. Otherwise no result is delivered.
			if (isSystemImage)
				activity.startActivityForResult(share, TaskSettings.REQUEST_VKONTAKTE);
			else
				activity.startActivity(share);
		}
		else {
			Toast.makeText(activity, activity.getResources().getString(R.string.noVkontakte), Toast.LENGTH_SHORT).show();
		}
	}

	public static void twitterPromoIntent(Activity activity) {

		String str = activity.getResources().getString(R.string.twitterTag) + ' ' +
				activity.getResources().getString(R.string.defaultShareText) + "\n" +
				activity.getResources().getString(R.string.googleplayurl);
		// Unlike the VK promo, nothing is saved here. Twitter receives the resource Uri of
		// share_promo directly.
		SocialNetwork.twitterIntent(activity, ResourceToUri(activity, R.drawable.share_promo), str, true);
	}

	public static void twitterShareBitmapIntent(Activity activity, Bitmap bitmap) {
		Uri uri = SaveBitmapToGalery.saveImageToLocalStore(bitmap,
																		activity.getResources().getString(R.string.filename_share_item), true);
		bitmap.recycle();
		String str = activity.getResources().getString(R.string.googleplayurl);
		SocialNetwork.twitterIntent(activity, uri, str, false);
	}

	public static void twitterIntent(Activity activity, Uri uri, String str, boolean isSystemImage) {

		Intent share = new Intent(Intent.ACTION_SEND);
		// EXTRA_TEXT is added only for non-null, non-empty text. An image-only share therefore
		// carries no text extra.
		if (str!=null && str.length()>0)
			share.putExtra(Intent.EXTRA_TEXT, str);

		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setType("image/png");
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities (share, PackageManager.MATCH_DEFAULT_ONLY);

		boolean isintent = false;

		for (ResolveInfo appInfo : activityList) {

			if (appInfo.activityInfo.packageName.startsWith("com.twitter.android")) {

				share.setClassName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
				isintent = true;
				break;
			}
		}

		if (isintent) {
			// REQUEST_TWITTER tells Twitter results apart from the VK and Facebook ones.
			if (isSystemImage)
				activity.startActivityForResult(share, TaskSettings.REQUEST_TWITTER);
			else
				activity.startActivity(share);
		}
		else
			Toast.makeText(activity, activity.getResources().getString(R.string.noTwitter), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Always shares the promo drawable together with the default text and the store link, and
	 * always waits for a result.
	 */
	public static void facebookIntent(Activity activity) {

		String str = activity.getResources().getString(R.string.defaultShareText)
				+ "\n" + activity.getResources().getString(R.string.googleplayurl);

		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, str);

		Uri uri = ResourceToUri(activity, R.drawable.share_promo);
		share.putExtra(Intent.EXTRA_STREAM, uri);

		// The type is text/plain rather than image/png, so the query matches targets that accept
		// text shares, even though a stream is attached.
		share.setType("text/plain");
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities (share,
				PackageManager.MATCH_DEFAULT_ONLY);

		boolean isintent = false;

		for (ResolveInfo appInfo : activityList) {

			if (appInfo.activityInfo.packageName.startsWith("com.facebook.katana")) {

				share.setClassName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
				isintent = true;
				break;
			}
		}

		if (isintent) {
			activity.startActivityForResult(share, TaskSettings.REQUEST_FACEBOOK);
		}
		else {

			Toast.makeText(activity, activity.getResources().getString(R.string.noFacebook), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Built like facebookIntent, but with an image/png type and its own request code.
	 */
	public static void googlePlusIntent(Activity activity) {

		String str = activity.getResources().getString(R.string.defaultShareText)
				+ "\n" + activity.getResources().getString(R.string.googleplayurl);

		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, str);
		share.putExtra(Intent.EXTRA_STREAM, ResourceToUri(activity, R.drawable.share_promo));
		share.setType("image/png");
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities (share, PackageManager.MATCH_DEFAULT_ONLY);

		boolean isintent = false;

		for (ResolveInfo appInfo : activityList) {

			if (appInfo.activityInfo.packageName.startsWith("com.google.android.apps.plus")) {

				share.setClassName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
				isintent = true;
				break;
			}
		}

		if (isintent)
			activity.startActivityForResult(share, TaskSettings.REQUEST_GOOGLE_PLUS);
		else
			Toast.makeText(activity, activity.getResources().getString(R.string.noGooglePlus), Toast.LENGTH_SHORT).show();
	}

	public static Uri ResourceToUri(Context ctx, int rid) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
				ctx.getResources().getResourcePackageName(rid) + '/' +
				ctx.getResources().getResourceTypeName(rid) + '/' +
				ctx.getResources().getResourceEntryName(rid) );
	}

}
