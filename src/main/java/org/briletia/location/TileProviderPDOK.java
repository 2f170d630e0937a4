/*
 * Builds PDOK WMTS tile URLs in the EPSG:3857 projection for a Google Maps overlay by filling
 * zoom, x and y into a fixed template.
 */
package org.briletia.location;

import android.content.Context;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

import org.briletia.utilities.F;

public class TileProviderPDOK extends UrlTileProvider {
    Context ctx;

    public TileProviderPDOK(Context ctx) {
        super(256, 256);
        // The context is kept only for logging through F.debugLog.
        this.ctx = ctx;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        String url = "https://service.pdok.nl/hwh/luchtfotorgb/wmts/v1_0/Actueel_ortho25/EPSG:3857/{z}/{x}/{y}.jpeg";

        try {
            url = url.replace("{x}", Integer.toString(x));
            url = url.replace("{y}", Integer.toString(y));
            url = url.replace("{z}", Integer.toString(zoom));

            return new URL(url);
        } catch(MalformedURLException e) {
            // A malformed URL is logged together with the URL text and yields null.
            F.debugLog(ctx, "TileProviderPDOK: " + url, e);

            return null;
        }
    }
}
