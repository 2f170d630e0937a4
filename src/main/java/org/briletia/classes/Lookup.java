package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import org.briletia.database.LookupDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * Class for lookups which is a generic class to manage different categories of 
 * lookups (count methods, validation status, rarity, obscurity) and to keep 
 * and display them where needed
 * 
 * Depends on Settings
 */

public class Lookup implements Comparable<Lookup> {
    
    /**
     * Type codes matched against the lookup_type column; every query below filters the shared
     * cache by one of these.
     */
    public static final int LOOKUP_VALIDATION_STATUS = 1;
    public static final int LOOKUP_RARITY = 2;
    public static final int LOOKUP_COUNTING_METHOD = 3;
    public static final int LOOKUP_OBSCURITY = 4;
    
    protected static Settings settings;
    protected final Context ctx;

    private final int type;
    private final String id;
    private final String name;
    private final boolean isActive;
    private long lastUsed;
    /**
     * Holds all lookup types together. Filled lazily by getLookups; an empty list counts as not
     * loaded and triggers a reload from LookupDB.
     */
    private static ArrayList<Lookup> LOOKUPS; // cache
    
    /**
     * Construct new empty Lookup for not valid selections
     * 
     * @param ctx the context
     */
    public Lookup(Context ctx) {
        this.ctx = ctx;
        // This is the not-found result of every finder. isValid tells it apart from a real lookup
        // only by its empty id.
        type = 0;
        id = "";
        name = "";
        isActive = false;
        lastUsed = 0;
    }
    
    /**
     * Construct new Lookup with given values
     * 
     * @param ctx the context
     * @param type the lookup type
     * @param id the lookup id
     * @param name the name (translated)
     * @param isActive true for active lookups
     * @param lastUsed the last time the lookup was used
     */
    public Lookup (Context ctx, int type, String id, String name, 
            boolean isActive, long lastUsed) {
        this.ctx = ctx;
        this.type = type;
        this.id = id;
        this.name = name;
        this.isActive = isActive;
        this.lastUsed = lastUsed;
    }
    
    /**
     * With "recent" sort order, the most recently used comes first. Otherwise, or when lastUsed is
     * equal, lookups are ordered by id as converted with F.toIntSafe.
     */
    @Override
    public int compareTo(Lookup lookup) {
        
        if (lastUsed != lookup.getLastUsed()) {
            // Settings is static and created on first need, so every instance shares the one built
            // from the first context that gets here.
            if (settings == null) {
                settings = new Settings(ctx);
            }
            if (settings.getMethodsSortOrder().equals("recent")) {
                // Negated so the larger (newer) timestamp sorts first.
                return -Long.compare(lastUsed, lookup.lastUsed);
            }
        }
       
        return Integer.compare(F.toIntSafe(id), F.toIntSafe(lookup.id));
    }
    
    public String getId() {
        return id;
    }

    public int getIdAsInt() {
        return F.toIntSafe(id);
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return isActive;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    /**
     * Reads LOOKUPS without loading it, so the cache must already be filled. Changes only the
     * in-memory list, not the database.
     */
    public void setLastUsed() {
        lastUsed = System.currentTimeMillis();
        for (Lookup lookup : LOOKUPS) {
            // The cached entry may be a different instance with the same type and id, so it is
            // updated too.
            if (lookup.type == type && lookup.id.equals(id)) {
                lookup.lastUsed = lastUsed;
            }
        }
        // Re-sort so "recent" order reflects the new timestamp.
        Collections.sort(LOOKUPS);
    }
    
    /**
     * Get list of all Lookups for all types
     * 
     * @return array list of all Lookups
     */
    private static ArrayList<Lookup> getLookups(Context ctx) {
        // get lookup values from database
        if (LOOKUPS != null && !LOOKUPS.isEmpty()) {
            return LOOKUPS;
        }
        
        // The cache is sorted once, after all rows are read.
        LOOKUPS = new ArrayList<>();
        LookupDB lookupDB = new LookupDB(ctx);
        Cursor cursor = lookupDB.getLookups();
        while (cursor.moveToNext()) {
            LOOKUPS.add(new Lookup(
                    ctx,
                    cursor.getInt(cursor.getColumnIndexOrThrow("lookup_type")),
                    cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("is_active")) == 1,
                    cursor.getLong(cursor.getColumnIndexOrThrow("last_used"))
            ));
        }
        cursor.close();
        
        Collections.sort(LOOKUPS);
        return LOOKUPS;
    }

