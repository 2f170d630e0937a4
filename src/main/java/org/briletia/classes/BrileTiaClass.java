/*
 * Keeps a RegionDB opened from the Context given to its package-private constructor.
 */
package org.briletia.classes;

import android.content.Context;

import org.briletia.database.RegionDB;

public class BrileTiaClass {
    RegionDB regionDB;
    
    BrileTiaClass (Context ctx) {
        regionDB = new RegionDB(ctx);
    }
}
