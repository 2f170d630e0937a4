package org.briletia.classes;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Copies EXIF data from one image file to another, e.g. from a photo to its scaled or converted
 * copy. Only tags that describe where and when the picture was taken (and its orientation) are
 * copied; tags that describe the pixels (size, compression, thumbnail) belong to the new file.
 */
public class Exif {

    private static final String[] TAGS = {
            // date and time
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_SUBSEC_TIME,
            ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
            ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME,
            ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
            ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
            // orientation (the scaled bitmap is written without rotating it)
            ExifInterface.TAG_ORIENTATION,
            // location
            ExifInterface.TAG_GPS_VERSION_ID,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_MAP_DATUM,
            ExifInterface.TAG_GPS_DOP,
            ExifInterface.TAG_GPS_SPEED,
            ExifInterface.TAG_GPS_SPEED_REF,
            ExifInterface.TAG_GPS_TRACK,
            ExifInterface.TAG_GPS_TRACK_REF,
            ExifInterface.TAG_GPS_IMG_DIRECTION,
            ExifInterface.TAG_GPS_IMG_DIRECTION_REF,
    };

    private Exif() {
    }

    /**
     * Copies the tags above from src to dst. Tags missing from src are left as they are in dst;
     * when src has none of them, dst is not rewritten.
     *
     * @param src path of the original image
     * @param dst path of the new image (a JPEG)
     * @throws IOException when either file cannot be read or dst cannot be written
     */
    public static void copyExif(String src, String dst) throws IOException {
        ExifInterface in = new ExifInterface(src);
        ExifInterface out = new ExifInterface(dst);

        boolean changed = false;
        for (String tag : TAGS) {
            String value = in.getAttribute(tag);
            if (value != null) {
                out.setAttribute(tag, value);
                changed = true;
            }
        }

        if (changed) {
            out.saveAttributes();
        }
    }
}
