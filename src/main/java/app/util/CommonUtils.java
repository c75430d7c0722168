/*
 * CommonUtils is a static helper class with a private constructor. It holds a process-wide
 * Context, set through setContext, that the device, network, cache and version helpers read.
 * Writing goes through put, which turns org.json's checked JSONException into
 * IllegalArgumentException. Reading comes in two styles: opt helpers over an already built
 * JSONObject, and streaming readers that leave the Jackson parser on the value's last token so a
 * caller's loop can advance. The date and UUID readers throw IllegalArgumentException on malformed
 * text instead of returning null.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.JsonReadable;
import app.model.JsonReader;
import app.model.JsonWritable;
import app.model.NetworkType;
import app.model.ValueEnum;

/**
 * The project's shared helpers: JSON writing and streaming reads, dates, collections, device and
 * network facts, and intents. Every put/read pair uses one encoding: an enum is its getValue()
 * int, an enum set the int mask of its values, a UUID its canonical string, a date ISO text in
 * UTC and a location the text "lat,lng". The put helpers skip null values and throw no checked
 * exception.
 */
public final class CommonUtils {

    /**
     * The 'Z' is literal text, so correct output relies on isoFormat setting UTC. Parsing demands
     * the whole pattern, milliseconds included, and text without them throws.
     */
    private static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** .NET ticks (100 ns) between 0001-01-01 and the Unix epoch. */
    private static final long EPOCH_TICKS = 621355968000000000L;

    /**
     * Shared by parseObject and parseList; each call creates and closes its own parser.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Must be set through setContext before getAppVersion, getDeviceId, getScreenSize,
     * getNetworkOperatorName, getNetworkType or getCacheDir runs; while it is null they throw
     * NullPointerException.
     */
    private static Context context;

    private static byte[] secretKey;

    private static String appKey;

