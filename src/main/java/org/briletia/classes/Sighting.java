/*
 * Holds one recorded species observation (count, date, time, place, embargo, upload state) and
 * moves it between the sightings database, user settings and Android parcels. A sighting is built
 * either from a cursor row through getSightingFromCursor, or as a fresh record whose defaults and
 * embargo date come from Settings. save derives year and month from the date string and writes the
 * record through SightingsDB. When asked, it also adds the observer position to the track log and
 * updates the life list. writeToParcel and the Parcel constructor must read and write fields in
 * the same order; copy relies on that pair to clone a sighting.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.database.SightingsDB;
import org.briletia.database.SpeciesDB;
import org.briletia.database.TrackDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class Sighting implements Parcelable {
    private int id;
    private String date;
    private String time;
    private int langId;
    private int groupId;
    private int speciesId;
    private int number;
    private int countmethodeId;
    private String gender;
    private int plumageId;
    private int methodId;
    private int activityId;
    private String remarks;
    private boolean escape;
    private boolean certain;
    private boolean embargo;
    private String embargoDate;
    private boolean obscure;
    private String speciesNameLocal;
    private String speciesNameSci;
    private int hostId;
    private String uuid;
    private boolean uploaded;
    private String countryISO;
    /**
     * Both coordinates are written to and read from parcels by hand, as latitude and longitude
     * only; accuracy and height are not carried across a parcel.
     */
    private transient Coordinate location;
    private transient Coordinate observerLocation;
    private String originalSpeechText;
    private String locationName;

    /**
     * Used by isValid, getSpeciesgroupId, save and the debug logging. It is not written to
     * parcels, so a sighting rebuilt from a parcel has no context until setCtx is called.
     */
    private transient Context ctx;

    /**
     * Derived from the date string in save, or read from the year and month columns when the
     * cursor has them.
     */
    private int year;
    private int month;

    /**
     * Loads the row for SightingId when the id is positive and the cursor finds it; otherwise
     * builds a new, unsaved sighting with id 0. The cursor is requested even for id 0, and both
     * the cursor and the database are closed at the end on either path.
     */
    public Sighting(Context currentContext, int SightingId, int uuidChars) {
        this.setCtx(currentContext);
        // prefs
        Settings settings = new Settings(currentContext);
        // databases
        SightingsDB sightingsDB = new SightingsDB(currentContext);
        sightingsDB.open();
        Cursor sc = sightingsDB.sightingCursor(SightingId);
        if (SightingId > 0 && sc.moveToFirst()) {
            this.getSightingFromCursor(sc);
        } else {
            // sighting does not exist, so make a new one
            this.setId(0);
            this.setDate("");
            this.setTime("");
            this.setLangId(0);
            this.setGroupId(0);
            this.setSpeciesId(0);
            this.setNumber(1);
            this.setCountmethodeId(1);
            this.setGender("onbekend");
            this.setMethodId(1);
            this.setPlumageId(1);
            this.setActivityId(1);
            // The default remark text comes from Settings, so every new sighting starts with the
            // user's stored remark.
            this.setRemarks(settings.getRemarks());
            this.setEscape(false);
            this.setCertain(true);
            this.setLocation(new Coordinate());
            this.setSpeciesNameLocal("");
            this.setSpeciesNameSci("");
            this.setHostId(0);
            // uuidChars is passed straight to F.getUUID together with an empty string.
            this.setUuid(F.getUUID(currentContext, uuidChars, ""));
            this.setUploaded(false);
            this.setCountryISO("");
            this.setObserverLocation(new Coordinate());
            this.setOriginalSpeechText("");
            this.setLocationName("");
            this.setYear(0);
            this.setMonth(0);

            // determine embargo date
            String embargoPeriod = settings.getEmbargoPeriod();
            if (embargoPeriod.equals("0")) {
                this.setEmbargo(false);
                this.setEmbargoDate("");
            } else if (embargoPeriod.equals("99")) {
                this.setEmbargo(true);
                this.setEmbargoDate(settings.getEmbargoDate());
            } else {
                this.setEmbargo(true);
                Calendar embargo = Calendar.getInstance();
                // Code 1 adds one month, code 2 three months, code 3 one year and code 4 three
                // years. For example, code "3" on a new sighting sets the embargo date one year
                // after creation. Any other code leaves the calendar at the current moment, so the
                // embargo ends today while the flag stays true.
                switch (F.toIntSafe(embargoPeriod)) {
                    case 4:
                        embargo.add(Calendar.YEAR, 3);
                        break;
                    case 3:
                        embargo.add(Calendar.YEAR, 1);
                        break;
                    case 2:
                        embargo.add(Calendar.MONTH, 3);
                        break;
                    case 1:
                        embargo.add(Calendar.MONTH, 1);
                }
                this.setEmbargoDate(Constants.df.format(embargo.getTime()));
            }
            // The obscure flag is only taken from settings for new sightings; loaded rows keep
            // their stored value.
            this.setObscure(settings.getAlwaysObscure());
        }
        sc.close();
        sightingsDB.close();
    }

    public Sighting(Context currentContext, Cursor sc) {
        this.setCtx(currentContext);
        this.getSightingFromCursor(sc);
    }

    /**
     * Maps Dutch-named columns onto the fields. Boolean columns are stored as strings and pass
     * through F.string2boolean. The count is read as a string, parsed with F.toIntSafe, and then
     * goes through setNumber, which applies the count limits.
     */
    public void getSightingFromCursor(Cursor sc) {
        this.setId(sc.getInt(sc.getColumnIndex("_id")));
        this.setDate(sc.getString(sc.getColumnIndex("datum")));
        this.setTime(sc.getString(sc.getColumnIndex("tijd")));
        this.setLangId(sc.getInt(sc.getColumnIndex("taalid")));
        this.setGroupId(sc.getInt(sc.getColumnIndex("groepid")));
        this.setSpeciesId(sc.getInt(sc.getColumnIndex("soortid")));
        this.setNumber(F.toIntSafe(sc.getString(sc.getColumnIndex("aantal"))));
        this.setCountmethodeId(sc.getInt(sc.getColumnIndex("countmethod")));
        this.setGender(sc.getString(sc.getColumnIndex("geslacht")));
        this.setPlumageId(sc.getInt(sc.getColumnIndex("kleedid")));
        this.setMethodId(sc.getInt(sc.getColumnIndex("methodid")));
        this.setActivityId(sc.getInt(sc.getColumnIndex("activiteitid")));
        this.setRemarks(sc.getString(sc.getColumnIndex("bijzonderheden")));
        this.setEscape(F.string2boolean(sc.getString(sc.getColumnIndex("exoot"))));
        this.setCertain(F.string2boolean(sc.getString(sc.getColumnIndex("zeker"))));
        this.setEmbargo(F.string2boolean(sc.getString(sc.getColumnIndex("embargo"))));
        this.setEmbargoDate(sc.getString(sc.getColumnIndex("embargodatum")));
        this.setObscure(F.string2boolean(sc.getString(sc.getColumnIndex("vervagen"))));
        this.setSpeciesNameLocal(sc.getString(sc.getColumnIndex("soortnaam")));
        this.setSpeciesNameSci(sc.getString(sc.getColumnIndex("soortnaam_ws")));
        this.setUuid(sc.getString(sc.getColumnIndex("uuid")));
        this.setLocationName(sc.getString(sc.getColumnIndex("location_name")));

        // columns may be missing; fall back to the date
        try {
            this.setYear(sc.getInt(sc.getColumnIndex("year")));
            this.setMonth(sc.getInt(sc.getColumnIndex("month")));
        } catch (Exception e) {
            // The fallback reads characters 0 to 3 of the date as the year and 5 to 6 as the
            // month. A date shaped "YYYY-MM-DD" gives both parts; a date shorter than seven
            // characters throws here, out of this method.
            this.setYear(F.toIntSafe(getDate().substring(0, 4)));
            this.setMonth(F.toIntSafe(getDate().substring(5, 7)));
        }

        // column may be missing
        try {
            // When the column is missing, hostId keeps its previous value, 0 for a fresh object,
            // and the exception is only logged.
            this.setHostId(sc.getInt(sc.getColumnIndex("hostid")));
        } catch (Exception e) {
            F.debugLog(ctx, "setHostId", e);
        }

        // Only the value 1 counts as uploaded; any other number reads as not uploaded.
        this.setUploaded(sc.getInt(sc.getColumnIndex("upload")) == 1);

        // column may be missing
        try {
            this.setCountryISO(sc.getString(sc.getColumnIndex("country")));
        } catch (Exception e) {
            F.debugLog(ctx, "setCountryISO", e);
        }

        String lat = sc.getString(sc.getColumnIndex("lat"));
        String lon = sc.getString(sc.getColumnIndex("lon"));
        String accuracy = sc.getString(sc.getColumnIndex("accuracy"));
        // Latitude, longitude and accuracy are stored as strings and parsed through F's helpers
        // before the Coordinate is built.
        this.setLocation(new Coordinate(F.toDoubleSafe(lat), F.toDoubleSafe(lon), F.toIntSafe(accuracy)));
        // All four observer columns are optional. If any of them is missing, observerLocation is
        // left as it was, which is null for a sighting built from a cursor. save checks for that
        // null before writing a track point.
        try {
            String observerLat = sc.getString(sc.getColumnIndex("observer_lat"));
            String observerLon = sc.getString(sc.getColumnIndex("observer_lon"));
            String observerAccuracy = sc.getString(sc.getColumnIndex("observer_accuracy"));
            String observerHeight = sc.getString(sc.getColumnIndex("observer_height"));
            Coordinate observerLocation = new Coordinate(F.toDoubleSafe(observerLat), F.toDoubleSafe(observerLon),
                    F.toIntSafe(observerAccuracy), F.toDoubleSafe(observerHeight));
            this.setObserverLocation(observerLocation);
        } catch (Exception e) {
            F.debugLog(ctx, "setObserverLocation", e);
        }
    }

    /**
     * Joins the new text to existing remarks with a single space and adds no leading space when
     * the remarks are empty.
     */
    public void addRemark(String remark) {
        setRemarks(remarks.length() > 0 ? remarks + " " + remark : remark);
    }

    /**
     * A sighting is valid only if every check passes: a valid location, a species chosen (id above
     * 0), a valid date, time and count, and a location accuracy no larger than the maximum
     * deviation in settings. Passing ignoreAccuracy = true skips only the last test.
     */
    public boolean isValid(boolean ignoreAccuracy) {
        Settings settings = new Settings(ctx);
        return getLocation().isValid() && getSpeciesId() > 0 && F.validDate(getDate())
                && F.validTime(getTime()) && F.validAbundance(getNumber()) && (ignoreAccuracy ||
                getLocation().getAccuracy() <= (settings.getMaxDeviation()));
    }

    @Override
    public String toString() {
        // For example, 3 of an uncertain species "X" gives "3 X ?". A certain one keeps a trailing
        // space, "3 X ".
        return getNumber() + " " + getSpeciesNameLocal() + " " + (isCertain() ? "" : "?");

    }

    /**
     * Builds the short label and then appends only the details that differ from their defaults.
     * Activity and plumage are compared by text against id 1. Method is compared against the
     * lowest method id of the species' group. Gender is added unless it is "onbekend", and the
     * uncertain label is added when the sighting is not certain.
     */
    public String toStringExtended(Context currentContext) {
        String result = getNumber() + " " + getSpeciesNameLocal();
        SpeciesDB speciesDB = new SpeciesDB(currentContext);
        speciesDB.open();
        // activity
        String activity = speciesDB.getActivityById(activityId);
        if (!activity.equals(speciesDB.getActivityById(1))) {
            result += " " + activity;
        }
        // plumage
        String plumage = speciesDB.getLifestageById(plumageId);
        if (!plumage.equals(speciesDB.getLifestageById(1))) {
            result += " " + plumage;
        }
        // method
        String method = speciesDB.getMethodById(methodId);
        String defMethod = speciesDB.getMethodById(
                speciesDB.getlowestMethodId(speciesDB.getSpeciesgroupIdBySpeciesId(speciesId)));
        if (!method.equals(defMethod)) {
            result += " " + method;
        }
        if (!gender.equals("onbekend")) {
            result += " " + F.translateGender(currentContext, gender);
        }
        if (!certain) {
            result += " " + currentContext.getString(R.string.UNCERTAIN);
        }
        speciesDB.close();
        return result;
    }

    /**
     * With no species chosen (id 0), the group comes from the group id in settings instead of from
     * the species.
     */
    public int getSpeciesgroupId() {
        Settings settings = new Settings(ctx);
        SpeciesDB speciesDB = new SpeciesDB(ctx);
        speciesDB.open();
        int speciesgroupId;
        if (getSpeciesId() != 0) {
            speciesgroupId = speciesDB.getSpeciesgroupIdBySpeciesId(getSpeciesId());
        } else {
            speciesgroupId = speciesDB.getSpeciesgroupIdByGroupId(settings.getGroupId());
        }
        speciesDB.close();
        return speciesgroupId;
    }

    public String getCountryISO() {
        return countryISO;
    }

    /**
     * A changed or null location clears the cached location name, because that name described the
     * old place. Passing a coordinate equal to the current one keeps the name.
     */
    public void setLocation(Coordinate newLocation) {
        if (newLocation == null || !newLocation.equals(this.location)) {
            this.setLocationName("");
        }
        this.location = newLocation;
    }

    /**
     * Returns the database id, or 0 without writing anything when the year and month cannot be cut
     * from the date. The id from insert_update is stored on this object, so a later save updates
     * the same row.
     */
    public int save(boolean useTrack) {
        try {
            this.year = F.toIntSafe(this.date.substring(0, 4));
            this.month = F.toIntSafe(this.date.substring(5, 7));
        } catch (Exception e) {
            F.debugLog(ctx, "save", e);
            return 0;
        }
        SightingsDB sightingsDB = new SightingsDB(ctx);
        sightingsDB.open();
        int result = sightingsDB.insert_update(this, useTrack, false);
        sightingsDB.close();
        setId(result);
        // Track logging and the life-list update only run when useTrack is true; the notification
        // at the end runs after every save that reached the database.
        if (useTrack) {
            Settings settings = new Settings(ctx);
            // save the tracklog
            if (settings.getDoTransect()) {
                // The time must include seconds to match the pattern. A time without seconds fails
                // to parse, is logged, and no track point is written, but the sighting stays
                // saved.
                String datetime = getDate() + "T" + getTime();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                try {
                    if (getObserverLocation() != null) {
                        Date dt = df.parse(datetime);
                        if (dt != null) {
                            long timestamp = dt.getTime();
                            TrackDB trackDB = new TrackDB(ctx);
                            trackDB.open();
                            trackDB.insertFromSighting(getObserverLocation().getLatitude(),
                                    getObserverLocation().getLongitude(), getObserverLocation().getAltitude(),
                                    getObserverLocation().getAccuracy(), timestamp);
                            trackDB.close();
                        }
                    }
                } catch (Exception e) {
                    F.debugLog(ctx, "saveSighting track", e);
                }
            }

            // update life-list
            if (settings.getShowLifeList() > 0) {
                SpeciesDB speciesDB = new SpeciesDB(ctx);
                speciesDB.open(true);
                speciesDB.addToLifeList(groupId, speciesId, settings.getLastFoundIso(), true);
                speciesDB.close();
            }
        }
        F.showNotification(ctx);
        return result;
    }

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

    public int getLangId() {
        return langId;
    }

    public void setLangId(int langId) {
        this.langId = langId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public void setSpeciesId(int speciesId) {
        this.speciesId = speciesId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        // The count goes through F.boundedInt with the limits 0 and 999999 before it is stored.
        this.number = F.boundedInt(number, 0, 999999);
    }

    public int getCountmethodeId() {
        return countmethodeId;
    }

    public void setCountmethodeId(int countmethodeId) {
        this.countmethodeId = countmethodeId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getPlumageId() {
        return plumageId;
    }

    public void setPlumageId(int plumageId) {
        this.plumageId = plumageId;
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

    public boolean isEmbargo() {
        return embargo;
    }

    public void setEmbargo(boolean embargo) {
        this.embargo = embargo;
    }

    public String getEmbargoDate() {
        return embargoDate;
    }

    public void setEmbargoDate(String embargoDate) {
        this.embargoDate = embargoDate;
    }

    public boolean isObscure() {
        return obscure;
    }

    public void setObscure(boolean obscure) {
        this.obscure = obscure;
    }

    /**
     * Never returns null. When no location is set, a new Coordinate is returned, and changes made
     * to it are not kept on the sighting.
     */
    public Coordinate getLocation() {
        if (location == null) return new Coordinate();
        return location;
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

    public int getHostId() {
        return hostId;
    }

    public void setHostId(int hostId) {
        this.hostId = hostId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public void setCountryISO(String country) {
        this.countryISO = country;
    }

    /**
     * Builds sightings through the protected Parcel constructor; copy also uses it.
     */
    public static final Creator<Sighting> CREATOR = new Creator<Sighting>() {
        @Override
        public Sighting createFromParcel(Parcel source) {
            return new Sighting(source);
        }

        @Override
        public Sighting[] newArray(int size) {
            return new Sighting[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in Sighting(Parcel); adding or moving a field in one
     * place without the other shifts every value that follows.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeInt(langId);
        dest.writeInt(groupId);
        dest.writeInt(speciesId);
        dest.writeInt(number);
        dest.writeInt(countmethodeId);
        dest.writeString(gender);
        dest.writeInt(plumageId);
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
        dest.writeInt(hostId);
        dest.writeString(uuid);
        dest.writeByte((byte) (uploaded ? 1 : 0));
        dest.writeString(countryISO);
        dest.writeString(originalSpeechText);
        dest.writeString(locationName);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeDouble(location.getLatitude());
        dest.writeDouble(location.getLongitude());
        // A missing observer location is written as the coordinates of a default Coordinate, so
        // the reader always finds two more doubles to read.
        Coordinate observer = observerLocation != null ? observerLocation : new Coordinate();
        dest.writeDouble(observer.getLatitude());
        dest.writeDouble(observer.getLongitude());
    }

    /**
     * The rebuilt sighting has no Context, and both coordinates are rebuilt from latitude and
     * longitude only. observerLocation is therefore never null after a parcel round trip.
     */
    protected Sighting(Parcel in) {
        this.id = in.readInt();
        this.date = in.readString();
        this.time = in.readString();
        this.langId = in.readInt();
        this.groupId = in.readInt();
        this.speciesId = in.readInt();
        this.number = in.readInt();
        this.countmethodeId = in.readInt();
        this.gender = in.readString();
        this.plumageId = in.readInt();
        this.methodId = in.readInt();
        this.activityId = in.readInt();
        this.remarks = in.readString();
        this.escape = in.readByte() != 0;
        this.certain = in.readByte() != 0;
        this.embargo = in.readByte() != 0;
        this.embargoDate = in.readString();
        this.obscure = in.readByte() != 0;
        this.speciesNameLocal = in.readString();
        this.speciesNameSci = in.readString();
        this.hostId = in.readInt();
        this.uuid = in.readString();
        this.uploaded = in.readByte() != 0;
        this.countryISO = in.readString();
        this.originalSpeechText = in.readString();
        this.locationName = in.readString();
        this.year = in.readInt();
        this.month = in.readInt();
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        this.location = new Coordinate(latitude, longitude);
        double observerLatitude = in.readDouble();
        double observerLongitude = in.readDouble();
        this.observerLocation = new Coordinate(observerLatitude, observerLongitude);
    }

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public Coordinate getObserverLocation() {
        return observerLocation;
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

    public void setOriginalSpeechText(String originalSpeechText) {
        this.originalSpeechText = originalSpeechText;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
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

    /**
     * Two sightings match on species, activity, plumage, count and gender only. Sightings with
     * different ids, dates or places still count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Sighting) {
            Sighting s = (Sighting) obj;
            return (getSpeciesId() == s.getSpeciesId()) && (getActivityId() == s.getActivityId()) &&
                    (getPlumageId() == s.getPlumageId()) && (getNumber() == s.getNumber()) &&
                     getGender().equals(s.getGender());
        }
        else {
            return false;
        }
    }

    /**
     * Uses the same five fields as equals with the usual multiply-by-31 mixing, so equal sightings
     * always give equal hashes.
     */
    @Override
    public int hashCode() {
        int h = getSpeciesId();
        h = 31 * h + getActivityId();
        h = 31 * h + getPlumageId();
        h = 31 * h + getNumber();
        h = 31 * h + (getGender() == null ? 0 : getGender().hashCode());
        return h;
    }

    /**
     * Clones by writing to a pooled Parcel and reading it back. The position must be rewound to 0
     * before reading, and the parcel is recycled afterwards. The copy carries no Context, and the
     * coordinate accuracy and height are lost.
     */
    public static Sighting copy(Sighting inc) {
        Parcel p = Parcel.obtain();
        inc.writeToParcel(p, 0);
        p.setDataPosition(0);
        Sighting result = CREATOR.createFromParcel(p);
        p.recycle();
        return result;
    }
}
