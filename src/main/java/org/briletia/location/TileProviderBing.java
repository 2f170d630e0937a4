/*
 * Supplies 256-pixel map tiles for two map types by filling a fixed URL template for each request.
 * Each tile gets a random server number from 0 to 3 and its quadkey.
 */
package org.briletia.location;

import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class TileProviderBing extends UrlTileProvider
{
	private final int mapType;
	private final Random random;

	public TileProviderBing(int mapType)
	{
		super(256, 256);

		random = new Random();

		this.mapType = mapType;
	}

	@Override
	public URL getTileUrl(int x, int y, int z)
	{
		String url = "";
		try
		{
			switch (mapType)
			{
				case 6: // hybride
					url = "https://t{servernumber}.ssl.ak.dynamic.tiles.virtualearth.net/comp/ch/{quad}?mkt=nl-NL&it=A,G,RL&shading=hill&n=z&og=399&c4w=1&osm=1";
					break;
				case 5: // terrein
					url = "https://t{servernumber}.ssl.ak.dynamic.tiles.virtualearth.net/comp/ch/{quad}?mkt=nl-NL&it=G,OBX,RL&shading=hill&n=z&og=399&c4w=1&osm=1";
					break;
			}
			url = url.replace("{servernumber}", Integer.toString(random.nextInt(4)));
			url = url.replace("{quad}", TileXYToQuadKey(x, y, z));

			// For a mapType other than 5 or 6 the url stays empty, so new URL throws
			// MalformedURLException, which is logged, and null is returned.
			return new URL(url);
		}
		catch (MalformedURLException e)
		{
			Log.e("TileProviderBing", url + " ", e);
		}
		return null;
    }

    /**
     * Interleaves the bits of x and y from the highest level down, one digit per level, where a
     * set x bit adds 1 and a set y bit adds 2. Example: x 3, y 5 at level 3 gives digits 2, 1 and
     * 3, so "213"; level 0 gives an empty string.
     */
    public static String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail)
    {
        StringBuilder quadKey = new StringBuilder();
        for (int i = levelOfDetail; i > 0; i--)
        {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tileX & mask) != 0)
            {
                digit++;
            }
            if ((tileY & mask) != 0)
            {
                digit++;
                digit++;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }
}
