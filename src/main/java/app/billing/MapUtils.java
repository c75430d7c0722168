/*
 * Static helpers shared across the app: resource lookup by name, typeface and bitmap loading and
 * scaling, distance formatting and drawing, map bounds math, navigation and phone intents, and
 * signature checks. init(Context) has to run first, because it stores the context that most
 * helpers read, fills displayMetrics and the smallSize and largeSize values derived from the
 * screen, clears the typeface cache, and gives CommonUtils a derived secret key unless it already
 * holds one. The static block decodes the three algorithm names with salt when the class loads,
 * before any crypto helper can use them. playServicesAvailable remembers a successful Play
 * services check so that later calls skip the query.
 */
package app.billing;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.model2.MapPlace;
import app.model2.PlaceBase;
import app.util.CommonUtils;
import app.util.Predicate;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class MapUtils {

    /**
     * Log tag for the errors that playSound and verifySignature log.
     */
    public static final String TAG = "c";
    /**
     * Set by init and null until then; decodeScaledBitmap and init's size calculation read its
     * pixel width and height.
     */
    public static DisplayMetrics displayMetrics;

    // Cache of loaded typefaces.
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();
    /**
     * Becomes true after the first successful check in checkPlayServices and is never set back, so
     * later calls return true without querying again.
     */
    private static boolean playServicesAvailable = false;

    /**
     * Held in encoded form and overwritten with the decoded name by the static block;
     * createSecretKey passes it to SecretKeyFactory.
     */
    private static String secretKeyAlgorithm = "/MgGvCgC53ywGndanJbkxERj";
    /**
     * Decoded by the static block; createPublicKey passes it to KeyFactory.
     */
    private static String keyFactoryAlgorithm = "/tpY";
    /**
     * Decoded by the static block; verifySignature passes it to Signature.getInstance.
     */
    private static String signatureAlgorithm = "/8FYCesN/LsGECE=";
    // Placeholder salt; also used as the key for decoding the algorithm names.
    public static final byte[] salt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * smallSize and largeSize are 14% and 20% of the screen's shorter side in pixels, set by init;
     * a 1080x1920 screen gives 151 and 216 after truncation.
     */
    public static int smallSize;
    public static int largeSize;

    /**
     * Stored by init (the application context when an Activity is passed); scaleImageView fills it
     * from the view only while it is still null. Every resource, asset and string helper
     * dereferences it.
     */
    private static Context context;

    static {
        // Decode the algorithm names.
        secretKeyAlgorithm = CommonUtils.decodeString(secretKeyAlgorithm, salt);
        keyFactoryAlgorithm = CommonUtils.decodeString(keyFactoryAlgorithm, salt);
        signatureAlgorithm = CommonUtils.decodeString(signatureAlgorithm, salt);
    }

    /**
     * Counts the entries of superArray that equal some entry of inArray, counting duplicates each
     * time; {a,a,b} against {a} gives 2. Each lookup is a linear contains, so the cost is the
     * product of the two lengths.
     */
    public static <T> int countContained(T[] superArray, T[] inArray) {
        List<T> inList = Arrays.asList(inArray);
        int count = 0;
        for (T element : superArray) {
            if (inList.contains(element)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The complement of countContained: entries of superArray found nowhere in inArray; {a,a,b}
     * against {a} gives 1.
     */
    public static <T> int countNotContained(T[] superArray, T[] inArray) {
        List<T> inList = Arrays.asList(inArray);
        int count = 0;
        for (T element : superArray) {
            if (inList.contains(element)) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Null-safe equality: two nulls are equal, one null is unequal, otherwise object1.equals
     * decides.
     */
    public static boolean objectsEqual(Object object1, Object object2) {
        return (object1 != null ? object1.equals(object2) : object2 == null);
    }

    /**
     * Compares latitude and longitude as exact doubles and ignores altitude, time and provider;
     * two nulls count as the same location, one null does not.
     */
    public static boolean sameLocation(Location loc1, Location loc2) {
        if (loc1 != null && loc2 != null) {
            return loc1.getLatitude() == loc2.getLatitude() &&
                    loc1.getLongitude() == loc2.getLongitude();
        }

        return loc1 == null && loc2 == null;
    }

    /**
     * Returns 0 when either point is null, which reads the same as two identical points.
     */
    public static double distance(Point p1, Point p2) {
        return p1 == null || p2 == null ? 0 : distance(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Euclidean distance; (0,0) to (3,4) gives 5.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = Math.abs(x1 - x2);
        double dy = Math.abs(y1 - y2);
        return Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
    }

    // Loads and caches a typeface, from an .otf asset or else from a raw resource.
    public static Typeface loadTypeface(String name) {
        // The cache key is the name as passed, not the normalized file name built below.
        Typeface result = typefaceCache.get(name);
        if (result == null) {
            // Normalizes the name into a file name: uppercase letters become lowercase and every
            // non-letter becomes '_'; "OpenSans-Bold2" becomes "opensans_bold_".
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (Character.isUpperCase(c)) {
                    c = Character.toLowerCase(c);
                    stringBuilder.append(c);
                } else if (!Character.isLetter(c)) {
                    stringBuilder.append('_');
                } else {
                    stringBuilder.append(c);
                }
            }
            final String fontName = stringBuilder.toString();
            try {
                // Lists the root of the assets folder; an asset is used only when a name exactly
                // equals the normalized name plus ".otf".
                String[] fontNames = context.getAssets().list("");

                if (anyMatchArray(fontNames, new Predicate<String>() {
                    @Override
                    public boolean test(String elem) {
                        return CommonUtils.equalsNullSafe(elem,
                                fontName + ".otf");
                    }
                })) {
                    result = Typeface.createFromAsset(context.getAssets(),
                            fontName + ".otf");
                    typefaceCache.put(name, result);
                } else {
                    // Fallback to a raw resource found by the normalized name;
                    // Typeface.createFromFile needs a path, so the bytes are copied in 64 KB
                    // chunks to a file in the cache folder, which is deleted once the typeface is
                    // built.
                    InputStream is = context.getResources().openRawResource(getRawResourceId(fontName));
                    File tempFile = new File(CommonUtils.getCacheDir(), "/font_" + fontName + ".raw");
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));
                    int bytesRead;
                    byte[] buffer = new byte[1024*64];
                    while ((bytesRead = is.read(buffer)) > 0) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    bos.close();
                    is.close();
                    result = Typeface.createFromFile(tempFile);
                    typefaceCache.put(name, result);
                    tempFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Looks up the string resource by name and formats it with the arguments; an unknown name (id
     * 0) gives null, otherwise the text is uppercased in the default locale.
     */
    public static String getFormattedUpperString(String stringKey, Object... formatArgs) {
        String result = null;
        int id = getStringId(stringKey);
        if (id != 0) {
            result = context.getString(id, formatArgs);
            if (result != null) {
                result = result.toUpperCase(Locale.getDefault());
            }
        }
        return result;
    }

    /**
     * Same uppercasing as getFormattedUpperString, but for a known resource id and without format
     * arguments.
     */
    public static String getUpperString(int id) {
        String result = context.getString(id);
        if (result != null) {
            result = result.toUpperCase(Locale.getDefault());
        }
        return result;
    }

    public static String getString(int id) {
        return context.getString(id);
    }

    public static Drawable getDrawable(int id) {
        return loadDrawable(context.getResources(), id);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable loadDrawable(Resources res, int id) {
        Drawable result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result = id == 0 ? null : res.getDrawable(id);
        } else {
            result = id == 0 ? null : res.getDrawable(id, null);
        }
        return result;
    }

    /**
     * getIdentifier returns 0 for an unknown name, which loadDrawable turns into null.
     */
    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public static Drawable getDrawableByName(String name) {
        return getDrawable(getDrawableId(name));
    }

    /**
     * Picks the unit label with the same thresholds as formatDistance, so the number and the unit
     * agree. The distance is in meters: metric uses kilometers from 1000 m; imperial converts at
     * 1609.344 m per mile and uses miles from one mile, feet below; 1500 m is 0.93 miles, so feet.
     */
    public static String getDistanceUnit(final long distance, boolean isMetric) {
        String result;
        if (isMetric) {
            if (distance >= 1000) {
                result = getFormattedUpperString("shortKilometer");
            } else {
                result = getFormattedUpperString("shortMeter");
            }
        } else {
            float miles = distance / 1609.344f;
            if (miles >= 1) {
                result = getFormattedUpperString("shortMile");
            } else {
                result = getFormattedUpperString("shortFeet");
            }
        }
        return result;
    }

    /**
     * Metric: 999 gives "999", 1500 gives "1.5", 123456 gives "123" because from 100 km no decimal
     * is shown. Imperial: 800 m is 0.497 miles, times 5280 gives "2625" feet; 200000 m gives "124"
     * miles.
     */
    public static String formatDistance(final long distance, boolean isMetric) {
        String result;
        if (isMetric) {
            if (distance >= 1000) {
                float km = distance / 1000f;
                if (km >= 100) {
                    result = String.format(Locale.getDefault(), "%.0f", km);
                } else {
                    result = String.format(Locale.getDefault(), "%.1f", km);
                }
            } else {
                result = String.format(Locale.getDefault(), "%d", distance);
            }
        } else {
            float miles = distance / 1609.344f;
            if (miles >= 1) {
                if (miles >= 100) {
                    result = String.format(Locale.getDefault(), "%.0f", miles);
                } else {
                    result = String.format(Locale.getDefault(), "%.1f", miles);
                }
            } else {
                result = String.format(Locale.getDefault(), "%.0f", miles * 5280);
            }
        }
        return result;
    }

    /**
     * Draws the number at fontSize and the unit at 60% of it, underlined and raised, with the pair
     * centered horizontally and the baseline at 62% of the canvas height. The paint is left with
     * underline on and the smaller size, so callers reusing it must reset it.
     */
    public static void drawDistanceText(long distance, boolean isMetric, Canvas canvas, Paint paint,
                                   float fontSize) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        paint.setTextSize(fontSize);

        String str = formatDistance(distance, isMetric);
        if (str == null) {
            return;
        }
        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);

        float fontSize2 = fontSize * 0.6f;

        paint.setTextSize(fontSize2);

        String str2 = getDistanceUnit(distance, isMetric);
        Rect boundsUnits = new Rect();
        paint.getTextBounds(str2, 0, str2.length(), boundsUnits);

        // The gap is 20% of the unit width; with number width 100, unit width 50 and canvas width
        // 300, the gap is 10 and startX = (300 - 100 - 10 - 50) / 2 = 70.
        float d = boundsUnits.width() * 0.2f;
        float startX = (w - bounds.width() - d - boundsUnits.width()) / 2;

        float baseline = h * 0.62f;
        // The size was reduced for measuring the unit, so it is restored before the number is
        // drawn.
        paint.setTextSize(fontSize);
        canvas.drawText(str, startX, baseline, paint);

        paint.setUnderlineText(true);
        paint.setTextSize(fontSize2);

        // The unit is raised by 80% of its own text height above the number's baseline.
        canvas.drawText(str2, startX + bounds.width() + d, baseline - boundsUnits.height() * 0.8f,
                paint);
    }

    public static int getRawResourceId(String name) {
        return getResourceId(name, "raw");
    }

    public static int getStringId(String name) {
        return getResourceId(name, "string");
    }

    public static int getColorId(String name) {
        return getResourceId(name, "color");
    }

    /**
     * Id 0 yields color 0 instead of a resource lookup; from Marshmallow on, the overload with a
     * null theme is used.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int loadColor(Resources res, int id) {
        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = id == 0 ? 0 : res.getColor(id);
        } else {
            result = id == 0 ? 0 : res.getColor(id, null);
        }
        return result;
    }

    public static int getColor(int colorId) {
        return loadColor(context.getResources(), colorId);
    }

    public static int getColorByName(String name) {
        return getColor(getColorId(name));
    }

    /**
     * Null maps to null; only latitude and longitude are copied.
     */
    public static LatLng toLatLng(Location location) {
        LatLng result = null;
        if (location != null) {
            result = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return result;
    }

    /**
     * The new Location has a null provider and only latitude and longitude set; null maps to null.
     */
    public static Location toLocation(LatLng latLng) {
        Location result = null;
        if (latLng != null) {
            result = new Location((String) null);
            result.setLatitude(latLng.latitude);
            result.setLongitude(latLng.longitude);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Before Jelly Bean only the older removeGlobalOnLayoutListener method exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public static void addLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // A ViewTreeObserver that is no longer alive throws IllegalStateException on add, so the
        // listener is skipped in that case.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    public static Bitmap getBitmapByName(String name) {
        return decodeScaledBitmap(getDrawableId(name));
    }

    /**
     * Decodes at the image's own pixel size (inScaled false). When the resource density differs
     * from the target density, the width is rescaled by the screen's shorter side over 720 and the
     * height follows the aspect ratio: 100x50 with a shorter side of 1080 becomes 150x75. Needs
     * displayMetrics from init; the integer math truncates.
     */
    public static Bitmap decodeScaledBitmap(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
        int origDensity = options.inDensity;
        int targetDensity = options.inTargetDensity;
        if (origDensity != targetDensity) {
            int w0 = options.outWidth;
            int h0 = options.outHeight;
            int size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int w1 = w0 * size / 720;
            int h1 = h0 * w1 / w0;
            bitmap = Bitmap.createScaledBitmap(bitmap, w1, h1, true);
            bitmap.setDensity(targetDensity);
        }
        return bitmap;
    }

    /**
     * Plain decode, so the platform's own density scaling applies.
     */
    public static Bitmap decodeResource(int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Fits the bitmap inside width by height while keeping its aspect ratio by taking the smaller
     * factor: 200x100 into 100x100 gives factors 0.5 and 1, so 100x50. Returns null for
     * non-positive bounds and also when the factor is exactly 1, so callers treat null as keep the
     * original.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        if (width <= 0.0f || height <= 0.0f) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float scaleW = width / bitmapWidth;
        float scaleH = height / bitmapHeight;
        float scale = scaleW <= scaleH ? scaleW : scaleH;
        Bitmap between = scale == 1.0f ? null : Bitmap.createScaledBitmap(bitmap,
                (int) (bitmapWidth * scale), (int) (bitmapHeight * scale), true);
        return between;
    }

    /**
     * The drawable has to be a BitmapDrawable, or the cast throws ClassCastException. Non-positive
     * sizes give null; when scaleBitmap returns null, the original drawable is returned unchanged.
     */
    public static Drawable scaleDrawable(Drawable d, float w, float h) {
        if (w <= 0.0f || h <= 0.0f) {
            return null;
        }
        Drawable result;
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        bitmap = scaleBitmap(bitmap, w, h);
        if (bitmap != null) {
            result = new BitmapDrawable(context.getResources(), bitmap);
        } else {
            result = d;
        }
        return result;
    }

    /**
     * Fills context from the view when init has not run, because scaleDrawable needs resources to
     * wrap the new bitmaps.
     */
    public static void scaleImageView(ImageView view, float w, float h) {
        if (context == null) {
            context = view.getContext();
        }
        Drawable d = view.getDrawable();
        if (d == null) {
            return;
        }
        // A state list is rebuilt with each child scaled: the first child is registered for the
        // pressed and disabled states, and every later child is added with the wildcard, which
        // matches any state.
        if (d instanceof StateListDrawable) {
            final StateListDrawable stateListDrawable = ((StateListDrawable) d);
            final DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState)
                    stateListDrawable.getConstantState();
            Drawable[] children = dcs.getChildren();
            StateListDrawable scaledStateListDrawable = new StateListDrawable();
            for (int i = 0, count = dcs.getChildCount(); i < count; i++) {
                Drawable child = children[i];
                Drawable scaled = scaleDrawable(child, w, h);
                if (i == 0) {
                    int state = android.R.attr.state_pressed;
                    scaledStateListDrawable.addState(new int[] { state, }, scaled);
                    // A negative state attribute matches when that state is absent, so this entry
                    // applies to a view that is not enabled.
                    state = -android.R.attr.state_enabled;
                    scaledStateListDrawable.addState(new int[] { state, }, scaled);
                } else {
                    scaledStateListDrawable.addState(StateSet.WILD_CARD, scaled);
                }
            }
            view.setImageDrawable(scaledStateListDrawable);
        } else {
            Drawable scaled = scaleDrawable(d, w, h);
            view.setImageDrawable(scaled);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // Before Jelly Bean only setBackgroundDrawable exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Each call creates its own MediaPlayer, prepares it synchronously from the asset's file
     * descriptor and releases it in the completion listener. Any exception, such as a missing
     * asset, is logged and the sound is skipped.
     */
    public static void playSound(String assetsFilePath) {
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(assetsFilePath);
            MediaPlayer player = new MediaPlayer();
            // From Lollipop on, audio attributes mark the sound as sonification; earlier versions
            // use the system stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            }
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Merges through a HashSet, so duplicates within and across the lists are dropped (by equals
     * and hashCode) and the order of the result is not kept.
     */
    public static <T> List<T> union(List<T> l1, List<T> l2) {
        Set<T> set = new HashSet<>();
        set.addAll(l1);
        set.addAll(l2);
        return new ArrayList<T>(set);
    }

    /**
     * Sorts the places in place by their stored distance, nearest first.
     */
    public static void sortItems(List<? extends MapPlace> items) {
        Collections.sort(items, new Comparator<MapPlace>() {
            @Override
            public int compare(MapPlace first, MapPlace second) {
                // Long.compare gives the sign without subtracting, so large distances cannot
                // overflow.
                return Long.compare(first.getDistance(), second.getDistance());
            }
        });
    }

    /**
     * Without the CALL_PHONE permission it only requests it with request code 10000 and places no
     * call; the caller has to call again after the grant. With the permission, ACTION_CALL dials
     * the number directly.
     */
    public static void callPhone(Activity activity, String phone) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[] {android.Manifest.permission.CALL_PHONE}, 10000);
        } else {
            Uri uri = Uri.parse("tel:" + phone);
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

    /**
     * Asks which apps handle a geo URI with the navigate flag and builds one explicit intent per
     * app package. Coordinates are formatted with Locale.ENGLISH and five decimals so the
     * separator is always a dot: 48.1234567 becomes "48.12346".
     */
    public static void startNavigation(Activity activity, Location targetLoc,
                                       boolean mustBeGoogle) {
        List<Intent> intentList = new ArrayList<Intent>();
        Uri uri = Uri.parse(String.format(Locale.ENGLISH, "geo:%1$.5f,%2$.5f&navigate=yes",
                targetLoc.getLatitude(), targetLoc.getLongitude()));
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            Intent oneIntent = new Intent(android.content.Intent.ACTION_VIEW);
            String packageName = resolveInfo.activityInfo.packageName;
            // This package gets a directions URL to the target; mustBeGoogle adds the walking
            // flag.
            if (TextUtils.equals(packageName, "com.google.android.apps.maps")) {
                String dirFlg = "";
                if (mustBeGoogle) {
                    dirFlg = "&dirflg=w";
                }
                uri = Uri.parse(String.format(Locale.ENGLISH, "http://maps.google.com/maps?" +
                        "daddr=%1$.5f,%2$.5f" + dirFlg, targetLoc.getLatitude(), targetLoc.getLongitude()));
            } else if (TextUtils.equals(packageName, "com.waze")) {
                // This package is left out entirely when mustBeGoogle is set, and otherwise gets
                // its own scheme with the navigate flag.
                if (mustBeGoogle) {
                    continue;
                }
                uri = Uri.parse(String.format(Locale.ENGLISH, "waze://?ll=%1$.5f,%2$.5f" +
                        "&navigate=yes", targetLoc.getLatitude(), targetLoc.getLongitude()));
            }
            oneIntent.setData(uri);
            oneIntent.setPackage(packageName);
            intentList.add(oneIntent);
        }
        // The first intent becomes the chooser's main target and the rest go in
        // EXTRA_INITIAL_INTENTS, so each app shows once; when no app resolves, nothing is started.
        if (intentList.size() > 0) {
            Intent chooserIntent = Intent.createChooser(intentList.remove(0),
                    "GPS");
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intentList.toArray(new Parcelable[]{}));
            activity.startActivity(chooserIntent);
        }
    }

    /**
     * Bounds over the display locations of the items; LatLngBounds.Builder.build throws
     * IllegalStateException when the list includes no point.
     */
    public static LatLngBounds getBounds(List<?> models) {
        return getBoundsWithLocation(models, null);
    }

    /**
     * With a center, each item is also mirrored through the center (2c - p) and both points are
     * included, so the bounds are balanced around the center: center (10,20) and item (12,21) add
     * the opposite (8,19). The center itself is always included, so build has at least one point.
     * Null items are skipped.
     */
    public static LatLngBounds getBoundsWithLocation(List<?> items, Location center) {
        LatLngBounds result;
        Builder boundsBuilder = new LatLngBounds.Builder();
        if (center == null) {
            List<PlaceBase> its = asItems(items);
            for (PlaceBase item : its) {
                if (item != null) {
                    boundsBuilder.include(toLatLng(item.getDisplayLocation()));
                }
            }
        } else {
            LatLng latLngCenter = toLatLng(center);
            boundsBuilder.include(latLngCenter);
            List<PlaceBase> its = asItems(items);
            for (PlaceBase item : its) {
                if (item != null) {
                    LatLng latLngItem = toLatLng(item.getDisplayLocation());
                    LatLng latLngOpposite = new LatLng(2.0 * latLngCenter.latitude - latLngItem.latitude, 2.0 *
                            latLngCenter.longitude - latLngItem.longitude);
                    boundsBuilder.include(latLngItem);
                    boundsBuilder.include(latLngOpposite);
                }
            }
        }
        result = boundsBuilder.build();
        return result;
    }

    /**
     * Unchecked cast with no copy; element types are only checked when the elements are used as
     * PlaceBase.
     */
    public static List<PlaceBase> asItems(List<?> items) {
        return (List<PlaceBase>) items;
    }

    /**
     * Spherical destination-point formulas: the latitudes are the points at the radius due north
     * and south, and the longitudes use the east and west bearing formula with the center
     * latitude. At latitude 0 with 10 km, radDist = 10 / 6371.1 = 0.0015696 rad, giving ±0.0899°
     * in both latitude and longitude.
     */
    public static LatLngBounds getBoundsAround(Location center, int radiusInKm) {
        LatLngBounds result;
        double radLat = Math.toRadians(center.getLatitude());
        // Angular distance on a sphere of the earth's mean radius in km.
        double radDist = radiusInKm / 6371.1;
        double cosDist = Math.cos(radDist);
        double sinLat = Math.sin(radLat);
        double radLong = Math.toRadians(center.getLongitude());
        double sinLatCosDist = sinLat * cosDist;
        double lonDenominator = cosDist - Math.pow(sinLat, 2.0);
        double cosLatSinDist = Math.cos(radLat) * Math.sin(radDist);
        double maxLat = Math.toDegrees(Math.asin(sinLatCosDist + cosLatSinDist));
        double minLong = Math.toDegrees(Math.atan2(-cosLatSinDist, lonDenominator) + radLong);
        double minLat = Math.toDegrees(Math.asin(sinLatCosDist - cosLatSinDist));
        double maxLong = Math.toDegrees(radLong + Math.atan2(cosLatSinDist, lonDenominator));
        LatLng southwest = new LatLng(minLat, minLong);
        LatLng northeast = new LatLng(maxLat, maxLong);
        result = new LatLngBounds(southwest, northeast);
        return result;
    }

    /**
     * Every location is converted and included; an empty array makes build throw
     * IllegalStateException.
     */
    public static LatLngBounds getBoundsOf(Location[] locations) {
        Builder builder = new Builder();
        for (Location loc : locations) {
            builder.include(toLatLng(loc));
        }
        return builder.build();
    }

    /**
     * Looks the name up in this app's package; an unknown name gives 0.
     */
    public static int getResourceId(String name, String type) {
        return context.getResources().getIdentifier(name, type,
                context.getPackageName());
    }

    /**
     * Multiplies only positive width and height, so MATCH_PARENT, WRAP_CONTENT and 0 stay as they
     * are; the compound assignment truncates to int, so width 100 times 1.5 becomes 150. Margins
     * need MarginLayoutParams, or the cast throws ClassCastException.
     */
    public static void scaleView(View view, float size, boolean modifyPadding,
                                 boolean modifyMargins) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp.width > 0) {
            lp.width *= size;
        }
        if (lp.height > 0) {
            lp.height *= size;
        }
        view.setLayoutParams(lp);
        if (modifyPadding) {
            view.setPadding((int) (view.getPaddingLeft() * size), (int) (view.getPaddingTop() * size),
                    (int) (view.getPaddingRight() * size), (int) (view.getPaddingBottom() * size));
        }
        if (modifyMargins) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mp.leftMargin *= size;
            mp.topMargin *= size;
            mp.rightMargin *= size;
            mp.bottomMargin *= size;
        }
    }

    /**
     * Derives a 128-bit key with PBEKeySpec from the package name as password, salt and 1024
     * iterations; any failure prints the stack trace and returns null.
     */
    private static SecretKey createSecretKey() {
        SecretKey result;
        try {
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(secretKeyAlgorithm);
            char[] password = context.getPackageName().toCharArray();
            KeySpec keySpec = new PBEKeySpec(password, salt, 1024, 128);
            result = secretKeyFactory.generateSecret(keySpec);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * For an Activity, the application context is kept and from Jelly Bean MR1 on the real metrics
     * of the default display are read, which include system decoration areas; any other context is
     * stored as is and its resource metrics are used.
     */
    public static void init(Context context) {
        if (context instanceof Activity) {
            MapUtils.context = context.getApplicationContext();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                MapUtils.displayMetrics = context.getResources().getDisplayMetrics();
            } else {
                MapUtils.displayMetrics = new DisplayMetrics();
                ((Activity)context).getWindowManager().getDefaultDisplay().getRealMetrics(MapUtils.displayMetrics);
            }
        } else {
            MapUtils.context = context;
            MapUtils.displayMetrics = context.getResources().getDisplayMetrics();
        }
        CommonUtils.setContext(MapUtils.context);
        int minSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        smallSize = (int) (minSize * 0.14);
        largeSize = (int) (minSize * 0.2);
        // Cleared so that fonts load again after a new init.
        typefaceCache.clear();
        // The secret key is created only once and kept across later init() calls. It stays unset
        // when the key cannot be made.
        SecretKey secretKey = CommonUtils.getSecretKey() == null ? createSecretKey() : null;
        if (secretKey != null) {
            CommonUtils.setSecretKey(secretKey.getEncoded());
        }
    }

    /**
     * Null until init or scaleImageView has set it.
     */
    public static Context getContext() {
        return MapUtils.context;
    }

    /**
     * A null or empty collection gives false; the loop stops at the first element the predicate
     * accepts.
     */
    public static <T> boolean anyMatchCollection(Collection<T> collection, Predicate<T> predicate) {
        boolean result = collection != null;

        if (result) {
            result = false;
            for (T elem : collection) {
                if (predicate.test(elem)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Same as anyMatchCollection for arrays; loadTypeface uses it to look for a font asset.
     */
    public static <T> boolean anyMatchArray(T[] array, Predicate<T> predicate) {
        boolean result = array != null;

        if (result) {
            result = false;
            for (T elem : array) {
                if (predicate.test(elem)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first accepted element, or null when the array is null or nothing matches; an
     * accepted null element looks the same as no match.
     */
    public static <T> T findFirstInArray(T[] array, Predicate<T> predicate) {
        T result = null;

        if (array != null) {
            for (T elem : array) {
                if (predicate.test(elem)) {
                    result = elem;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Same as findFirstInArray for collections.
     */
    public static <T> T findFirstInCollection(Collection<T> collection, Predicate<T> predicate) {
        T result = null;

        if (collection != null) {
            for (T elem : collection) {
                if (predicate.test(elem)) {
                    result = elem;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Decodes a Base64 X.509 SubjectPublicKeyInfo key. A missing algorithm becomes
     * RuntimeException and a bad key spec IllegalArgumentException; both propagate out of
     * verifySignature instead of giving false.
     */
    private static PublicKey createPublicKey(String publicKeyString) {
        PublicKey result;
        try {
            byte[] keyBytes = Base64.decode(publicKeyString, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(keyFactoryAlgorithm);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            result = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    /**
     * Malformed Base64 in the signature gives false, and each crypto exception is logged and gives
     * false. The data is signed as its bytes in the platform default charset, which is UTF-8 on
     * Android.
     */
    public static boolean verifySignature(String publicKeyString, String dataString, String signatureString) {
        PublicKey publicKey = createPublicKey(publicKeyString);
        byte[] signature;
        try {
            signature = Base64.decode(signatureString, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        boolean result;
        try {
            Signature sig = Signature.getInstance(signatureAlgorithm);
            sig.initVerify(publicKey);
            sig.update(dataString.getBytes());
            result = sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
            return false;
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
            return false;
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
            return false;
        }

        if (!result) {
            return false;
        }
        return true;
    }

    /**
     * Reads the current configuration of the stored context, so init has to have run.
     */
    public static boolean isLandscape() {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * After a success the result is cached and later calls skip the query. On failure, a
     * resolvable error shows the library's dialog with request code 9000 and false is returned, so
     * the next call queries again. An exception prints its stack trace and returns the cached
     * value.
     */
    public static boolean checkPlayServices(Activity activity) {
        try {
            if (!playServicesAvailable) {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int result = googleAPI.isGooglePlayServicesAvailable(activity);
                if (result != ConnectionResult.SUCCESS) {
                    if (googleAPI.isUserResolvableError(result)) {
                        googleAPI.getErrorDialog(activity, result, 9000).show();
                    }
                    playServicesAvailable = false;
                } else {
                    playServicesAvailable = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return playServicesAvailable;
    }
}
