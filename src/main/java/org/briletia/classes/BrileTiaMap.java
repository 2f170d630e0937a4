package org.briletia.classes;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

//class for available maps and OSM files
public class BrileTiaMap implements Comparable<BrileTiaMap> {
    /**
     * Ids from 100 up are offline map files found at runtime. Lower ids are the fixed online maps,
     * whose filename is already the display name.
     */
    private static final int OFFLINE_MAPS_BASE_ID = 100;
    public int id;
    public String displayname;
    public String filename;
    public Uri uri;
    
    public BrileTiaMap(int id, String filename) {
        this.id = id; 
        this.filename = filename;
        this.uri = null;
        // Only offline maps get a display name derived from the file name.
        if (id >= OFFLINE_MAPS_BASE_ID) {
            displayname = filename2displayname(filename);
        } else {
            displayname = filename;
        }
    }
    
    public BrileTiaMap(int id, String filename, Uri uri) {
        this.id = id;
        this.filename = filename;
        this.uri = uri;        
        if (id >= OFFLINE_MAPS_BASE_ID) {
            displayname = filename2displayname(filename);
        } else {
            displayname = filename;
        }
    }    

    /**
     * Get a list of maps
     * @param ctx (context)
     * @return maplist
     */
    public static ArrayList<BrileTiaMap> getMaps(Context ctx) {
        ArrayList<BrileTiaMap> mapList = new ArrayList<>(); 
        // Online maps keep fixed ids 1–3 and 5–8, in this listed order. Id 4 is not used.
        mapList.add(new BrileTiaMap(1, ctx.getString(R.string.GOOGLE_SAT_MAPS)));
        mapList.add(new BrileTiaMap(2, ctx.getString(R.string.GOOGLE_ROAD_MAPS)));
        mapList.add(new BrileTiaMap(3, ctx.getString(R.string.GOOGLE_HYBRID_MAPS)));
        mapList.add(new BrileTiaMap(5, ctx.getString(R.string.BING_ROAD_MAPS)));
        mapList.add(new BrileTiaMap(6, ctx.getString(R.string.BING_HYBRID_MAPS)));
        mapList.add(new BrileTiaMap(7, ctx.getString(R.string.OPEN_TOPO_MAPS)));
        mapList.add(new BrileTiaMap(8, ctx.getString(R.string.KADASTER_MAPS)));
        // Only the offline maps are sorted, by display name, and they come after the online ones.
        ArrayList<BrileTiaMap> brileTiaMaps = getBrileTiaMaps(ctx);
        Collections.sort(brileTiaMaps);
        mapList.addAll(brileTiaMaps);
        return mapList;
    }
    
    /**
     * Strips the folder and the extension and adds a suffix. "/maps/alps.sqlitedb" gives "alps
     * (Locus)" and "/maps/holland.map" gives "holland (OSM)". Other names come back unchanged.
     */
    private String filename2displayname(String filename) {
        //get the mapname + suffix (OSM or Locus)
        if (filename.endsWith(".sqlitedb")) {
            filename = filename.substring(
                    filename.lastIndexOf("/") + 1, 
                    filename.lastIndexOf(".sqlitedb")
            ) + " (Locus)";
        } else if (filename.endsWith(".map")) {
            filename = filename.substring(
                    filename.lastIndexOf("/") + 1, 
                    filename.lastIndexOf(".map")
            ) + " (OSM)";
        }
        return filename;
    }

    @Override
    public int compareTo(BrileTiaMap another) {
        // Case-sensitive, so uppercase names sort before lowercase ones.
        return displayname.compareTo(another.displayname);
    }
    
    /**
     * Get a list of all offline maps
     * @param ctx (context)
     * @return maplist
     */
    public static ArrayList<BrileTiaMap> getBrileTiaMaps(Context ctx) {
        
        if (F.isAndroid10orHigher()) {
            return getBrileTiaMapsAndroid10plus(ctx);
            
        } else {
            return getBrileTiaMapsAndroid9min(ctx);            
        }
    }
    
