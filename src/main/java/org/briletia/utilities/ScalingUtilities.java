package org.briletia.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import org.briletia.classes.Exif;

/**
 * Class that contains helper functions for image scaling.
 *
 */
public class ScalingUtilities {

	/**
	 * Images larger than this in either dimension are scaled down to fit inside 800 by 800.
	 */
	private final static int MAX_WIDTH = 800;
	private final static int MAX_HEIGHT = 800;

	/**
	 * Errors are logged and swallowed, so the output file may be missing or incomplete.
	 */
	public static void resizeImage(Context ctx, String fileNameIn, String fileNameOut) {

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			F.debugLog(ctx, "resizeImage");
			Bitmap derivedBitmap = decodeResource(ctx, fileNameIn);
			F.debugLog(ctx, "resizeImage", "decoded");
			Bitmap derivedBitmap2 = createScaledBitmap(ctx, derivedBitmap);

			F.debugLog(ctx, "resizeImage", "scaled");
			// clean up old bitmap
			derivedBitmap.recycle();

			FileOutputStream out = new FileOutputStream(fileNameOut);
			derivedBitmap2.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			
			// copy GPS info
			Exif.copyExif(fileNameIn, fileNameOut);
		} catch (Exception e) {
			F.debugLog(ctx, "resizeImage", e);
		}
	}

	/**
	 * Utility function for decoding an image file. The decoded bitmap will
	 * be optimized for further scaling to the requested destination dimensions
	 * and scaling logic.
	 *
	 * @param filename The resource to load the bitmap from
	 * @return The decoded bitmap
	 */
	private static Bitmap decodeResource(Context ctx, String filename) {
		Bitmap ret = null;

		// Decode image size only
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		F.debugLog(ctx, "decodeResource", options.outWidth + ":" + options.outHeight);
		// in case of a small image, we can take it
		if ( (options.outWidth > MAX_WIDTH) || (options.outHeight > MAX_HEIGHT) ) {
			F.debugLog(ctx, "big");
			options.inJustDecodeBounds = false;
			// For example 4000x3000 gives 3000/800 = 3, so the decoder loads a reduced-size
			// bitmap.
			options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight);
			
			ret = BitmapFactory.decodeFile(filename, options);
		} else {
			F.debugLog(ctx, "small");
			options.inJustDecodeBounds = false;
			ret = BitmapFactory.decodeFile(filename, options);
		}
		return ret;
	}

	/**
	 * Utility function for creating a scaled version of an existing bitmap
	 *
	 * @param unscaledBitmap Bitmap to scale
	 * @return Optimized scaled bitmap
	 */
	private static Bitmap createScaledBitmap(Context ctx, Bitmap unscaledBitmap) {
		
		Bitmap ret = null;
		
		int width = unscaledBitmap.getWidth();
        int height = unscaledBitmap.getHeight();
        
        F.debugLog(ctx, "createScaledBitmap", width + ":" + height);
        
        // Example for 2000x1500: 2000/2 = 1000 > 800 gives X = 2, and 1500/2 = 750 gives Y = 1, so
        // inSampleSize is 2. scaleWidth = 800/1000 = 0.8 and scaleHeight = 800/750 ≈ 1.07, so the
        // minimum 0.8 yields 800x600.
        if ( (width > MAX_WIDTH) || (height > MAX_HEIGHT) ) {
        	// calc inSampleSize
        	int inSampleSize = 1;
            int inSampleSizeX = 1;
            int inSampleSizeY = 1;
        	
        	int widthTmp = width;
        	while ((widthTmp /= 2) > MAX_WIDTH) {
        		inSampleSizeX *= 2;
        	}
        	int heightTmp = height;
        	while ((heightTmp /= 2) > MAX_HEIGHT) {
        		inSampleSizeY *= 2;
        	}
        	inSampleSize = Math.max(inSampleSizeX, inSampleSizeY);
        	
        	F.debugLog(ctx, "createScaledBitmap inSampleSizeX", inSampleSizeX);
        	F.debugLog(ctx, "createScaledBitmap inSampleSizeY", inSampleSizeY);
        	F.debugLog(ctx, "createScaledBitmap inSampleSize", inSampleSize);
        	
            float scaleWidth = (float)MAX_WIDTH / (width/inSampleSize);
            float scaleHeight = (float)MAX_HEIGHT / (height/inSampleSize);
            float scaleFactor = Math.min(scaleWidth, scaleHeight); // limit to the smallest (=most zoom)
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inScaled = false;

            // The bitmap goes through a lossless PNG encoding so the decoder can apply
            // inSampleSize to it.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            unscaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] rawBitmap = baos.toByteArray();

            options.inPreferredConfig = Bitmap.Config.ARGB_8888; //MUCH BETTER DYNAMIC RANGE!!!!!!!!!!!!!!!!
            F.debugLog(ctx, "createScaledBitmap before decodeByteArray");
            Bitmap scaledBitmap = BitmapFactory.decodeByteArray(rawBitmap, 0, rawBitmap.length, options);

            Matrix m = new Matrix();
            F.debugLog(ctx, "createScaledBitmap before postScale");
            m.postScale(scaleFactor, scaleFactor);
            
            F.debugLog(ctx, "createScaledBitmap before createBitmap");
            ret = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), m, true);
            scaledBitmap.recycle();
            F.debugLog(ctx, "createScaledBitmap ready");
        } else {
        	// leave intact
        	ret = unscaledBitmap.copy(unscaledBitmap.getConfig(), true);
        	F.debugLog(ctx, "unscaled");
        }
            		
		return ret;
	}

	/**
	 * Utility function for calculating a preliminary scaling factor for the
	 * source image: the smaller side divided by the maximum size.
	 *
	 * @param srcWidth Width of the source image
	 * @param srcHeight Height of the source image
	 * @return The preliminary scaling factor
	 */
	private static int calculateSampleSize(int srcWidth, int srcHeight) {
		// The shorter side is divided by 800, e.g. 4000x3000 gives 3. A shorter side under 800, as
		// in 3000x600, gives 0.
		int ret = 1;

		float ratio = (float)srcWidth / (float)srcHeight;

		if (ratio > 1.0f) {
			ret = srcHeight / MAX_HEIGHT;
		} else {
			ret = srcWidth / MAX_WIDTH;
		}

		return ret;
	}
}
