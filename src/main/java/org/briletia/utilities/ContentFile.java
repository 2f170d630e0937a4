package org.briletia.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a Uri into a local file path string. An empty string means no path could be found.
 */
public class ContentFile {

	/**
	 * Get a file path.
	 *
	 * @param ctx       The context.
	 * @param uri       The Uri to query.
	 */
	public static String getUriRealPath(Context ctx, Uri uri) {
		return getUriRealPathAboveKitkat(ctx, uri);
	}

	/**
	 * Get a file path for Android OS above 4.4 (API 19)
	 */
	private static String getUriRealPathAboveKitkat(Context ctx, Uri uri) {
		// Stays empty when ctx or uri is null or no branch below matches.
		String ret = "";

		if ( (ctx != null) && (uri != null) ) {
			if (isContentUri(uri) && !isDocumentUri(ctx, uri)) {
				F.debugLog(ctx, "isContentUri");

				if (isGooglePhotoDoc(uri.getAuthority())) {
					F.debugLog(ctx, "isGooglePhotoDoc");

					// For this authority the last path segment is returned as it stands, with no
					// query.
					ret = uri.getLastPathSegment();
				} else {
					ret = getImageRealPath(ctx, ctx.getContentResolver(), uri, null);
				}
			} else if (isFileUri(uri) ) {
				F.debugLog(ctx, "isFileUri");

				ret = uri.getPath();
			} else if (isDocumentUri(ctx, uri)) {
				F.debugLog(ctx, "isDocumentUri");

				// Get uri related document id.
				String documentId = DocumentsContract.getDocumentId(uri);

				String uriAuthority = uri.getAuthority();

				if (isMediaDoc(uriAuthority)) {
					F.debugLog(ctx, "isMediaDoc");
					// Get the media file type( image, audio or video ).
					// Now we can use MediaStore.Images, Audio, Video.EXTERNAL_CONTENT_URI to query all media files.

					String[] split = documentId.split(":");
					// Document ids have the form "type:id", for example "video:42" gives ["video",
					// "42"]. Any other shape leaves the result empty.
					if (split.length == 2) {
						String fileType = split[0];

						// Any type other than video or audio is looked up as an image.
						Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						if ("video".equals(fileType)) {
							contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						} else if ("audio".equals(fileType)) {
							contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						}

						String selection = "_id = ?";
						// The id is passed as a bound argument for the ? placeholder, not pasted
						// into the selection.
						ret = getImageRealPath(ctx, ctx.getContentResolver(), contentUri, selection, new String[] { split[1] });
					}
				} else if (isDownloadDoc(uriAuthority)) {
					// The document id must be a plain number. Otherwise Long.parseLong throws
					// NumberFormatException, which is not caught here.
					F.debugLog(ctx, "isDownloadDoc");

					// Build download uri.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
					// Query the original uri.
					ret = getImageRealPath(ctx, ctx.getContentResolver(), contentUri, null);
				} else if (isExternalStoreDoc(uriAuthority)) {
					F.debugLog(ctx, "isExternalStoreDoc");

					String[] split = documentId.split(":");
					if (split.length == 2) {
						String type = split[0];

						// For example "primary:DCIM/a.jpg" becomes the external storage directory
						// plus "/DCIM/a.jpg". Types other than "primary" leave the result empty.
						String realPath = split[1];
						// Check whether the path is a sdcard path.
						if ("primary".equalsIgnoreCase(type)) {
							ret = Environment.getExternalStorageDirectory() + "/" + realPath;
						}
					}
				}
			}
		}

		F.debugLog(ctx, "Uri", ret);
		return ret;
	}

	/* Check whether the uri is a document uri. */
	private static boolean isDocumentUri(Context ctx, Uri uri) {
		boolean ret = false;

		if ( (ctx != null) && (uri != null) ) {
			ret = DocumentsContract.isDocumentUri(ctx, uri);
		}
		return ret;
	}

	/* Check whether the uri has the content scheme. */
	private static boolean isContentUri(Uri uri) {
		boolean ret = false;

		if ( (uri != null) && "content".equalsIgnoreCase(uri.getScheme())) {
			ret = true;
		}
		return ret;
	}

	/* Check whether the uri has the file scheme. */
	private static boolean isFileUri(Uri uri) {
		boolean ret = false;

		if ( (uri != null) && "file".equalsIgnoreCase(uri.getScheme())) {
			ret = true;
		}
		return ret;
	}

	/* Check whether current document is provided by ExternalStorageProvider. */
	private static boolean isExternalStoreDoc(String uriAuthority) {
		boolean ret = false;

		if ("com.android.externalstorage.documents".equals(uriAuthority)) {
			ret = true;
		}
		
		return ret;
	}

	/* Check whether current document is provided by DownloadsProvider. */
	private static boolean isDownloadDoc(String uriAuthority) {
		boolean ret = false;

		if ("com.android.providers.downloads.documents".equals(uriAuthority)) {
			ret = true;
		}

		return ret;
	}

	/* Check whether current document is provided by MediaProvider. */
	private static boolean isMediaDoc(String uriAuthority) {
		boolean ret = false;

		if ("com.android.providers.media.documents".equals(uriAuthority)) {
			ret = true;
		}

		return ret;
	}

	/* Check whether current document is provided by google photos. */
	private static boolean isGooglePhotoDoc(String uriAuthority) {
		boolean ret = false;

		if ("com.google.android.apps.photos.content".equals(uriAuthority)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Return uri represented document file real local path.
	 */
	private static String getImageRealPath(Context ctx, ContentResolver contentResolver, Uri uri, String whereClause) {
		return getImageRealPath(ctx, contentResolver, uri, whereClause, null);
	}

	/**
	 * Only the first row is read. A null or empty cursor returns "". A missing data column makes
	 * getColumnIndexOrThrow throw. A null column value comes back as null.
	 */
	private static String getImageRealPath(Context ctx, ContentResolver contentResolver, Uri uri, String whereClause, String[] whereArgs) {
		String ret = "";

		// Query the uri with condition.
		Cursor cursor = contentResolver.query(uri, null, whereClause, whereArgs, null);

		if (cursor != null) {
			try {
			boolean moveToFirst = cursor.moveToFirst();
			if (moveToFirst) {

				// The data column holds the file path for every uri type.
				String columnName = MediaStore.Images.Media.DATA;

				// These reference comparisons only choose a log message. They do not change the
				// result.
				if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
					F.debugLog(ctx, "MediaStore.Images");
				} else if (uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
					F.debugLog(ctx, "MediaStore.Audio");
				} else if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
					F.debugLog(ctx, "MediaStore.Video");
				} else {
					F.debugLog(ctx, "No EXTERNAL_CONTENT_URI");
				}

				// Get column index.
				int imageColumnIndex = cursor.getColumnIndexOrThrow(columnName);

				F.debugLog(ctx, "imageColumnIndex", imageColumnIndex);
				
				// Get column value which is the uri related file local path.
				ret = cursor.getString(imageColumnIndex);
			}
			} finally {
			cursor.close();
			}
		}

		return ret;
	}

}
