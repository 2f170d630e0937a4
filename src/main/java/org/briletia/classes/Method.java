package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import org.briletia.database.RegionDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * Method class
 * When inside a map the observer  can ask BrileTia which counting methods are 
 * available
 * Depends on: BaseAttribute, RegionDB, Settings
 */

public class Method extends BaseAttribute implements Comparable<Method> {
    
    /**
     * Never null. An empty list means not loaded yet; getMethods fills it on first use.
     */
    private static ArrayList<Method> METHODS = new ArrayList<>(); // cached methods (METHOD CLASS)
        
    private final int speciesGroupId;
    private final int methodId;
        
    /**
    * Construct new Method with given values
    * 
    * @param ctx the context
    * @param speciesGroupId the species group id
    * @param methodId the method id
    * @param name the name (translated)
    * @param order number to order the display
    * @param lastUsed last used
    * @param isDefault is default
    * @param isActive is active
    */
    public Method (Context ctx, int speciesGroupId, int methodId, String name, 
            int order, long lastUsed, boolean isDefault, boolean isActive) {
        super(ctx, name, order, lastUsed, isDefault, isActive);
        this.speciesGroupId = speciesGroupId;
        this.methodId = methodId;
    }
    
    /**
     * Method ordering
     * 1: first default methods
     * 2: ordering on lastUsage or order
     * 
     * @param r method to compare with
     * @return int
     */
    @Override
    public int compareTo(Method r) {

        // default methods first
        if (isDefault != r.isDefault) {
            // Negated so default methods (true) sort before the rest.
            return -Boolean.compare(isDefault, r.isDefault);
            
        }
        
        // the rest is sorted on recent used first or order
        if (lastUsed != r.lastUsed && settings.getMethodsSortOrder().equals("recent")) {
            return -Long.compare(lastUsed, r.lastUsed);
        }
        return Integer.compare(order, r.order);
    }
    
    @Override
    public String toString() {
        return methodId + " " + name + " " + 
                (isDefault ? "default" : ""); 
    }
    
    public int getSpeciesGroupId() {
        return speciesGroupId;
    }

    public int getMethodId() {
        return methodId;
    }
    
    /**
     * Sets the time on this instance and on the cached method with the same id, then stores
     * the cached method in the database and re-sorts the cache.
     */
    public void setLastUsed() {
        lastUsed = System.currentTimeMillis();
        getMethodById(ctx, getMethodId()).lastUsed = lastUsed;
        updateMethodLastUsed(ctx, getMethodId());
    }
    
    /**
     * Create an empty Method object
     * 
     * @param ctx the context
     * @return unknown method
     */
    private static Method unknownMethod(Context ctx) {
        // Ids 0 and species group 0 mark the not-found result.
        return new Method(ctx, 0, 0, "", 0, 0, false, false);
    }
    
