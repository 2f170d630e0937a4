/*
 * Serves map tiles to a Google Maps tile overlay from a read-only SQLite tile database, chosen by
 * the map-name setting. getTile either returns a stored image directly or, beyond the database's
 * deepest zoom, crops the matching part of the deepest stored tile and scales it up to 256 pixels.
 * The database stores each zoom level inverted, as 17 minus the map zoom, so every tile query and
 * the zoom range read from the info table convert through that formula. The extra-zoom setting
 * raises the reported maximum zoom, and getNativeMaxZoom subtracts it again to find where stored
 * tiles end.
 */
package org.briletia.location;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class TileProviderLocus implements TileProvider {
	private final SQLiteDatabase mDatabase;
	private static final int BUFFER_SIZE = 16 * 1024;
	public static final String TABLE_TILES = "tiles";
	public static final String COL_TILES_TILE_DATA = "image";
	private final Context ctx;
	private final Settings settings;

	private static final int TILE_WIDTH = 256, TILE_HEIGHT = 256;

	public TileProviderLocus(Context ctx) {
		super();
		this.ctx = ctx;
		settings = new Settings(ctx);
		// The file lives in the app's maps directory and is opened read-only with
		// NO_LOCALIZED_COLLATORS, so Android does no locale setup on it; the handle stays open for
		// the provider's lifetime.
		mDatabase = SQLiteDatabase.openDatabase(F.getDir(ctx, "maps")
				+ settings.getMapName(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS
				| SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		if (zoom > getNativeMaxZoom()) {
			// Example: native max 17 and requested zoom 19 with x 4001 give scale 4 and parent
			// tile x 1000 at zoom 17.
			double scale = Math.pow(2, zoom - getNativeMaxZoom());
			int fullTileX = (int) (x / scale);
			int fullTileY = (int) (y / scale);
			byte[] tileImage = readTileImage(fullTileX, fullTileY,
					getNativeMaxZoom());
			// readTileImage returns null only after an exception; a missing tile comes back as the
			// placeholder image instead.
			if (tileImage == null)
				return null;

			Bitmap wholeImage = BitmapFactory.decodeByteArray(tileImage, 0,
					tileImage.length);
			// Each parent tile covers scale × scale child tiles; with scale 4 the child is a
			// 64-pixel square starting (4001 − 4000) / 4 × 256 = 64 pixels in.
			int regionWidth = (int) (TILE_WIDTH / scale);
			int regionHeight = (int) (TILE_HEIGHT / scale);
			int regionStartPixelX = (int) ((x - fullTileX * scale) / scale * TILE_WIDTH);
			int regionStartPixelY = (int) ((y - fullTileY * scale) / scale * TILE_HEIGHT);
			Bitmap requestedBitmap = Bitmap.createBitmap(wholeImage,
					regionStartPixelX, regionStartPixelY, regionWidth,
					regionHeight);
			// Filtering is off, so the enlarged region keeps hard pixel edges; it is re-encoded as
			// PNG because Tile carries encoded image bytes.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(requestedBitmap,
					TILE_WIDTH, TILE_HEIGHT, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] fileInBytes = baos.toByteArray();
			return new Tile(TILE_WIDTH, TILE_HEIGHT, fileInBytes);
		} else {
			byte[] tileImage = readTileImage(x, y, zoom);
			if (tileImage == null)
				return null;

			return new Tile(TILE_WIDTH, TILE_HEIGHT, tileImage);
		}
	}

	private byte[] readTileImage(int x, int y, int zoom) {
		InputStream is = null;
		try {
			final String[] columns = { COL_TILES_TILE_DATA };
			final String whereClause = "x=? AND y=? AND z=?";
			final String[] whereArgs = { Integer.toString(x),
					Integer.toString(y), Integer.toString(17 - zoom) };
			Cursor cur = mDatabase.query(TABLE_TILES, columns, whereClause,
					whereArgs, null, null, null);
			// No row means the tile is absent, so the no_tile drawable is encoded as PNG and
			// served in its place.
			if (cur.getCount() == 0) {
				cur.close();
				Bitmap noTile = ((BitmapDrawable) ctx.getResources().getDrawable(R.drawable.no_tile)).getBitmap();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				noTile.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, baos);
				byte[] noTileInBytes = baos.toByteArray();

				return noTileInBytes;
			}
			cur.moveToFirst();
			is = new ByteArrayInputStream(cur.getBlob(0));
			cur.close();

			// Copies the blob in 16 KB chunks into a new array that becomes the tile bytes.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] tmpBuffer = new byte[BUFFER_SIZE];
			int l;
			while ((l = is.read(tmpBuffer, 0, BUFFER_SIZE)) != -1) {
				buffer.write(tmpBuffer, 0, l);
			}
			buffer.flush();

			return buffer.toByteArray();
		} catch (Throwable t) {
			// Any failure in the query, the cursor or the placeholder resource is logged and
			// yields null.
			F.debugLog(ctx, "getInputStream Locus", t);
			return null;
		}
	}

	public int getMaxZoom() {
		// 20 is returned when info has no row or the query fails, and in that case the extra zoom
		// is not added.
		int maxZoom = 20;
		try {
			final String[] columns = { "minzoom", "maxzoom" };
			Cursor cur = mDatabase.query("info", columns, null, null, null,
					null, null);
			if (cur.getCount() != 0) {
				cur.moveToFirst();
				// Both columns are converted with 17 − value and the larger result is the deepest
				// map zoom, e.g. minzoom 2 and maxzoom 17 give 15, plus the extra-zoom setting.
				maxZoom = Math.max(17 - cur.getInt(0), 17 - cur.getInt(1)) + settings.getLocusExtraZoom();
			}
			cur.close();
			return maxZoom;
		} catch (Throwable t) {
			F.debugLog(ctx, "getMaxZoom", t);
			return maxZoom;
		}

	}

	public int getMinZoom() {
		int minZoom = 20;
		try {
			final String[] columns = { "minzoom", "maxzoom" };
			Cursor cur = mDatabase.query("info", columns, null, null, null,
					null, null);
			if (cur.getCount() != 0) {
				cur.moveToFirst();
				// Same conversion as getMaxZoom but keeping the smaller value, e.g. 2 and 17 give
				// 0; the default 20 applies when info is empty or unreadable.
				minZoom = Math.min(17 - cur.getInt(0), 17 - cur.getInt(1));
			}
			cur.close();
			return minZoom;
		} catch (Throwable t) {
			F.debugLog(ctx, "getMinZoom", t);
			return minZoom;
		}
	}

	private int getNativeMaxZoom() {
		// Removes the extra zoom that getMaxZoom adds, leaving the deepest zoom that has stored
		// tiles; getTile upscales above it.
		return getMaxZoom() - settings.getLocusExtraZoom();
	}

	public String getCopyright() {
		// Stays empty when info has no row or the query throws.
		String copyright = "";
		try {
			final String[] columns = { "copyright" };
			Cursor cur = mDatabase.query("info", columns, null, null, null,
					null, null);
			if (cur.getCount() != 0) {
				cur.moveToFirst();
				copyright = cur.getString(0);
			}
			cur.close();
		} catch (Throwable t) {
			F.debugLog(ctx, "getCopyright", t);
		}
		return copyright;
	}
}
