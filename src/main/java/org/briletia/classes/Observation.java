/*
 * Represents one species observation and moves it between the database, an Android Parcel and
 * display text. An instance comes from a database id, from an open cursor, or from a Parcel; a new
 * record is filled with defaults, some of them taken from the user's Settings. save() derives year
 * and month from the date, upserts the row through ObservationDB and can add a track point through
 * TrackDB. Lookups such as region sets, species groups and display names go through the stored
 * Context, so ctx must be set before those methods are called. One Settings instance is cached
 * statically and shared by every instance.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.database.ObservationDB;
import org.briletia.database.TrackDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class Observation implements Parcelable {

    /**
     * Static cache built from the first Context passed to getSettings and reused for the rest of
     * the process.
     */
    private static transient Settings settings;
      
    /**
     * Returns the cached Settings, creating it on the first call; the ctx argument is ignored once
     * the cache exists.
     */
    private static Settings getSettings(Context ctx) {
        if (settings != null) return settings;
        
        settings = new Settings(ctx);

        return settings;
    }

    // region members
    private transient Context ctx;
    private int id;
    private String date; // yyyy-mm-dd
    private int year; // yyyy
    private int month; // mm
    private String time; // hh:mm:ss 
    /**
     * Hash built by RegionSet.hash from a region list id and a language code, as done in
     * getObservationFromCursor.
     */
    private String regionSetHash;
    private String hostRegionSetHash;
    private int speciesId;
    private int speciesGroupId;
    /**
     * Always passes through setNumber, so it holds whatever F.boundedInt makes of the value with
     * bounds 0 and Constants.MAX_ABUNDANCE.
     */
    private int number;
    private int countMethodId;
    /**
     * Raw gender code; getGender wraps it in a new Gender each time, and equals compares the raw
     * string.
     */
    private String gender;
    private int lifeStageId;
    private int activityId;
    private int methodId;
    private String remarks;
    private boolean escape;
    private boolean certain;
    /**
     * Marked transient but still carried by writeToParcel as latitude, longitude and accuracy;
     * altitude is not written.
     */
    private transient Coordinate location;
    private String speciesNameLocal;
    private String speciesNameSci;
    private int hostSpeciesId;
    private String uuid;
    private boolean uploaded;
    private String countryISO;
    private transient Coordinate observerLocation;
    private boolean embargo;
    private String embargoDate;
    private boolean obscure;
    private String originalSpeechText;
    private String locationName;
    private String transectUuid;
    // endregion

    public Observation(Context ctx, int id) {
        // Stored first because the database load and the default setters below both need it.
        this.ctx = ctx;
        
        boolean filled = false;
        
        // Only a positive id is looked up, so an id of zero or less always yields a new default
        // record.
        if (id > 0) {
            Cursor cursor = new ObservationDB(ctx).observationCursor(id);
            // An id with no matching row falls through to the defaults, keeping that id's place in
            // the database empty and resetting id to 0.
            if (cursor.moveToFirst()) {
                getObservationFromCursor(cursor);
                filled = true;
            }
            cursor.close();
        }
        
        
        if (!filled) {
            setId(0);
            setDate(Constants.dateFormatDate.format(F.today()));
            setTime(Constants.dateFormatTimeWithSeconds.format(F.today()));
            setRegionSetHash("");
            // Empty hash makes getHostRegionSet fall back to the all-species region set.
            setHostRegionList("");
            setSpeciesId(0);
            setSpeciesGroupId(0);
            setNumber(1);
            setCountMethodId(1);
            setGender("U");
            setMethodId(1);
            setLifeStageId(1);
            setActivityId(1);
            // Default remarks come from Settings, so a new observation starts with the user's
            // stored remark text.
            setRemarks(Observation.getSettings(ctx).getRemarks());
            setEscape(false);
            setCertain(true);
            // setLocation also clears the location name, and setLocationName writes through
            // ObservationDB using the current id, which is 0 at this point.
            setLocation(new Coordinate());
            setSpeciesNameLocal("");
            setSpeciesNameSci("");
            setHostSpeciesId(0);
            setUuid(F.getUUID());
            setUploaded(false);
            setCountryISO("");
            setObserverLocation(new Coordinate());
            setOriginalSpeechText("");
            setLocationName("");
            // Year and month stay 0 until save() derives them from the date string.
            setYear(0);
            setMonth(0);
            setTransectUuid("");
            
            //embargo
            if (Observation.getSettings(ctx).getEmbargoPeriod().equals("0")) {
                setEmbargo(false);
                setEmbargoDate("");
            } else if (Observation.getSettings(ctx).getEmbargoPeriod().equals("99")) {
                setEmbargo(true);
                setEmbargoDate(Observation.getSettings(ctx).getEmbargoDate());
            } else {
                setEmbargo(true);
                Calendar cal = Calendar.getInstance();

                // Periods 1 to 4 add one month, three months, one year or three years; any other
                // number adds nothing, so the embargo date becomes today. For example, period "2"
                // gives a date three months from now.
                switch (F.toIntSafe(Observation.getSettings(ctx).getEmbargoPeriod())) {
                    case 1:
                        cal.add(Calendar.MONTH, 1);
                        break;
                    case 2:
                        cal.add(Calendar.MONTH, 3);
                        break;
                    case 3:
                        cal.add(Calendar.YEAR, 1);
                        break;
                    case 4:
                        cal.add(Calendar.YEAR, 3);
                        break;
                }

                // Stored as a date-only string in the same format as the observation date.
                setEmbargoDate(Constants.dateFormatDate.format(cal.getTime()));
            }
            // obscured
            setObscure(Observation.getSettings(ctx).getAlwaysObscure());
        }
        
    }
    
    /**
     * Reads the row at the cursor's current position; the caller positions the cursor and closes
     * it.
     */
    public Observation(Context ctx, Cursor observationCursor) {
        this.ctx = ctx;
        
        getObservationFromCursor(observationCursor);
    }

    /**
     * Two observations are equal when species, activity, life stage, number and gender match; id,
     * date, place and uuid are not compared, so separate sightings can be equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean returnValue = false;

        if (o instanceof Observation) {
            Observation that = (Observation) o;

            if (getSpeciesId() == that.getSpeciesId()
                    && getActivityId() == that.getActivityId() 
                    && getLifeStageId() == that.getLifeStageId()
                    && getNumber() == that.getNumber() 
                    && getGender().equals(that.getGender())) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    @Override
    public int hashCode() {
        // Built from the fields equals compares, except gender.
        int result = getSpeciesId();
        result = 31 * result + getActivityId();
        result = 31 * result + getLifeStageId();
        result = 31 * result + getNumber();
        return result;
    }

    //region Parcelable
    protected Observation(Parcel in) {
        id = in.readInt();
        date = in.readString();
        time = in.readString();
        regionSetHash = in.readString();
        hostRegionSetHash = in.readString();
        speciesId = in.readInt();
        speciesGroupId = in.readInt();
        number = in.readInt();
        countMethodId = in.readInt();
        gender = in.readString();
        lifeStageId = in.readInt();
        methodId = in.readInt();
        activityId = in.readInt();
        remarks = in.readString();
        escape = in.readByte() != 0;
        certain = in.readByte() != 0;
        embargo = in.readByte() != 0;
        embargoDate = in.readString();
        obscure = in.readByte() != 0;
        speciesNameLocal = in.readString();
        speciesNameSci = in.readString();
        hostSpeciesId = in.readInt();
        uuid = in.readString();
        uploaded = in.readByte() != 0;
        countryISO = in.readString();
        originalSpeechText = in.readString();
        locationName = in.readString();
        year = in.readInt();
        month = in.readInt();
        // Accuracy was written as a double and is cast back to int, so an accuracy of 12 travels
        // as 12.0 and returns as 12.
        location = new Coordinate(in.readDouble(), in.readDouble(), (int) in.readDouble()); //lat + lon + accuracy
        observerLocation = new Coordinate(in.readDouble(), in.readDouble(), (int) in.readDouble()); // lat + lon + accuracy
        transectUuid = in.readString();
    }

    public static final Creator<Observation> CREATOR = new Creator<Observation>() {
        @Override
        public Observation createFromParcel(Parcel in) {
            return new Observation(in);
        }

        @Override
        public Observation[] newArray(int size) {
            return new Observation[size];
        }
    };
    //endregion

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(regionSetHash);
        dest.writeString(hostRegionSetHash);
        dest.writeInt(speciesId);
        dest.writeInt(speciesGroupId);
        dest.writeInt(number);
        dest.writeInt(countMethodId);
        dest.writeString(gender);
        dest.writeInt(lifeStageId);
        dest.writeInt(methodId);
        dest.writeInt(activityId);
        dest.writeString(remarks);
        dest.writeByte((byte) (escape ? 1 : 0));
        dest.writeByte((byte) (certain ? 1 : 0));
        dest.writeByte((byte) (embargo ? 1 : 0));
        dest.writeString(embargoDate);
        dest.writeByte((byte) (obscure ? 1 : 0));
        dest.writeString(speciesNameLocal);
        dest.writeString(speciesNameSci);
        dest.writeInt(hostSpeciesId);
        dest.writeString(uuid);
        dest.writeByte((byte) (uploaded ? 1 : 0));
        dest.writeString(countryISO);
        dest.writeString(originalSpeechText);
        dest.writeString(locationName);
        dest.writeInt(year);
        dest.writeInt(month);
        // getLatitude is called on the fields directly rather than through the null-safe getters,
        // so location and observerLocation must be non-null when parcelling.
        dest.writeDouble(location.getLatitude());
        dest.writeDouble(location.getLongitude());
        dest.writeDouble(location.getAccuracy());
        dest.writeDouble(observerLocation.getLatitude());
        dest.writeDouble(observerLocation.getLongitude());
        dest.writeDouble(observerLocation.getAccuracy());
        dest.writeString(transectUuid);
    }

    // public member functions
    public void getObservationFromCursor(Cursor c) {
        this.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
        this.setDate(c.getString(c.getColumnIndexOrThrow("date")));
        this.setTime(c.getString(c.getColumnIndexOrThrow("time")));
        
        String language_iso =c.getString(c.getColumnIndexOrThrow("language_iso"));
        // The stored hash combines the list id with its language code, so the same list id with
        // another language gives a different region set.
        String regionSetHash = RegionSet.hash(c.getInt(c.getColumnIndexOrThrow("region_list_id")), language_iso);
        String hostLanguageIso = c.getString(c.getColumnIndexOrThrow("host_language_iso"));
        String hostRegionSetHash = RegionSet.hash(c.getInt(c.getColumnIndexOrThrow("host_region_list_id")), hostLanguageIso);
        
        this.setRegionSetHash(regionSetHash);
        this.setHostRegionList(hostRegionSetHash);

           
        this.setSpeciesId(c.getInt(c.getColumnIndexOrThrow("species_id")));
        this.setSpeciesGroupId(c.getInt(c.getColumnIndexOrThrow("species_group_id")));
        // Number is read as text and converted by F.toIntSafe, then passes through setNumber like
        // any other assignment.
        this.setNumber(F.toIntSafe(c.getString(c.getColumnIndexOrThrow("number"))));
        this.setCountMethodId(c.getInt(c.getColumnIndexOrThrow("countmethod_id")));
        // Setters here run before location is assigned; setLocationName at the end of this block
        // writes the name through ObservationDB under the id set above.
        this.setGender(c.getString(c.getColumnIndexOrThrow("gender")));
        this.setLifeStageId(c.getInt(c.getColumnIndexOrThrow("life_stage_id")));
        this.setMethodId(c.getInt(c.getColumnIndexOrThrow("method_id")));
        this.setActivityId(c.getInt(c.getColumnIndexOrThrow("activity_id")));
        this.setRemarks(c.getString(c.getColumnIndexOrThrow("remarks")));
        this.setEscape(c.getInt(c.getColumnIndexOrThrow("is_escape")) == 1);
        this.setCertain(c.getInt(c.getColumnIndexOrThrow("is_certain")) == 1);
        this.setEmbargo(c.getInt(c.getColumnIndexOrThrow("has_embargo")) == 1);
        this.setEmbargoDate(c.getString(c.getColumnIndexOrThrow("embargo_date")));
        this.setObscure(c.getInt(c.getColumnIndexOrThrow("obscure")) == 1);
        this.setSpeciesNameLocal(c.getString(c.getColumnIndexOrThrow("species_name_local")));
        this.setSpeciesNameSci(c.getString(c.getColumnIndexOrThrow("species_name_scientific")));
        this.setUuid(c.getString(c.getColumnIndexOrThrow("uuid")));
        this.setLocationName(c.getString(c.getColumnIndexOrThrow("location_name")));
        this.setTransectUuid(c.getString(c.getColumnIndexOrThrow("transect_uuid")));
        
        // Year and month columns are optional; without them they are cut from the date string,
        // with characters 0 to 3 giving the year and 5 to 6 the month.
        try {
            year = c.getInt(c.getColumnIndexOrThrow("year"));
            month = c.getInt(c.getColumnIndexOrThrow("month"));
        } catch (Exception ignored) {
            //date is in 'yyyy-MM-dd' format
            year = F.toIntSafe(getDate().substring(0,4));
            month = F.toIntSafe(getDate().substring(5,7)); 
        }

        // Host species, country and observer location are optional; a missing column is logged and
        // the field keeps its earlier value.
        try {
            this.setHostSpeciesId(c.getInt(c.getColumnIndexOrThrow("host_species_id")));
        } catch (Exception e) {
            F.debugLog(ctx, "setHostId", e);
        }
        this.setUploaded(c.getInt(c.getColumnIndexOrThrow("is_uploaded")) == 1);

        try {
            this.setCountryISO(c.getString(c.getColumnIndexOrThrow("country_iso")));
        } catch (Exception e) {
            F.debugLog(ctx, "setCountryISO", e);
        }

        
        // Accuracy is read as a string and converted, so a non-numeric stored value goes through
        // F.toIntSafe.
        double observationLat = c.getDouble(c.getColumnIndexOrThrow("lat"));
        double observationLon = c.getDouble(c.getColumnIndexOrThrow("lon"));
        String observationAccuracyString = c.getString(c.getColumnIndexOrThrow("accuracy"));
        // Assigned directly: setLocation would clear the location name read above.
        this.location = new Coordinate(observationLat, observationLon, F.toIntSafe(observationAccuracyString));
        try {
            double lat = c.getDouble(c.getColumnIndexOrThrow("observer_lat"));
            double lon = c.getDouble(c.getColumnIndexOrThrow("observer_lon"));
            String observerAccuracyString = c.getString(c.getColumnIndexOrThrow("observer_accuracy"));
            this.setObserverLocation(new Coordinate(lat, lon, F.toIntSafe(observerAccuracyString)));
        } catch (Exception e) {
            F.debugLog(ctx, "setObserverLocation", e);
        }

        this.setTransectUuid(c.getString(c.getColumnIndexOrThrow("transect_uuid")));
    }

    /**
     * Adds a single space separator only when remarks already have text, so an empty remark field
     * gets the new text without a leading space.
     */
    public void addRemark(String remark) {
        String space = "";
        if (remarks.length() > 0) {
            space = " ";
        }

        setRemarks(remarks + space + remark);
    }
    
    /**
     * Every condition must hold; the accuracy limit from Settings is skipped when
     * acceptHighDeviation is true. For example, accuracy 50 with a maximum deviation of 25 fails
     * unless the flag is set.
     */
    public boolean isValid(boolean acceptHighDeviation) {
        return getLocation().isValid(ctx)
                && getSpeciesId() > 0
                && F.validDate(getDate())
                && F.validTime(getTime())
                && F.validAbundance(getNumber())
                && (acceptHighDeviation 
                || (getLocation().getAccuracy() <= getSettings(ctx).getMaxDeviation()));
    }

    @Override
    public String toString() {
        // Certain observations end with a trailing space, and uncertain ones end with a space and
        // "?".
        return this.getNumber() 
                + " " + this.getSpeciesNameLocal() + " " 
                + (this.isCertain() ? "" : "?");
    }


    /**
     * Generates a description consisting of the number, the species name and the non-default attributes,
     * optionally preceded by date and time. If certain is false, the uncertain text is appended.
     * @param ctx Context
     * @param includeDateAndTime whether to start with date and time
     * @return String
     */
    public String toStringExtended(Context ctx, boolean includeDateAndTime) {

        StringBuilder builder = new StringBuilder();
        
        if (includeDateAndTime) {
            builder.append(date);
            
            if (time != null && !time.isEmpty())
                builder.append(" ").append(time);
            
            builder.append(" ");
        } 
        
        // Each attribute below is added only when its name differs from the default for the
        // species group, so defaults stay silent. For example, three of a species with default
        // activity and method but a non-default life stage named L give "3 name L".
        builder.append(this.getNumber()).append(" ").append(this.getSpeciesNameLocal()).append(" ");

        String activity = Activity.getActivityById(ctx, activityId).getName();
        if (!activity.equals(Activity.getDefaultActivity(ctx, this.getSpeciesGroupId(), false, false, 0).getName())) {
            builder.append(activity).append(" ");
        }

        String lifeStage = LifeStage.getLifeStageById(ctx, lifeStageId).getName();
        if (!lifeStage.equals(LifeStage.getDefaultLifeStage(ctx, this.getSpeciesGroupId(), false).getName())) {
            builder.append(lifeStage).append(" ");
        }

        String method = Method.getMethodById(ctx, methodId).getName();
        if (!method.equals(Method.getDefaultMethod(ctx, this.getSpeciesGroupId(), false).getName())) {
            builder.append(method).append(" ");
        }

        // The raw gender code is printed, not a translated name, and only when the Gender reports
        // it is not unknown.
        Gender gender = new Gender(ctx, this.gender);
        if (!gender.isUnknown()) {
            builder.append(this.gender).append(" ");
        }

        if (!certain) {
            builder.append(ctx.getString(R.string.UNCERTAIN));
        }

        // Trim removes the trailing space left by the last appended part.
        return builder.toString().trim();
    }

    //region get/set
    public String getLanguageIso() {
        RegionSet r = RegionSet.getRegionSetByHash(ctx, regionSetHash);
        return r == null ? "" : r.getLanguageIso();
    }

    public RegionSet getRegionSet() {
        return RegionSet.getRegionSetByObservation(ctx, this);
    }

    public RegionSet getHostRegionSet() {
        RegionSet hostRegionSet = RegionSet.getRegionSetByHash(ctx, hostRegionSetHash);
        if (hostRegionSet == null) hostRegionSet = RegionSet.allSpeciesRegionset(ctx);
        return hostRegionSet;
    }
    
    /**
     * Uses the explicit group id when positive, otherwise the species' group, otherwise the region
     * set: 0 for a general list, else that set's group or list id.
     */
    public int getSpeciesGroupId() {
        if (this.speciesGroupId > 0) {
            return this.speciesGroupId;
        } else if (this.speciesId > 0) {
            return Species.getSpeciesGroupId(ctx, speciesId);
        } else {
            RegionSet regionSet = RegionSet.getRegionSetByObservation(ctx, this);
            if (regionSet.isGeneralList()) {
                return 0;
            } else {
                return regionSet.getSpeciesGroupOrRegionListId(); 
            }
        }
    }
    
    public String getCountryISO() {
        return countryISO;
    }

    /**
     * The name is cleared when the new location is null or not equal to the old one, which by way
     * of setLocationName also writes the empty name to the database.
     */
    public void setLocation(Coordinate location) {
        if (location == null || !location.equals(this.location)) {
            this.setLocationName("");
        }
        this.location = location;
    }

    /**
     * Saves with overwrite on.
     */
    public int save(boolean doTrack) {
        return save(doTrack, true);
    }
    
    /**
     * Year and month are recomputed from the date on every save; a null or too-short date throws
     * inside substring, which is logged and makes save return 0 without writing.
     */
    public int save(boolean doTrack, boolean overwrite) {
        try {
            year = F.toIntSafe(this.date.substring(0,4));
            month = F.toIntSafe(this.date.substring(5,7));
        } catch (Exception e) {
            F.debugLog(ctx, "save", e);
            return 0;
        }
        // The id returned by the upsert replaces this object's id, so a new record gets its
        // database id here.
        int id = new ObservationDB(ctx).upsert(this, doTrack, false, overwrite);
        this.setId(id);
        
        // A track point is added only when tracking is requested and transect recording is enabled
        // in Settings.
        if (doTrack && getSettings(ctx).getDoTransect()) {
            // Date and time are joined into one string and parsed with a fixed root-locale
            // pattern, so a time without seconds fails to parse and no track point is written.
            String dateTime = getDate() + "T" + getTime() ;
            String pattern = "yyyy-MM-dd'T'HH:mm:ss";
            SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ROOT);
            
            try {
                if (getObserverLocation() != null) {
                    Date d = df.parse(dateTime);
                    if (d != null) {
                        long timestamp = d.getTime();

                        TrackDB trackDB = new TrackDB(ctx);

                        trackDB.insertFromObservation(
                                getObserverLocation().getLatitude(),
                                getObserverLocation().getLongitude(),
                                getObserverLocation().getAltitude(),
                                getObserverLocation().getAccuracy(),
                                timestamp
                        );
                    }
                }
            } catch (Exception e) {
                // Track failures are only logged; the observation itself is already saved and its
                // id is still returned.
                F.debugLog(ctx, "saveObservation track", e);
            }
        }
        
        return id;
    }

    // getters and setters
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getRegionSetHash() {
        return regionSetHash;
    }

    public void setRegionSetHash(String regionSetHash) {
        this.regionSetHash = regionSetHash;
    }

    public void setHostRegionList(String hostRegionSetHash) {
        this.hostRegionSetHash = hostRegionSetHash;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public void setSpeciesId(int speciesId) {
        this.speciesId = speciesId;
    }

    public void setSpeciesGroupId(int speciesGroupId) {
        this.speciesGroupId = speciesGroupId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        // Clamping happens on every write, including cursor and default assignments, but not in
        // the Parcel constructor, which sets the field directly.
        this.number = F.boundedInt(number, 0, Constants.MAX_ABUNDANCE);
    }

    public int getCountMethodId() {
        return countMethodId;
    }

    public void setCountMethodId(int countMethodId) {
        this.countMethodId = countMethodId;
    }

    public Gender getGender() {
        return new Gender(ctx, this.gender);
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getLifeStageId() {
        return lifeStageId;
    }

    public void setLifeStageId(int lifeStageId) {
        this.lifeStageId = lifeStageId;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public boolean isEscape() {
        return escape;
    }

    public void setEscape(boolean escape) {
        this.escape = escape;
    }

    public boolean isCertain() {
        return certain;
    }

    public void setCertain(boolean certain) {
        this.certain = certain;
    }

    /**
     * Embargo flag and date are set together by the default constructor; a false flag pairs with
     * an empty date.
     */
    public boolean hasEmbargo() {return embargo;}

    public void setEmbargo(boolean embargo) {this.embargo = embargo;}

    public String getEmbargoDate() {return embargoDate;}

    public void setEmbargoDate(String embargoDate) {this.embargoDate = embargoDate;}

    public boolean isObscured() {return obscure;}

    public void setObscure(boolean obscure) {this.obscure = obscure;}

    /**
     * Returns a new empty Coordinate when none is set, without storing it, so changes to that
     * returned object are lost.
     */
    public Coordinate getLocation() {
        return location==null? new Coordinate() : location;
    }

    public String getSpeciesNameLocal() {
        return speciesNameLocal;
    }

    public void setSpeciesNameLocal(String speciesNameLocal) {
        this.speciesNameLocal = speciesNameLocal;
    }

    public String getSpeciesNameSci() {
        return speciesNameSci;
    }

    public void setSpeciesNameSci(String speciesNameSci) {
        this.speciesNameSci = speciesNameSci;
    }

    public int getHostSpeciesId() {
        return hostSpeciesId;
    }

    public void setHostSpeciesId(int hostSpeciesId) {
        this.hostSpeciesId = hostSpeciesId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String observationUuid) {
        this.uuid = observationUuid;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCountryISO(String countryISO) {
        this.countryISO = countryISO;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public Context getCtx() {
        return ctx;
    }

    /**
     * Same null handling as getLocation: a fresh empty Coordinate that is not kept.
     */
    public Coordinate getObserverLocation() {
        return observerLocation==null? new Coordinate() : observerLocation;
    }

    public void setObserverLocation(Coordinate observerLocation) {
        this.observerLocation = observerLocation;
    }

    public int getMethodId() {
        return methodId;
    }

    public void setMethodId(int methodId) {
        this.methodId = methodId;
    }

    public void setOriginalSpeechText(String originalSpeechText) {this.originalSpeechText = originalSpeechText;}

    public String getLocationName() {
        return locationName;
    }

    /**
     * Null and unchanged names are ignored; any other name is stored and written at once through
     * ObservationDB under the current id, so the id should be set first.
     */
    public void setLocationName(String locationName) {
        if (locationName != null && (this.locationName == null || !this.locationName.equals(locationName))){
            this.locationName = locationName;
            new ObservationDB(ctx).setLocationName(getId(), this.locationName);
        }
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public String getTransectUuid() {
        return transectUuid;
    }

    public void setTransectUuid(String transectUuid) {
        this.transectUuid = transectUuid;
    }

    /**
     * Copies through a Parcel round trip, so the copy holds exactly the parcelled fields: no
     * Context and no altitude.
     */
    public static Observation copy(Observation observation) {
        Parcel parcel = Parcel.obtain();
        observation.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0);
        Observation result = Observation.CREATOR.createFromParcel(parcel);
        // Returns the parcel to the system pool once the copy has been built.
        parcel.recycle();
        return result;
    }

    public JSONArray getPhotos() {
        return getMultiMedia("photo");
    }

    public JSONArray getSounds() {
        return getMultiMedia("sound");
    }
    
    /**
     * Looks in the named folder and then in "archive" for files whose name contains this
     * observation's uuid, and reports each match with its folder name.
     */
    private JSONArray getMultiMedia(final String folder){
        JSONArray jsonArray = new JSONArray();
        
        try {
            ArrayList<String> folders = new ArrayList<String>() {{
                add(folder);
                add("archive");
            }};
            for (String f: folders) {
                File[] listFiles = new File(F.getDir(ctx,f)).listFiles();
                // A folder that cannot be listed ends the scan and returns the matches found so
                // far, so "archive" is skipped when the first folder fails.
                if (listFiles == null) return jsonArray;
                
                for (File file: listFiles) {
                    if (file.getName().contains(uuid)) {
                        JSONObject item = new JSONObject();
                        item.put("folder_name", f);
                        item.put("filename", file.getName());
                        
                        jsonArray.put(item);
                    }
                }
            }
        } catch (Exception e) {
            // Any error is logged with folder and uuid, and the entries collected before it are
            // still returned.
            F.debugLog(ctx, "getMultiMedia: " + folder + ", " + uuid, e);
        }
        return jsonArray;
    }

    /**
     * Resolves the species within this observation's region set, so the same species id can give a
     * different record under another region set.
     */
    public Species getSpecies() {
        return Species.getSingleSpecies(ctx, getRegionSet(), getSpeciesId());
    }
    
    //endregion
}