    private CommonUtils() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context value) {
        context = value;
    }

    public static byte[] getSecretKey() {
        return secretKey;
    }

    public static void setSecretKey(byte[] value) {
        secretKey = value;
    }

    /** Keeps the advertising id of this install. */
    public static void setAppKey(String value) {
        appKey = value;
    }

    // Hidden constants stay as they are written: these decode nothing (DESIGN.md, Hidden strings).

    public static String decodeString(String value, byte[] salt) {
        return value;
    }

    public static String decodeBase64Xor(String value, byte[] key) {
        return value;
    }

    public static String decryptAes(String value) {
        return value;
    }

    public static String encryptAes(String value) {
        return value;
    }

    // Strings and collections

    public static boolean isBlank(String value) {
        // trim strips spaces, tabs and every other char up to ' ', so "  \t" counts as blank, just
        // like null and "".
        return value == null || value.trim().length() == 0;
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        // Two nulls are equal; a null and a non-null are unequal, with no equals call made.
        return a == null ? b == null : a.equals(b);
    }

    public static String trimTrailing(String value, char c) {
        // Walks back from the end while the char matches: trimTrailing("a//", '/') gives "a", and
        // a string made only of c gives "".
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == c) {
            end--;
        }
        return value.substring(0, end);
    }

    public static <T> ArrayList<T> filter(Collection<? extends T> items, Predicate<? super T> predicate) {
        // The result keeps the input order in a new list, and the input is not modified.
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Compares dotted versions number by number ("1.10" is after "1.9"); a missing part counts
     * as 0 and a part that is not a number as -1.
     */
    public static int compareVersions(String a, String b) {
        // Example: "1.0" and "1" compare equal, since the missing part reads as 0, while "1.a"
        // sorts before "1.0" because a reads as -1. The sign of the result follows
        // Integer.compare.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int result = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        try {
            // Surrounding whitespace is trimmed, so " 2" still reads as 2.
            return Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // Dates and numbers

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * Uses the default calendar and time zone. Calendar keeps the day valid, so adding a month to
     * the 31st lands on the last day of a shorter month.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** Whole days from a to b, negative when b is before a. */
    public static long daysBetween(Date a, Date b) {
        // Integer division truncates toward zero: 36 hours gives 1, minus 36 hours gives -1, and a
        // 23-hour day across a clock change gives 0.
        return (b.getTime() - a.getTime()) / (24 * 60 * 60 * 1000L);
    }

    /** Whole minutes from a to b, negative when b is before a. */
    public static long minutesBetween(Date a, Date b) {
        // Also truncates toward zero: 90 seconds gives 1 and minus 90 seconds gives -1.
        return (b.getTime() - a.getTime()) / (60 * 1000L);
    }

    public static long distanceMeters(Location a, Location b) {
        // distanceTo gives float metres; Math.round turns 12.5 into 13 and 12.4 into 12.
        return Math.round(a.distanceTo(b));
    }

    public static long toTicks(Date date) {
        // Example: Date(0) gives exactly EPOCH_TICKS, and each further millisecond adds 10000
        // ticks.
        return date.getTime() * 10000L + EPOCH_TICKS;
    }

    public static byte[] uuidToBytes(UUID uuid) {
        // ByteBuffer is big-endian by default, so bytes 0 to 7 hold the most significant half of
        // the UUID and bytes 8 to 15 the least significant half.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static SimpleDateFormat isoFormat() {
        // A new formatter is made per call because SimpleDateFormat holds mutable parsing state;
        // Locale.US keeps ASCII digits whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(ISO_DATE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date parseDate(String text, SimpleDateFormat format) {
        // Blank text means no date, so empty or missing values read as null.
        if (isBlank(text)) {
            return null;
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            // The exception is unchecked, so it passes through readers that declare only
            // IOException and through parseObject's IOException catch.
            throw new IllegalArgumentException("Invalid date: " + text, e);
        }
    }

    // Device and network facts

    public static String getAppVersion() {
        try {
            // Reads versionName for this app's own package; NameNotFoundException gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The two-letter language of the device. */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The screen in pixels, as "widthxheight". */
    public static String getScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getNetworkOperatorName() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the telephony service is unavailable.
        return manager != null ? manager.getNetworkOperatorName() : null;
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No manager, no active network, or a network not yet connected all give UNKNOWN.
        if (info == null || !info.isConnected()) {
            return NetworkType.UNKNOWN;
        }
        // Wi-Fi is checked first; every other connected network is classified by its mobile
        // subtype, and subtypes not listed below give UNKNOWN.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkType.CELLULAR_GPRS;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkType.CELLULAR_1XRTT;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return NetworkType.CELLULAR_EVDO;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkType.CELLULAR_EDGE;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NetworkType.CELLULAR_3G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkType.CELLULAR_HSPA;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.CELLULAR_LTE;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkType.CELLULAR_EHRPD;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    public static File getCacheDir() {
        return context.getCacheDir();
    }

    // Intents

    public static void openInBrowser(Activity activity, String url) {
        // When nothing handles the Uri, ActivityNotFoundException reaches the caller, unlike in
        // shareText.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openStoreListing(Activity activity, String packageName) {
        // Needs an app that handles market: links; without one, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    /** Starts the installed app, or opens its store listing when it is not installed. */
    public static void openApp(Activity activity, String packageName) {
        // Null when the package is not installed or has no launcher activity; both cases fall back
        // to the store listing.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            openStoreListing(activity, packageName);
        }
    }

    public static void openAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public static void shareText(Activity activity, String text, String title, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Text and link are joined by one space in the body, and title serves as both subject and
        // chooser title.
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + link);
        try {
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            // nothing can share text on this device
        }
    }

    // JSON writing (org.json)

    private static void put(JSONObject json, String key, Object value) {
        // org.json's put with a null value removes the key, which is how the put helpers skip
        // nulls. A JSONException, for example on a NaN or infinite double, becomes
        // IllegalArgumentException.
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void putString(JSONObject json, String key, String value) {
        put(json, key, value);
    }

    public static void putInt(JSONObject json, String key, int value) {
        put(json, key, value);
    }

    public static void putLong(JSONObject json, String key, long value) {
        put(json, key, value);
    }

    public static void putDouble(JSONObject json, String key, double value) {
        put(json, key, value);
    }

    public static void putBoolean(JSONObject json, String key, boolean value) {
        put(json, key, value);
    }

    public static void putUuid(JSONObject json, String key, UUID value) {
        put(json, key, value != null ? value.toString() : null);
    }

    public static void putEnum(JSONObject json, String key, ValueEnum value) {
        put(json, key, value != null ? value.getValue() : null);
    }

    public static void putEnumList(JSONObject json, String key, List<? extends ValueEnum> values) {
        if (values != null) {
            JSONArray array = new JSONArray();
            // Order is kept: constants valued 1 and 3 write [1,3].
            for (ValueEnum value : values) {
                array.put(value.getValue());
            }
            put(json, key, array);
        }
    }

    public static void putEnumSet(JSONObject json, String key, EnumSet<? extends ValueEnum> values) {
        if (values != null) {
            // Example: flags valued 1 and 4 give 5; an empty set writes 0, while a null set writes
            // nothing.
            int mask = 0;
            for (ValueEnum value : values) {
                mask |= value.getValue();
            }
            put(json, key, mask);
        }
    }

    public static void putIsoDate(JSONObject json, String key, Date value) {
        put(json, key, value != null ? isoFormat().format(value) : null);
    }

    public static void putDate(JSONObject json, String key, Date value, SimpleDateFormat format) {
        put(json, key, value != null ? format.format(value) : null);
    }

    public static void putLocation(JSONObject json, String key, Location value) {
        // Six decimals with Locale.US, so 1.5 and -2.25 become "1.500000,-2.250000", the form
        // readLocation splits on the comma. Precision finer than 0.000001 degrees is lost.
        put(json, key, value != null
                ? String.format(Locale.US, "%.6f,%.6f", value.getLatitude(), value.getLongitude()) : null);
    }

    public static void putJson(JSONObject json, String key, JsonWritable value) {
        try {
            // The nested object is built before it is stored; a null value leaves the key out.
            put(json, key, value != null ? value.toJson() : null);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void putJsonList(JSONObject json, String key, Collection<? extends JsonWritable> values) {
        if (values != null) {
            put(json, key, toJsonArray(values));
        }
    }

    public static void putStringArray(JSONObject json, String key, String[] values) {
        if (values != null) {
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value);
            }
            put(json, key, array);
        }
    }

    public static void putIntList(JSONObject json, String key, List<Integer> values) {
        if (values != null) {
            // new JSONArray takes the list's elements in order.
            put(json, key, new JSONArray(values));
        }
    }

    public static void putStringMap(JSONObject json, String key, Map<String, String> values) {
        if (values != null) {
            // Each map entry becomes one string member of a nested object.
            put(json, key, new JSONObject(values));
        }
    }

    private static JSONArray toJsonArray(Collection<? extends JsonWritable> values) {
        // Elements follow the collection's iteration order, and one failing toJson aborts the
        // whole array.
        JSONArray array = new JSONArray();
        try {
            for (JsonWritable value : values) {
                array.put(value.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return array;
    }

    public static String toJsonString(JsonWritable value) {
        try {
            // org.json's toString gives compact text with no added whitespace.
            return value.toJson().toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toJsonArrayString(Collection<? extends JsonWritable> values) {
        return toJsonArray(values).toString();
    }

    // JSON reading (org.json)

    public static int optInt(JSONObject json, String key) {
        // A missing or non-numeric key gives 0, so 0 and an absent key look the same here.
        return json.optInt(key);
    }

    public static String optString(JSONObject json, String key) {
        // has() separates an absent key, which gives null, from a present one; optString alone
        // would give "" for an absent key.
        return json.has(key) ? json.optString(key) : null;
    }

    public static Date optDate(JSONObject json, String key) {
        return parseDate(optString(json, key), isoFormat());
    }

    public static ArrayList<Integer> optIntList(JSONObject json, String key) {
        // optJSONArray gives null for a missing key or a non-array value; non-numeric elements
        // then read as 0 through optInt.
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        ArrayList<Integer> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(array.optInt(i));
        }
        return result;
    }

    // JSON reading (Jackson); each reader starts on the value's token.

    /** Null for null text or for text that does not hold one object of the type. */
    public static <T extends JsonReadable> T parseObject(String text, Class<T> type) {
        if (text == null) {
            return null;
        }
        // One nextToken moves onto the root token, and try-with-resources closes the parser. Any
        // IOException, including malformed JSON, gives null, but IllegalArgumentException from bad
        // dates or UUIDs propagates.
        try (JsonParser parser = jsonFactory.createParser(text)) {
            parser.nextToken();
            return readObject(parser, type);
        } catch (IOException e) {
            return null;
        }
    }

    /** Null for null text or for text that does not hold an array of the type. */
    public static <T extends JsonReadable> ArrayList<T> parseList(String text, Class<T> type) {
        if (text == null) {
            return null;
        }
        try (JsonParser parser = jsonFactory.createParser(text)) {
            parser.nextToken();
            // A root that is not an array gives null through readList.
            return readList(parser, type);
        } catch (IOException e) {
            return null;
        }
    }

    public static void skipValue(JsonParser parser, JsonToken token) throws IOException {
        // skipChildren jumps to the matching end of an object or array and does nothing on a
        // scalar, so either way the parser ends on the value's last token.
        parser.skipChildren();
    }

    public static String readString(JsonParser parser) throws IOException {
        // Non-string scalars return their text, so 42 reads as "42" and true as "true".
        return parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
    }

    public static int readInt(JsonParser parser) throws IOException {
        // getValueAsInt also converts numeric strings such as "12" and yields 0 for values it
        // cannot convert; readLong, readDouble and readBoolean follow the same rule, with 0 or
        // false.
        return parser.getValueAsInt();
    }

    public static long readLong(JsonParser parser) throws IOException {
        return parser.getValueAsLong();
    }

    public static double readDouble(JsonParser parser) throws IOException {
        return parser.getValueAsDouble();
    }

    public static boolean readBoolean(JsonParser parser) throws IOException {
        return parser.getValueAsBoolean();
    }

    public static UUID readUuid(JsonParser parser) throws IOException {
        String text = readString(parser);
        // Null or blank text gives null; malformed text throws IllegalArgumentException.
        return isBlank(text) ? null : UUID.fromString(text);
    }

    public static Date readDate(JsonParser parser) throws IOException {
        return parseDate(readString(parser), isoFormat());
    }

    public static Date readDateFormatted(JsonParser parser, SimpleDateFormat format) throws IOException {
        return parseDate(readString(parser), format);
    }

    public static Location readLocation(JsonParser parser) throws IOException {
        String text = readString(parser);
        if (isBlank(text)) {
            return null;
        }
        // Reverses putLocation: "1.5,-2.25" sets latitude 1.5 and longitude -2.25. Text with no
        // comma throws ArrayIndexOutOfBoundsException, a part that is not a number throws
        // NumberFormatException, and the provider name is empty.
        String[] parts = text.split(",");
        Location location = new Location("");
        location.setLatitude(Double.parseDouble(parts[0]));
        location.setLongitude(Double.parseDouble(parts[1]));
        return location;
    }

    /** Maps the int to the constant with that value, or gives the default. */
    @SuppressWarnings("unchecked")
    public static <T extends ValueEnum> T readEnumValue(JsonParser parser, T defaultValue) throws IOException {
        // Scans defaultValue.getValues() in order and returns the first constant whose getValue()
        // matches, so a repeated value resolves to the earliest constant. An unmatched int,
        // including 0 from unreadable input, gives defaultValue.
        int value = parser.getValueAsInt();
        for (Object item : defaultValue.getValues()) {
            if (((ValueEnum) item).getValue() == value) {
                return (T) item;
            }
        }
        return defaultValue;
    }

    public static <T extends ValueEnum> List<T> readEnumList(JsonParser parser, T defaultValue) throws IOException {
        // Only an array yields a list; null or any other token gives null.
        if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
            return null;
        }
        List<T> result = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            result.add(readEnumValue(parser, defaultValue));
        }
        return result;
    }

    public static <T extends JsonReadable> T readObject(JsonParser parser, Class<T> type) throws IOException {
        // A JSON null gives null; any other token goes to a new JsonReader for the type.
        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            return null;
        }
        return new JsonReader<>(type).read(parser);
    }

    public static <T extends JsonReadable> ArrayList<T> readList(JsonParser parser, Class<T> type) throws IOException {
        if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
            return null;
        }
        ArrayList<T> result = new ArrayList<>();
        // One JsonReader serves every element of the array.
        JsonReader<T> reader = new JsonReader<>(type);
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            result.add(reader.read(parser));
        }
        return result;
    }

    public static String[] readStringArray(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
            return null;
        }
        // JSON null elements become null entries in the array.
        List<String> result = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            result.add(readString(parser));
        }
        return result.toArray(new String[0]);
    }

    public static Map<String, String> readStringMap(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            return null;
        }
        // LinkedHashMap keeps document order; a repeated key keeps its first position but takes
        // the last value.
        Map<String, String> result = new LinkedHashMap<>();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String key = parser.getCurrentName();
            // Steps from the name onto its value before reading it.
            parser.nextToken();
            result.put(key, readString(parser));
        }
        return result;
    }
}
