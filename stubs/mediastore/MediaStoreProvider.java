/*
 * Stand-in for Android's media store (authority "media"), for Robolectric, whose own fake neither
 * notifies observers nor answers a scan. A plain ContentProvider over an in-memory SQLite table:
 * rows keep the given _data, images and videos, external and internal apart; queries answer with
 * the asked projection and order; an insert notifies observers; the "scan_file" call answers with
 * the file's uri, adding a row for a file that has none. Not in the app's manifest: the tests and
 * the start example register it with Robolectric.setupContentProvider(MediaStoreProvider.class,
 * "media").
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, kind TEXT,"
				+ " _data TEXT, bucket_display_name TEXT, datetaken INTEGER, mime_type TEXT, duration INTEGER)");
		return true;
	}

	/* content://media/<volume>/<images|video>/media: the rows of that volume and kind */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = "volume = ? AND kind = ?" + (selection == null ? "" : " AND (" + selection + ")");
		int extra = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[2 + extra];
		args[0] = uri.getPathSegments().get(0);
		args[1] = uri.getPathSegments().get(1);
		for (int i = 0; i < extra; i++) {
			args[2 + i] = selectionArgs[i];
		}
		return db.query("media", projection, where, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", uri.getPathSegments().get(0));
		row.put("kind", uri.getPathSegments().get(1));
		Uri itemUri = ContentUris.withAppendedId(uri, db.insert("media", null, row));
		getContext().getContentResolver().notifyChange(itemUri, null);
		return itemUri;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		Bundle result = new Bundle();
		File file = new File(arg);
		if (!file.isFile()) {
			return result;
		}
		Cursor rows = db.rawQuery("SELECT _id, volume, kind FROM media WHERE _data = ?", new String[] {arg});
		Uri uri;
		if (rows.moveToFirst()) {
			uri = Uri.parse("content://media/" + rows.getString(1) + "/" + rows.getString(2) + "/media/"
					+ rows.getLong(0));
		} else {
			boolean video = arg.endsWith(".mp4") || arg.endsWith(".mpg");
			ContentValues values = new ContentValues();
			values.put("_data", arg);
			values.put("bucket_display_name", file.getParentFile().getName());
			values.put("datetaken", file.lastModified());
			values.put("mime_type", video ? "video/mp4" : "image/jpeg");
			uri = insert(Uri.parse("content://media/external/" + (video ? "video" : "images") + "/media"), values);
		}
		rows.close();
		result.putParcelable(Intent.EXTRA_STREAM, uri);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