    /**
     * Load list of all methods from the database
     * 
     * @param ctx the context
     * @return method list
     */
    public static ArrayList<Method> getMethods(Context ctx) {
        
        // A non-empty cache is returned as is, so database changes show up only after
        // resetMethods.
        if (!METHODS.isEmpty()) {
            return METHODS;
        }
       
        RegionDB regionDB = new RegionDB(ctx);
        Cursor cursor = regionDB.getMethods();
        while (cursor.moveToNext()) {
            METHODS.add(new Method(
                    ctx,
                    cursor.getInt(cursor.getColumnIndexOrThrow("species_group_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("method_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("ordering")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("last_used")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("is_default")) == 1,
                    cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1
            ));
        }
        cursor.close();
        
        // Sorted once on load; updateMethodLastUsed re-sorts after a change.
        Collections.sort(METHODS);
        return METHODS;
    }

    /**
     * Update method last used
     * 
     * @param context the context
     * @param methodId the method id
     */
    private static void updateMethodLastUsed(Context context, int methodId) {
        
        Method method = getMethodById(context, methodId);
        int index = getMethods(context).indexOf(method);
        // Does nothing when the id is not in the cache.
        if (index < 0 || method == null) {
            return;
        }
        
        getMethods(context).set(index, method);
        
        // Re-sort so "recent" order reflects the new timestamp before the database write.
        Collections.sort(METHODS);
        
        RegionDB regionDB = new RegionDB(context);
        // The timestamp written is the one held by the cached method for this id.
        regionDB.updateMethodLastUsed(method.methodId, method.lastUsed);
    }
    
    public static Method getMethodById(Context ctx, int methodId) {
        // Species group 0 disables the fallback, so an unknown id gives the unknown method.
        return getMethodById(ctx, methodId, 0);
    }
    
    /**
     * Get a method by id
     * 
     * @param ctx the context
     * @param methodId the method id
     * @param speciesgroup in case no method is found the first default method
     * of the species group will be returned
     * @return method by Id
     */
    public static Method getMethodById(Context ctx, int methodId, 
            int speciesgroup) {

        ArrayList<Method> methods = getMethods(ctx);
        for (int i = 0; i < methods.size(); i++ ) {
            if (methods.get(i).methodId == methodId) {
                return methods.get(i);
            }
        }
        
        // With a species group given, a missing id falls back to the default method, preferring
        // the user's configured one.
        return speciesgroup == 0 ? 
                unknownMethod(ctx) : getDefaultMethod(ctx, speciesgroup, true);
    }
    
    public static Method getMethod(Context ctx, int speciesgroup, String name) {
        return getMethod(ctx, speciesgroup, name, true);
    }
    
    /**
     * Get method by name
     * 
     * @param ctx the context
     * @param speciesGroupId the species group id
     * @param name the method name
     * @param getUsersDefaultIfNoGroup return user's default method if the 
     * method is not found, else the species group's default method
     * @return the method
     */
    public static Method getMethod(Context ctx, int speciesGroupId, 
            String name, boolean getUsersDefaultIfNoGroup) {

        ArrayList<Method> methods = getMethods(ctx);
        for (int i = 0; i < methods.size(); i++ ) {
            Method method = methods.get(i);
            // Same species group and case-insensitive name, so "transect" finds "Transect".
            if (method.speciesGroupId == speciesGroupId && 
                    method.name.equalsIgnoreCase(name)) { // find name ignore case
                return methods.get(i);
            }
        }
        return getDefaultMethod(ctx, speciesGroupId, 
                getUsersDefaultIfNoGroup);
    }

    /**
     * Get default method of the species group
     * 
     * @param ctx the context
     * @param speciesGroupId the species group id
     * @param getUsersDefaultIfNoGroup true to first use the user's default method
     * @return default Method
     */
    public static Method getDefaultMethod(Context ctx, int speciesGroupId, boolean getUsersDefaultIfNoGroup) {

        // The user's configured default id, if above 0, wins. It is looked up by id alone, without
        // checking that it belongs to speciesGroupId.
        if (getUsersDefaultIfNoGroup) {
            if (settings == null) {
                settings = new Settings(ctx);
            }
            int id = settings.getDefaultMethodId(speciesGroupId);
            if (id > 0) {
                return getMethodById(ctx, id);
            }
        }

        // Otherwise the first method of the group flagged default, in cache sort order.
        ArrayList<Method> methods = getMethods(ctx);
        for (int i = 0; i < methods.size(); i++ ) {
            Method method = methods.get(i);
            if (method.speciesGroupId == speciesGroupId && method.isDefault) {
                return method;
            }
        }
        return unknownMethod(ctx);
    }
    
    /**
     * Count the number of available methods
     * 
     * @param ctx the context
     * @return number of available methods
     */
    public static int count(Context ctx) {
        F.debugLog(ctx, "count methods");
        return getMethods(ctx).size();
    }

    /**
     * Create string array with method names of a species group
     * 
     * @param ctx the context
     * @param speciesGroupId the species group id
     * @param includeInactive false to only include active methods
     * @return method names of a species group
     */
    public static String[] getMethodNames(Context ctx, int speciesGroupId, 
            boolean includeInactive) {
        
        ArrayList<String> methods = new ArrayList<>();
        for (Method method : getMethods(ctx)) {
            // Inactive methods are included only when includeInactive is true.
            if (method.speciesGroupId == speciesGroupId &&
                    (method.isActive || includeInactive)) {
                methods.add(method.name);
            }
        }
        
        return methods.toArray(new String[methods.size()]);
    }
        
    /**
     * Get all IDs of a specific species group
     * 
     * @param ctx the context
     * @param speciesGroupId the species group id
     * @param includeInactive false to only include active methods
     * @return array with method-ids
     */
    public static String[] getMethodIds(Context ctx, int speciesGroupId, 
            boolean includeInactive) {

        // Same filter and order as getMethodNames, so ids and names line up by index.
        ArrayList<String> methods = new ArrayList<>();
        for (Method method : getMethods(ctx)) {
            if (method.speciesGroupId == speciesGroupId &&
                    (method.isActive || includeInactive)) {
                methods.add(Integer.toString(method.methodId));
            }
        }
        
        return methods.toArray(new String[methods.size()]);
    }
    
    /**
     * Get active NON default methodIds
     * 
     * @param ctx (context)
     * @return array of not default methodIds
     */
     public static ArrayList<Integer> getNonDefaultMethodIds(Context ctx) {
        ArrayList<Integer> methodIds = new ArrayList<>();

        for (Method method : getMethods(ctx)) {
            // Across all species groups.
            if (method.isActive && !method.isDefault) {
                methodIds.add(method.getMethodId());
            }
        }

        return methodIds;
    }
    
    /**
     * Clear METHOD cache
     */
    public static void resetMethods() {
        // The next getMethods call reloads from the database.
        METHODS = new ArrayList<>();
    }

    /**
     * Check if an method exist
     * 
     * @param ctx the context
     * @param speciesGroupId the species group id
     * @param methodId the method id
     * @return false not valid
     */
    public static boolean isValid(Context ctx, int speciesGroupId, int methodId) {
        // True only when the method found by id belongs to the given species group.
        return getMethodById(ctx, methodId).getSpeciesGroupId() == speciesGroupId;
    }
}
