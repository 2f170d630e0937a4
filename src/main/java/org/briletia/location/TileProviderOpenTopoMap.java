/*
 * Builds OpenTopoMap tile URLs for a Google Maps overlay, filling zoom, x and y into a fixed
 * template and spreading requests over three server subdomains.
 */
package org.briletia.location;

import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class TileProviderOpenTopoMap extends UrlTileProvider {
    private final Random random = new Random();

    public TileProviderOpenTopoMap() {
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // 0x61 is 'a', so each tile picks server a, b or c at random.
        char server = (char)(random.nextInt(3) + 0x61);
        String mServerUrl = "https://{server}.tile.opentopomap.org/{z}/{x}/{y}.png";

        String url = mServerUrl;
        try {
            url = mServerUrl.replace("{server}", String.valueOf(server));
            url = url.replace("{x}", Integer.toString(x));
            url = url.replace("{y}", Integer.toString(y));
            url = url.replace("{z}", Integer.toString(zoom));
            Log.e("TileProviderOpenTopoMap", url);
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.e("TileProviderOpenTopoMap", url + " ", e);

            // A malformed URL is logged and yields null.
            return null;
        }
    }
}