    /**
     * Get the default lookup for a species group
     * 
     * @param ctx the context
     * @param lookupType the lookup  type
     * @param speciesGroupId the species group id
     * @return default Lookup
     */
    public static Lookup getDefaultLookup(Context ctx, int lookupType, int speciesGroupId) {
       
        // A configured default count method wins. It applies only when
        // LOOKUP_COUNTING_METHOD is the lookupType asked for.
        if (settings == null) {
            settings = new Settings(ctx);
        }
        int id = settings.getDefaultCountMethodId(speciesGroupId);
        if (lookupType == LOOKUP_COUNTING_METHOD && id > 0) {
            return getLookupById(ctx, LOOKUP_COUNTING_METHOD, id);
        }
        
        // Otherwise the first lookup of the type, in cache sort order.
        for (Lookup lookup : getLookups(ctx)) {
            if (lookup.type == lookupType) {
                return lookup;
            }
        }
        
        return new Lookup(ctx);
    }
    
    /**
     * Get lookup by name
     * 
     * @param ctx the context
     * @param lookupType the lookup type
     * @param name the lookup name
     * @return lookup by name
     */
    public static Lookup getLookupByName(Context ctx, int lookupType, 
            String name) {
        for (Lookup lookup : getLookups(ctx)) {
            // Exact, case-sensitive name match.
            if (lookup.type == lookupType && lookup.name.equals(name)) {
                return lookup;
            }
        }
        
        return new Lookup(ctx);
    }
    
    /**
     * Get a lookup value by its ID
     * 
     * @param ctx the context
     * @param lookupType the lookup type
     * @param id the lookup value id
     * @return lookup by Id
     */
    public static Lookup getLookupById(Context ctx, int lookupType, int id) {
        // Matched as a decimal string, so 7 finds id "7" but not "07".
        return getLookupById(ctx, lookupType, Integer.toString(id));
    }
    
    /**
     * Get a lookup value by its ID
     * 
     * @param ctx the context
     * @param lookupType the lookup type
     * @param id the lookup id as a string
     * @return Lookup by Id
     */
    public static Lookup getLookupById(Context ctx, int lookupType, String id) {
        for (Lookup lookup : getLookups(ctx)) {
            if (lookup.type == lookupType && lookup.id.equals(id)) {
                return lookup;
            }
        }
        return new Lookup(ctx);
    }
    
    /**
     * Create string array with lookup names of a lookup type
     * 
     * @param ctx (context)
     * @param lookupType the lookup  type
     * @return lookup names of the lookup type
     */
    public static String[] getLookups(Context ctx, int lookupType) {
        
        // Order follows the cache sort order. getLookupIds uses the same filter, so names and ids
        // line up by index.
        ArrayList<String> lookups = new ArrayList<>();
        
        for (Lookup lookup : getLookups(ctx)) {
            if (lookup.type == lookupType) {
                lookups.add(lookup.name);
            }
        }
        return lookups.toArray(new String[lookups.size()]);
    }
    
    /**
     * Get all IDs of a specific lookup type
     * 
     * @param ctx the context
     * @param lookupType the lookup type
     * @return array with lookup-ids
     */
    public static String[] getLookupIds(Context ctx, int lookupType) {
        
        ArrayList<String> lookups = new ArrayList<>();
        for (Lookup lookup : getLookups(ctx)) {
            if (lookup.type == lookupType) {
                lookups.add(lookup.id);
            }
        }
        
        return lookups.toArray(new String[lookups.size()]);
    }
    
    /**
     * Check if an Lookup is valid or exist
     * 
     * @param ctx the context
     * @param lookupType the lookup  type
     * @param id the lookup id
     * @return true if lookup is valid
     */
    public static boolean isValid(Context ctx, int lookupType, int id) {
        // Any lookup not found comes from the one-argument constructor, whose id is empty.
        return !getLookupById(ctx, lookupType, id).getId().isEmpty();
    }
    
    /**
     * Clear LOOKUPS
     */
    public static void resetLookups() {
        // The next getLookups call reloads from the database.
        LOOKUPS = new ArrayList<>();
    }    
}
