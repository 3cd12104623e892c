/*
 * Static helpers for the app's screens: angle normalising, action bar and background styling,
 * JSON-to-Bundle conversion, coordinate formatting, asset reading, cache cleanup, a one-time
 * sensor warning, latitude comparison and a Play Services check. formatCoordinates is the entry
 * point for position text; it picks a format by code and builds the strings through
 * toDegreesMinutes, toDegreesMinutesSeconds, getHemisphereSuffix and getUtmZoneLetter, returning
 * them in a FormattedPosition. The sensor warning reads the "com.sigtrax.preferences" file that
 * the application class fills at startup. The only shared data is the constant ZONE_LETTERS table.
 */
package com.welmeto.sigtrax.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.MapConstants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{

    private static final Character[] ZONE_LETTERS = new Character[] {'C', 'D', 'E', 'F', 'G',
            'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q',
            'R', 'S', 'T', 'U', 'V', 'W', 'X'};

    public static float normalizeDegrees(float degrees)
    {
        // Java's % keeps the sign of the dividend: −90 gives 270 and 370 gives 10, but −370 gives
        // −10. Results within 0.05 of 0, or within 0.1 below 360, snap to 0, so 359.95 becomes 0.
        float newDegrees = (degrees + 360) % 360;
        if (newDegrees == 360 || Math.abs(newDegrees) < 0.05 || Math.abs(360 - newDegrees) < 0.1)
        {
            newDegrees = 0;
        }

        return newDegrees;
    }

    public static float subtract(float valueA, float valueB)
    {
        return valueA - valueB;
    }

    public static float add(float valueA, float valueB)
    {
        return valueA + valueB;
    }

    /**
     * Returns null when the activity has no action bar. The background resource must be a
     * LayerDrawable with a layer of id actionBarLineParent; that layer is replaced by a white line
     * at alpha 80 of 255.
     */
    public static ActionBar setupActionBar(Activity activity)
    {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            //remove home as icon
            actionBar.setIcon(R.drawable.ic_null_image);

            LayerDrawable actionBarDrawable = (LayerDrawable) activity.getResources().getDrawable
                    (R.drawable.actionbar_background);
            ColorDrawable line = new ColorDrawable(Color.argb(80, 255, 255, 255));
            actionBarDrawable.setDrawableByLayerId(R.id.actionBarLineParent, line);
            actionBar.setBackgroundDrawable(actionBarDrawable);

            return actionBar;
        }

        return null;
    }

    public static BitmapDrawable createTiledBackground(Context context)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable
                .background);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);

        // Repeating on both axes makes the single bitmap tile across any view size.
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        return bitmapDrawable;
    }

    /**
     * Each value is stored with getString, so numbers, booleans and nested objects all arrive in
     * the Bundle as their text form.
     */
    public static Bundle jsonToBundle(JSONObject jObject) throws JSONException
    {

        Bundle bundle = new Bundle();
        Iterator<?> iterator = jObject.keys();
        while (iterator.hasNext())
        {
            String key = (String) iterator.next();
            String value = jObject.getString(key);
            bundle.putString(key, value);
        }

        return bundle;
    }

    public static FormattedPosition formatCoordinates(double latitude, double longitude, int
            format)
    {
        return formatCoordinates(latitude, longitude, format, false);
    }

    /**
     * format codes: 0 decimal degrees, 1 degrees-minutes-seconds, 2 degrees and decimal minutes, 3
     * UTM, 4 MGRS; any other code returns null. Two-string results fill first and second,
     * four-string results fill third to sixth.
     */
    public static FormattedPosition formatCoordinates(double latitude, double longitude, int
            format, boolean fromMarker)
    {

        String first = "";
        String second = "";
        String third = "";
        String fourth = "";

        switch (format)
        {
            // degrees and decimal minutes
            case 2:
                first = toDegreesMinutes(latitude, 0);
                second = toDegreesMinutes(longitude, 1);
                return new FormattedPosition(first, second);

            // decimal degrees
            case 0:
                // Example: 48.85341 formats as "48.8534" plus the degree sign, then " N" is
                // appended.
                first = String.format(MapConstants.DEFAULT_LOCALE, "%2.4f", Math.abs(latitude)) +
                        "\u00B0";
                first = first + getHemisphereSuffix(latitude, 0);

                second = String.format(MapConstants.DEFAULT_LOCALE, "%2.4f", Math.abs(longitude))
                        + "\u00B0";
                second = second + getHemisphereSuffix(longitude, 1);
                return new FormattedPosition(first, second);

            // degrees, minutes and seconds
            case 1:
                first = toDegreesMinutesSeconds(latitude, 0);
                second = toDegreesMinutesSeconds(longitude, 1);
                return new FormattedPosition(first, second);

            // UTM
            case 3:
                Character zone_letter;
                gov.nasa.worldwind.geom.coords.UTMCoord utmCoord;
                try
                {
                    utmCoord =
                            gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(gov.nasa.worldwind.geom.Angle.fromDegrees(latitude), gov.nasa.worldwind.geom.Angle.fromDegrees(longitude));
                }
                catch (IllegalArgumentException e)
                {
                    // Coordinates the library rejects yield "0" in all four fields instead of an
                    // exception.
                    return new FormattedPosition("0", "0", "0", "0");
                }
                // Through the four-string constructor the zone number goes to third, the band
                // letter to fourth, easting to fifth and northing to sixth; %5.0f rounds easting
                // and northing to whole metres.
                first = String.valueOf(utmCoord.getZone());
                zone_letter = getUtmZoneLetter(latitude);
                second = zone_letter.toString();
                third = String.format(MapConstants.DEFAULT_LOCALE, "%5.0f", Math.abs(utmCoord.getEasting()));
                fourth = String.format(MapConstants.DEFAULT_LOCALE, "%5.0f", Math.abs(utmCoord.getNorthing()));

                return new FormattedPosition(first, second, third, fourth);

            // MGRS
            case 4:

                gov.nasa.worldwind.geom.coords.MGRSCoord mgrsCoord;
                try
                {
                    mgrsCoord =
                            gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon(gov.nasa.worldwind.geom.Angle.fromDegrees(latitude), gov.nasa.worldwind.geom.Angle.fromDegrees(longitude));
                }
                catch (IllegalArgumentException e)
                {
                    return new FormattedPosition("0", "0", "0", "0");
                }

                // Splits the library's MGRS text on spaces and uses the first three tokens: the
                // first goes to third, fourth is left empty, and the next two fill fifth and
                // sixth.
                String[] mgrsSeperated = mgrsCoord.toString().split(" ");
                return new FormattedPosition(mgrsSeperated[0], "", mgrsSeperated[1],
                        mgrsSeperated[2]);

            default:
                return null;
        }
    }

    private static Character getUtmZoneLetter(double latitude)
    {
        char zoneLetter;
        int zoneDistanceLetter = 8;
        // Example: latitude 48.85 gives floor(128.85 / 8) = 16, which is 'U'. Latitude 84 gives
        // 20, which the Math.min below clamps to 19, 'X', so the last band spans 12°.
        int zoneIndex = (int) Math.floor((latitude + 80) / zoneDistanceLetter);
        if (-80 <= latitude && latitude <= 84)
        {
            zoneLetter = ZONE_LETTERS[Math.min(zoneIndex, ZONE_LETTERS.length - 1)];
            return zoneLetter;
        }
        else
        {
            SigTraxLog.logDebug("Test", "No zdl: UTM is not valid for Lat " + latitude);
            // Latitudes outside −80..84 have no band letter.
            return null;
        }
    }

    /**
     * format 0 treats value as a latitude (N/S), 1 as a longitude (E/W). Here "minutes" holds the
     * fractional degree. Example 48.85341: fraction 0.85341 × 60 = 51.2046, so 51 whole minutes,
     * and 0.2046 × 60 = 12.2760 seconds, giving "48° 51’ 12.2760” " followed by the suffix.
     */
    public static String toDegreesMinutesSeconds(double value, int format)
    {
        double absValue = Math.abs(value);

        double minutes = absValue % 1;
        double seconds = minutes * 60;
        double subseconds = seconds % 1;

        String formatted = "";
        formatted += String.format(MapConstants.DEFAULT_LOCALE, "%2.0f", absValue - minutes);
        formatted += "\u00B0 ";

        formatted += String.format(MapConstants.DEFAULT_LOCALE, "%2.0f", seconds - subseconds);
        formatted += "\u2019 ";


        formatted += String.format(MapConstants.DEFAULT_LOCALE, "%2.4f", subseconds * 60);
        formatted += "\u201d ";


        formatted += " ";

        formatted += getHemisphereSuffix(value, format);

        return formatted;
    }

    /**
     * Zero counts as N or E; any format other than 0 or 1 returns an empty string.
     */
    private static String getHemisphereSuffix(double value, int format)
    {

        String formatted = "";
        if (format == 0)
        {
            if (value < 0)
            {
                formatted += " S";
            }
            else
            {
                formatted += " N";
            }
        }
        else if (format == 1)
        {
            if (value < 0)
            {
                formatted += " W";
            }
            else
            {
                formatted += " E";
            }
        }

        return formatted;
    }

    public static String toDegreesMinutes(double value, int format)
    {
        double absValue = Math.abs(value);

        // minutes here is the fractional degree; 48.85341 gives 0.85341, shown as 51.2046 minutes.
        double minutes = absValue % 1;

        String formatted = "";
        formatted += String.format(MapConstants.DEFAULT_LOCALE, "%2.0f", absValue - minutes);
        formatted += "\u00B0 ";

        // add space
        formatted += " ";

        // add minutes
        formatted += String.format(MapConstants.DEFAULT_LOCALE, "%2.4f", minutes * 60);
        formatted += "\u2019 ";

        // add space
        formatted += " ";

        // add hemisphere suffix
        formatted += getHemisphereSuffix(value, format);

        return formatted;
    }

    /**
     * Lines are appended without separators, so a multi-line asset comes back as one line. Returns
     * null on an IOException; the stream is closed in the finally block on every path.
     */
    public static String readAsset(Context context, String filename)
    {
        StringBuilder returnString = new StringBuilder();

        InputStream inputStream = null;
        try
        {
            inputStream = context.getAssets().open(filename);

            if (inputStream != null)
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";

                while ((line = bufferedReader.readLine()) != null)
                {
                    returnString.append(line);
                }

                return returnString.toString();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();

            return null;
        }
        finally
        {
            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }


        return null;
    }

    public static void deleteOldKmlFiles(Context context)
    {

        // Removes .kml files older than one day from the external cache directory, then deletes
        // the directory if the count of remaining files reaches zero.
        long currentTime = new Date().getTime();
        // get the cache directory
        File traxCacheDir = new File(context.getExternalCacheDir() + "/");
        if (traxCacheDir.isDirectory())
        {
            // get all files in the cache folder
            File[] filenames = traxCacheDir.listFiles();
            // The count starts from every file, not just .kml ones, so the directory is removed
            // only when each file in it was an old .kml.
            int traxCacheDirCount = filenames.length;
            for (File file : filenames)
            {
                if (file.getName().endsWith(".kml"))
                {
                    // older than one day
                    if (currentTime - file.lastModified() > DateUtils.DAY_IN_MILLIS)
                    {
                        file.delete();
                        traxCacheDirCount--;
                    }
                }
            }

            if (traxCacheDirCount == 0)
            {
                traxCacheDir.delete();
            }
        }

    }

    /**
     * Shows the dialog only when "sensors_present" is false (default true) and the warning has not
     * yet been acknowledged. The acknowledgement flag is written only in the OK handler, so
     * cancelling by touching outside leaves the warning to appear again next time.
     */
    public static void showSensorWarning(Activity activity, Context context)
    {
        final Context ctx = context;
        final SharedPreferences prefs = ctx.getSharedPreferences("com.sigtrax.preferences",
                Context.MODE_PRIVATE);
        final Resources res = ctx.getResources();

        Boolean sensorsPresent = prefs.getBoolean("sensors_present", true);

        // get status of prefs value
        Boolean isDisplayed = prefs.getBoolean("sensors_present_message", false);
        if (!sensorsPresent && !isDisplayed)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(res.getString(R.string.sensors_not_present))
                    .setTitle(res.getString(R.string.sensors_not_present_title))
                    .setCancelable(true)
                    .setPositiveButton(res.getString(R.string.ok), new android.content.DialogInterface
                            .OnClickListener
                            ()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("sensors_present_message", true);
                            editor.commit();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }


    /**
     * The two constructors fill disjoint fields: the two-string form sets first and second, the
     * four-string form third to sixth, and the rest stay null.
     */
    public static class FormattedPosition
    {
        String first;
        String second;

        String third;
        String fourth;
        String fifth;
        String sixth;

        public FormattedPosition(String first, String second)
        {
            this.first = first;
            this.second = second;
        }

        public FormattedPosition(String third, String fourth, String fifth, String sixth)
        {
            this.third = third;
            this.fourth = fourth;
            this.fifth = fifth;
            this.sixth = sixth;
        }

        public String getFirst()
        {
            return first;
        }

        public String getSecond()
        {
            return second;
        }

        public String getThird()
        {
            return third;
        }

        public String getFourth()
        {
            return fourth;
        }

        public String getFifth()
        {
            return fifth;
        }

        public String getSixth()
        {
            return sixth;
        }
    }

    /**
     * precision 1 adds 0.05, rounds both to one decimal and needs an exact match; example 10.04
     * and 10.08 become 10.09 and 10.13, both 10.1, so true. precision 5 rounds to five decimals
     * and allows a 0.00005 gap. Any other precision does no rounding, leaves t at 0 and so needs
     * exact equality.
     */
    public static boolean isWithinTolerance(double latA, double latB, int precision)
    {
        double t = 0;

        switch (precision)
        {
            case 1:
                t = 0;
                latA += 0.05;
                latB += 0.05;

                latA = Math.round(latA * 10) / 10.0;
                latB = Math.round(latB * 10) / 10.0;
                break;
            case 5:
                t = 0.00005;
                latA += 0.000005;
                latB += 0.000005;

                latA = Math.round(latA * 100000) / 100000.0;
                latB = Math.round(latB * 100000) / 100000.0;
                break;
        }

        if ((latA - latB) != 0.0)
        {
            return Math.abs(latA - latB) <= t;
        }

        return true;
    }

    /**
     * Returns true only when Play Services report SUCCESS. Otherwise it returns false at once; a
     * resolvable error shows Google's dialog, whose dismissal shows a toast and finishes the
     * activity, and an unresolvable one shows the toast and finishes the activity immediately.
     */
    public static boolean checkPlayServices(final Activity activity)
    {
        final int resultCode;
        GoogleApiAvailability googleAPI = GoogleApiAvailability
                .getInstance();
        resultCode = googleAPI.isGooglePlayServicesAvailable(activity);
        // 0 means Play Services are available
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (googleAPI.isUserResolvableError(resultCode))
            {
                final String errorText = googleAPI.getErrorString(resultCode);
                // Request code 0 is passed for the resolution dialog.
                Dialog dialog = googleAPI.getErrorDialog(activity, resultCode,
                        0);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        Toast.makeText(activity, activity.getResources()
                                .getString(R.string.google_play_services_error) + " " + errorText,
                                Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                });
                dialog.show();
            }
            else
            {
                String errorMessage = GoogleApiAvailability.getInstance().getErrorString(resultCode);
                Toast.makeText(activity, activity.getResources().getString(R.string
                        .google_play_services_error) + " " + errorMessage, Toast.LENGTH_LONG)
                        .show();
                activity.finish();
            }
            return false;
        }
        return true;
    }
}
