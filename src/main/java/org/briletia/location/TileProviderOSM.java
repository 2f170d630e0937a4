/*
 * Renders map tiles on the device from a mapsforge map file and hands them to a Google Maps tile
 * overlay as PNG bytes. The constructor builds the mapsforge state (display model, job queue,
 * renderer, map file and a render theme loaded on a background thread), kept in static fields that
 * each new instance replaces. getTile first looks for a non-empty PNG in a per-zoom, per-column
 * cache directory; otherwise it renders the tile into that file, optionally turns it into inverted
 * grayscale for dark mode, and reads the file back. Every call enqueues a job and removes it again
 * in its finally block.
 */
package org.briletia.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.util.IOUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.queue.JobQueue;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * Tile provider for mapsforge
 */
public class TileProviderOSM implements TileProvider
{
	private final Context ctx;
	private final Settings settings;

	private static MapFile mapFile;
	private static RenderThemeFuture renderThemeFuture;
	private static DisplayModel displayModel;
	private static DatabaseRenderer databaseRenderer;
	private static JobQueue<RendererJob> jobQueue;

	public TileProviderOSM(Context ctx) {
		super();
		this.ctx = ctx;

		settings = new Settings(ctx);

		// The graphic factory is created from the Activity's Application, so ctx must be an
		// Activity.
		AndroidGraphicFactory.createInstance(((Activity) ctx).getApplication());
		AndroidGraphicFactory graphicFactory = AndroidGraphicFactory.INSTANCE;

		// create the new file cache
		File cacheDirectory = new File(F.getDir(ctx, ".tilecache") + "OSM" +
				(settings.darkThemeSelected()?"inverted":"") + "/mapcache.ser");
		// This mapsforge cache holds up to 2000 tiles in a directory separate from the PNG files
		// getTile writes; its path follows the dark-theme setting.
		FileSystemTileCache tileCache = new FileSystemTileCache(2000, cacheDirectory, graphicFactory);

		displayModel = new DisplayModel();
		// Tiles render at half the user scale with a fixed 256-pixel tile size, matching the 256 ×
		// 256 Tile objects returned.
		displayModel.setUserScaleFactor((float) .5);
		displayModel.setFixedTileSize(256);

		MapViewPosition mapViewPosition = new MapViewPosition(displayModel);
		jobQueue = new JobQueue<>(mapViewPosition, displayModel);

		// DatabaseRenderer needs a fileinputstream, but the new location api uses Uri
		// workaround hack to extract file from uri for scoped storage and still old-style file for older stuff.
		Uri mapUri;
		// On Android 11 and later the map is opened through the stored Uri; older versions build a
		// Uri from the map file path.
		if (F.isAndroid11orHigher())
			mapUri = settings.getMapUri();
		else
			mapUri = F.uriFromFile(ctx, new File(settings.getMapName()));

		MapFile rendererMapFile;
		try {
			// Two separate streams are opened from the same Uri: one MapFile feeds the renderer
			// and the other is the one each RendererJob refers to.
			FileInputStream file = (FileInputStream) ctx.getContentResolver().openInputStream(mapUri);
			FileInputStream forDebug = (FileInputStream) ctx.getContentResolver().openInputStream(mapUri);
			rendererMapFile = new MapFile(file);
			mapFile = new MapFile(forDebug);

		} catch (FileNotFoundException e) {
			//workaround
			File mapFileAlt = new File(settings.getMapName());
			// If the Uri cannot be opened, both MapFile objects are built directly from the
			// map-name path.
			rendererMapFile = new MapFile(mapFileAlt);
			mapFile = new MapFile(mapFileAlt);

		}

		databaseRenderer = new DatabaseRenderer(rendererMapFile, graphicFactory, tileCache, null, true, false, null);

		InternalRenderTheme osmaRenderer = InternalRenderTheme.OSMARENDER;
		renderThemeFuture = new RenderThemeFuture(graphicFactory, osmaRenderer, displayModel);
		// Theme parsing runs on its own thread; jobs hold the future rather than a parsed theme.
		new Thread(renderThemeFuture).start();
	}