    /**
     * Get a list of all maps in BrileTia folders Android 9 or older
     * @param ctx (context)
     * @return maplist
     */
    private static ArrayList<BrileTiaMap> getBrileTiaMapsAndroid9min(Context ctx) {

        // definitions
        File localMapFolder;
        String filename;
        int currentPosition, ID;
        
        // preparations
        Settings settings = new Settings(ctx);
        ArrayList<BrileTiaMap> maps = new ArrayList<>(); // array with maplabels
        // First the configured map folder, then the app's private maps folder.
        File[] folders = new File[2]; //2 folders
        folders[0] = new File(settings.getMapFolderPath()); // local directory
        folders[1] = new File(F.getDir(ctx, "maps"));  // private directory

        // runtime
        currentPosition = 0; // used for identification
        for (int i = 0; i < folders.length; i++) {
            localMapFolder = folders[i];
            F.debugLog(ctx, "getBrileTiaMapsAndroid9min folder", localMapFolder.toString());
            // listFiles gives no fixed order and returns null for a missing folder. Ids can
            // therefore change when files are added or removed.
            File[] children = localMapFolder.listFiles(); // gives all files
            
            if (children != null) {
                // loop through all files in the folder
                for (File privateFolder : children) {
                    
                    filename = privateFolder.toString();
                    F.debugLog(ctx, "getBrileTiaMapsAndroid9min file", filename);
                    
                    if (F.isValidOsmFile(filename)) { // check if it is a valid OSM file
                        // Pre-increment, so numbering starts at 101, not 100.
                        ID = OFFLINE_MAPS_BASE_ID + ++currentPosition;
                        maps.add(new BrileTiaMap(ID, filename));
                    }

                    // .sqlitedb files are listed without the OSM check.
                    if (filename.endsWith(".sqlitedb")) { // check if filename ends on .sqlitedb
                        ID = OFFLINE_MAPS_BASE_ID + ++currentPosition;
                        maps.add(new BrileTiaMap(ID, filename));
                    }
                }
            }
        }
        
        return maps;
    }
    
    /**
     * Get a list of all maps in BrileTia folders Android 10 or newer
     * @param ctx (context)
     * @return maplist
     */
    private static ArrayList<BrileTiaMap> getBrileTiaMapsAndroid10plus(Context ctx) {

        // definitions
        int currentPosition, ID;
        
        // preparations
        Settings settings = new Settings(ctx);
        ArrayList<BrileTiaMap> maps = new ArrayList<>(); // array with maplabels

        currentPosition = 0; // used for identification

        Uri localMapFolderUri = settings.getMapFolderUri();
        
        // No folder chosen means only the private folder is scanned.
        if (localMapFolderUri != null) {
            
            F.debugLog(ctx, "getBrileTiaMapsAndroid10plus mapFolderUri", localMapFolderUri.toString());
            ArrayList<NameUri> nameUris = F.traverseDirectoryEntries(ctx, localMapFolderUri); 

            // loop through all map files in the folder
            for (NameUri nameUri : nameUris) {
                F.debugLog(ctx, "getBrileTiaMapsAndroid10plus nameUri", nameUri.toString());
                
                if (F.isValidOsmFile(ctx, nameUri)) { // check if it is a valid OSM file
                    ID = OFFLINE_MAPS_BASE_ID + ++currentPosition;
                    // OSM entries use the uri path as filename, while .sqlitedb entries below use
                    // the plain name. Display names are derived from those.
                    maps.add(new BrileTiaMap(ID, nameUri.uri.getPath(), nameUri.uri));
                }

                if (nameUri.name.endsWith(".sqlitedb")) { // check if filename ends on .sqlitedb
                    ID = OFFLINE_MAPS_BASE_ID + ++currentPosition;
                    maps.add(new BrileTiaMap(ID, nameUri.name, nameUri.uri));
                }
            }
        }
         
        // also add the OSM maps from the private folder
        File[] children = new File(F.getDir(ctx, "maps")).listFiles(); // gives all files

        if (children != null) {
            // loop through all files in the folder
            for (File privateFolder : children) {

                String filename = privateFolder.toString();
                F.debugLog(ctx, "getBrileTiaMapsAndroid10plus file", filename);

                if (F.isValidOsmFile(filename)) { // check if it is a valid OSM file
                    ID = OFFLINE_MAPS_BASE_ID + ++currentPosition;
                   maps.add(new BrileTiaMap(ID, filename));
                }
            }
        }
        
        return maps;
    }
}