	/**
	 * Synchronized, so this provider checks, renders and writes one tile at a time.
	 */
	@Override
	public synchronized Tile getTile(int x, int y, int z)
	{
		// Tile size 256 and the zoom narrowed to a byte, as the mapsforge tile model takes them.
		org.mapsforge.core.model.Tile myTile = new org.mapsforge.core.model.Tile(x, y, (byte) z, 256);
		RendererJob rendererJob = new RendererJob(myTile, mapFile,
				renderThemeFuture,
				displayModel, 1.0f, false, false);

		jobQueue.add(rendererJob);

		try {
			// Zero-length files count as not cached, so a tile whose file is empty is rendered
			// again.
			String filename = getTileFilename(x,y,z);

			// serve the tile from the file cache if it is there
			if (new File(filename).length() > 0) {
				jobQueue.get(); // consume the queued job
				byte[] bytes = readFile(filename);
				return new Tile(256, 256, bytes);
			}

			Tile tileCache = null;
			boolean emptyTile = false;
			FileOutputStream outputStream = null;
			try {
				// The target file is opened and truncated before rendering, so a null render
				// leaves an empty file and the tile is reported as empty.
				outputStream = new FileOutputStream(filename, false);
				RendererJob job2 = jobQueue.get();
				rendererJob = job2;
				TileBitmap bitmap2 = databaseRenderer.executeJob(job2);
				if (bitmap2 != null) {
					bitmap2.compress(outputStream);
				} else {
					emptyTile = true;
				}
			} catch (IOException e) {
				F.debugLog(ctx, "Caching error", e);
				emptyTile = true;
				// A write failure removes the partial file so the next request renders again.
				new File(filename).delete();
			} finally {
				IOUtils.closeQuietly(outputStream);

				// The dark filter runs on whatever file was written; the file is then read back in
				// both modes to build the Tile.
				if (settings.useDarkOSM() ) {
					// grayscale and invert the cached tile
					BitmapFactory.Options filterOptions = new BitmapFactory.Options();
					filterOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					filterOptions.inMutable = true;
					int width = 256;
					int height = 256;
					Bitmap filterBitmap = BitmapFactory.decodeFile(filename, filterOptions);
					int[] pixelArray = new int[width * height];
					filterBitmap.getPixels(pixelArray, 0, width, 0, 0, width, height);
					for (int intItem = 0; intItem < width * height; intItem++) {
						int R = (pixelArray[intItem] >> 16) & 0xFF;
						int G = (pixelArray[intItem] >> 8) & 0xFF;
						int B = (pixelArray[intItem]) & 0xFF;
						// The gray level uses luma weights summing to 1.0 and is then inverted: a
						// white pixel (255, 255, 255) becomes 0 and black becomes 255.
						R = G = (int) (R * 0.213F + G * 0.715F + B * 0.072F);
						R = 255 - R;
						G = R;
						B = R;
						// The original alpha byte is kept and the inverted gray goes into all
						// three color channels.
						pixelArray[intItem] = (pixelArray[intItem] >> 24) << 24
								| ((R << 16) | (G << 8) | B);
					}
					filterBitmap.setPixels(pixelArray, 0, width, 0, 0, width, height);
					//just overwrite file
					File source = new File(filename);
					FileOutputStream destination = new FileOutputStream(source);
					// The filtered bitmap overwrites the same cache path as PNG, so later cache
					// hits serve the dark version directly.
					filterBitmap.compress(Bitmap.CompressFormat.PNG, 95, destination);
					destination.flush();
					destination.close();
				}

				byte[] bytes = readFile(filename);
				tileCache = new Tile(256, 256, bytes);
			}

			// An empty render yields null even though tileCache was built from the file.
			return emptyTile ? null : tileCache;
		} catch (Throwable t) {
			F.debugLog(ctx, "OSM error", t);
			// Any other failure deletes the cache file so a broken PNG is not served as a hit
			// later.
			new File(getTileFilename(x, y, z)).delete();
			return null;
		} finally {
			// Removes the job from the shared queue whether or not it was taken; after rendering
			// rendererJob refers to the executed job.
			jobQueue.remove(rendererJob);
		}
	}

	private byte[] readFile(String file){
		File tileImage = new File(file);
		// The array is sized from the file length and filled by a single read call; after an
		// exception it is still returned once the error is logged.
		byte bytes[] = new byte[(int)tileImage.length()];

		BufferedInputStream buf;
		try {
			buf = new BufferedInputStream(new FileInputStream(tileImage));
			buf.read(bytes, 0, bytes.length);
			buf.close();

		} catch (Exception e) {
				F.debugLog(ctx, "OSM read error", e);
		}

		return bytes;
	}

	private synchronized String getTileFilename(long x, long y, int zoom) {
		String filename = F.getDir(ctx, ".tilecache") + "OSM" +
				(settings.useDarkOSM()?"inverted":"") + "/" + zoom + "/" + x;
		File dirCheck = new File(filename);
		if (!dirCheck.exists()) {
			// Only the zoom/x directory is created here; getTile writes the PNG itself.
			F.makeDirs(ctx, dirCheck);
		}
		filename += "/" + y + ".png";

		return filename;
	}
}
