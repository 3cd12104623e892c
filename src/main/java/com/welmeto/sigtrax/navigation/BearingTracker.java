package com.welmeto.sigtrax.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.welmeto.sigtrax.classes.AngleAverager;
import com.welmeto.sigtrax.classes.LocationProvider;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.SigTraxLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BearingTracker {
    private static final String logTag = SigTraxLog.classTag(BearingTracker.class);
    /**
     * Course delta thresholds in degrees, indexed by the courseDelta preference; each step adds
     * 5°, e.g. index 3 selects 15°.
     */
    private static final float[] courseDeltaSteps = new float[] { 0.0f, 5.0f, 10.0f, 15.0f, 20.0f, 25.0f, 30.0f, 35.0f, 40.0f, 45.0f };
    private SharedPreferences prefs; // Pointer to DataTrax preferences
    private LocationProvider locationSource;
    private Timer timer = null; // Work with a timer
    private TimerTask timerTask = null; // Pass in a timer task
    private AngleAverager filter; // Calculate average heading in degrees

    // DataTrax Preferences
    private float staticHeading = 0.0f; // location offset. value is added to the current heading source.
    private int sampleInterval = 0; // amount of in-between time between samples
    private int smoothingLevel = 0; // number of samples to average over
    private int courseDelta; // threshold for the degrees in arc when we reset the moving average for heading
    private int format; // [0 - Multi Protocol, 1 - CRLF Delimited, 2 - $ Delimited]
    private int bearingReference;
    private String buffer = ""; // Parse buffer, for most wire protocols
    private Context context;

    private double latitude = 0.0;
    private double longitude = 0.0;
    private float declination = 0.0f; // Site declination
    private float bearing = 0.0f; // Ground track bearing
    private float courseDeltaThreshold = 0.0f; // Threshold for resetting the moving average filter.
    private long lastFixTime = 0; // Time last GPGGA or GPRMC sentence received.
    private long lastVtgTime = 0; // Time of the last ground track update.
    private byte parseState = 0; // Parse state variable used by UART processors
    private boolean valid = true; // Bearing is valid, i.e., bearing heading is moving above the speed threshold.
    private boolean bearingReady = true; // Bearing ready flag. When the timer ticks, bearing is ready to be sent via broadcast.
    private boolean warmingUp = false; // Warming up the smoothing vector flag. When active heading data is ignored. This settles the vector.
    private LocalBroadcastManager broadcastManager; // the local intent broadcast manager

    public BearingTracker(final Context context) {
        this.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(context); // get a reference to the intent broadcast manager
        locationSource = LocationProvider.getInstance(); // get the location provider instance
        // Its size is set from the smoothing preference in start() before any sample is used.
        filter = new AngleAverager(1); // instantiate a moving average filter
    }

    /**
     * Converts NMEA ddmm.mmmm / dddmm.mmmm fields to signed decimal degrees. Returns null when a
     * field lacks exactly one '.', has fewer than four digits before it, or the hemisphere letter
     * is not N/S or E/W. Non-numeric digits throw NumberFormatException.
     */
    private Coordinate parseCoordinates(String latText, String latDir, String lngText, String lngDir) {
        // Parse NMEA 0183 coordinates in degrees and minutes and decimal
        double lat = 0;
        double lng = 0;

        // DDDMM.MMMM
        String[] latParts = latText.split("\\.");
        if (latParts.length != 2) {
            return null;
        }

        String degMinSignificand = latParts[0];
        int digits = degMinSignificand.length();

        if (digits < 4) {
            return null; // number too short. this is junk.
        }
        // substring from 0 to digits - 2
        String degText = degMinSignificand.substring(0, digits - 2);
        String minText = degMinSignificand.substring(degText.length(), degMinSignificand.length()) + ".";
        minText += latParts[1];
        float deg = Float.parseFloat(degText);
        float min = Float.parseFloat(minText);
        lat = deg + min / 60.0f;

        if (latDir.equals("S")) {
            lat *= -1;
        } else if (!latDir.equals("N")) {
            return null;
        }

        // DDDMM.MMMM
        latParts = lngText.split("\\.");
        if (latParts.length != 2) {
            return null;
        }
        degMinSignificand = latParts[0];
        digits = degMinSignificand.length();
        if (digits < 4) {
            return null; // number too short. this is junk.
        }
        // Same split for longitude: "01131.000" gives 11 + 31.000 / 60 = 11.5167, negated for W.
        degText = degMinSignificand.substring(0, digits - 2);
        minText = degMinSignificand.substring(degText.length(), degMinSignificand.length()) + ".";
        minText += latParts[1];
        deg = Float.parseFloat(degText);
        min = Float.parseFloat(minText);
        lng = deg + min / 60.0f;

        if (lngDir.equals("W")) {
            lng *= -1;
        } else if (!lngDir.equals("E")) {
            return null;
        }

        return new Coordinate(lat, lng);
    }

    /**
     * Feeds one heading sample into the filter and, when the sample gate is open, broadcasts the
     * combined heading for the selected reference. Samples are dropped entirely while warming up
     * after start().
     */
    private void applyCourse(float thetaP) {
        if (warmingUp) return; // initial warm up loop
        float averageHeading, heading;
        // Grab the last fix data.
        if (new Date().getTime()-lastFixTime > 10000L) {
            final Location lastLocation = locationSource.findLastKnownLocation();
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
            declination = locationSource.getCurrentDeclination();
            if(bearingReference == 1) {
                if ( lastLocation.getSpeed() > 2.57f ) {
                    // Status is broadcast only when the valid state changes, not on every sample.
                    if ( !valid) {
                        SigTraxLog.d(logTag, "DSS: True");
                        updateComStatus( true );
                    }
                    valid = true;
                    bearing = lastLocation.getBearing();
                } else if (valid) {
                    SigTraxLog.d(logTag, "DSS: False");
                    updateComStatus( false );
                    valid = false;
                    bearing = 0.0f;
                }
            }
        }
        averageHeading = (float) filter.getAverageDegrees(); // Generate a filter average angular value

        // A jump larger than the selected threshold restarts the filter so the output follows the
        // new heading at once. Example: with courseDelta 3 (15°), an average of 100 and a sample
        // of 120 differ by 20, so the filter is reset. courseDelta 0 disables this.
        if (courseDelta > 0 && averageHeading != Float.NaN && (Math.abs(AppUtils.normalizeDegrees(thetaP - averageHeading + 180.0f) - 180.0f) > courseDeltaThreshold)) {
            // Need to restart filter. Driven by user defined threshold in driver options.
            filter.resize(smoothingLevel);
        }
        filter.addDegrees(thetaP);
        // Generate the average
        averageHeading = (float) filter.getAverageDegrees();
        // With sampleInterval 0 every sample is broadcast. Otherwise a broadcast closes the gate
        // and a one-shot timer reopens it sampleInterval seconds later, e.g. 2 gives 2000 ms.
        // Samples in between still update the filter.
        if (sampleInterval == 0 || bearingReady) {
            switch (bearingReference) {
                // Adds the static offset and the site declination to the average.
                case 0: // Fixed
                    heading = averageHeading + staticHeading + declination;
                    broadcastBearing( AppUtils.normalizeDegrees(heading) );
                    break;
                case 1: // True bearing
                    // Adds the ground track bearing, and emits nothing while below the speed
                    // threshold.
                    if( valid ) {
                        heading = averageHeading + bearing;
                        broadcastBearing( AppUtils.normalizeDegrees(heading) );
                    }
                    break;
                case 2: // Compass
                    broadcastBearing( AppUtils.normalizeDegrees(averageHeading) );
                    break;
            }
            // Start by setting bearing ready false so the timer can cycle.
            if (sampleInterval > 0) {
                bearingReady = false;
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        bearingReady = true;
                    }
                };
                int interval = sampleInterval * 1000;// Convert to ms
                timer.schedule(timerTask, interval);
            }
        }
    }

    /**
     * Updates the ground track bearing and the valid flag, only for the true reference (1). Below
     * a speed of 3.0 (knots for GPRMC) the bearing is forced to 0 and output is suppressed.
     */
    private void applyGroundTrack(float angleTheta, float speedValue){
        if (bearingReference == 1){
            if ( speedValue >= 3.0f ) {
                if ( !valid ) {
                    SigTraxLog.d(logTag, "VCAS: True");
                    updateComStatus( true );
                }
                valid = true;
            } else {
                if ( valid ) {
                    SigTraxLog.d(logTag, "VCAS: False");
                    updateComStatus( false );
                }
                valid = false;
                angleTheta = 0.0f;
            }
            bearing = angleTheta;
            lastVtgTime = new Date().getTime();
        }
    }

    private void handleSentence(final String sentence) {
        // Standard percent sentence
        final String[] sArray;
        switch (sentence.charAt(0)) {
            case '%':
                // '%' frames carry "heading/other" and need exactly one '/'. split drops trailing
                // empty strings, so "%123/" yields one part and is rejected.
                sArray = sentence.substring(1).split("/");
                if (sArray.length != 2) {
                    return; // It's not right we have junk data.
                }
                // Check for string integrity
                final String thetaTextOld = sArray[0];
                final int thetaTxtLenOld = thetaTextOld.length();
                if (thetaTxtLenOld < 3) {
                    return; // We need at least 3 characters.
                }
                if (thetaTxtLenOld > 5) {
                    return; // Something is very wrong
                }
                // Check the individual characters for integrity //
                final char[] sChars = thetaTextOld.toCharArray();
                for (final char checkChar : sChars) {
                    // Only digits and the decimal point are allowed.
                    if ((checkChar < '0' || checkChar > '9') && (checkChar != '.')) {
                        return; // The string appears to be faulty.
                    }
                }
                // If we are still here let's apply the check heading to logic ! //
                final float newTheta = Float.parseFloat(thetaTextOld);
                if ( newTheta >= 0.0f && newTheta <= 360.0f ) {
                    applyCourse( newTheta ); // The last tested bearing is applied to state logic.
                }
                break;
            case '$':
                parseNmea(sentence);
                break;
            default:
                break;
        }
    }

    /**
     * Broadcasts on "course_status"; receivers read the boolean "valid" from the "extra_parms"
     * bundle.
     */
    private void updateComStatus(boolean comStatus) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("valid", comStatus);
        broadcastManager.sendBroadcast(new Intent("course_status").putExtra("extra_parms", bundle));
    }

    /**
     * Broadcasts on "add_bearing" with the last position, declination and heading in the
     * "extra_parms" bundle, stamped with the current time.
     */
    private void broadcastBearing(float thetaG) {
        final Bundle bundle = new Bundle();
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putFloat("declination", declination);
        bundle.putFloat("heading", thetaG);
        bundle.putLong("date_time", new Date().getTime());
        bundle.putBoolean("data",true);

        broadcastManager.sendBroadcast(new Intent("add_bearing").putExtra("extra_parms", bundle));
    }

    /**
     * Lines not starting with '$' must be exactly 5 characters, and the first three are the
     * heading, e.g. "123AB" gives 123. A non-numeric prefix throws and is caught in processBytes.
     */
    private void handleLine(final String line) {
        if (line.charAt(0) == '$') {
            parseNmea(line);
        } else if (line.length() == 5) {
            final float newTheta = Float.parseFloat(line.substring(0, 3));
            applyCourse( newTheta );
        }
    }

    /**
     * Any parse exception is caught here, so the rest of that byte array is dropped while
     * parseState and buffer keep their current values.
     */
    private void processBytes(final byte[] bytes) {
        try {
            switch (format) {
                case 1: // CRLF delimited
                    parseCrLfStream(bytes);
                    break;
                case 2: // Dollar Delimited
                    parseDollarStream(bytes);
                    break;
                case 0: // "Percent" delimited - Multi Protocol
                    parsePercentStream(bytes);
                    break;
                default:
                    break;
            }
        } catch (final Exception ex) {
            SigTraxLog.e(logTag, "BLE Receive Exception: " + ex.getLocalizedMessage() + "\n\n'");
            ex.printStackTrace();
        }
    }

    /**
     * Reread on every start(). Format and bearing reference are stored as strings, so non-numeric
     * values throw NumberFormatException. The filter is resized only when the smoothing level
     * changed.
     */
    private void loadPreferences() {
        prefs = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
        // READ PREFS
        sampleInterval = prefs.getInt("datatrax_sample_interval_value", 0); // 0=Off 1=1s 2=2s etc...
        int tempSmoothing = smoothingLevel;
        smoothingLevel = prefs.getInt("datatrax_smoothing_level_value", 1);
        if (tempSmoothing != smoothingLevel && filter != null) { // Has the smoothing sample size changed?
            filter.resize(smoothingLevel);
        }
        format = Integer.parseInt(prefs.getString("datatrax_format", "0"));
        bearingReference = Integer.parseInt(prefs.getString("datatrax_bearing_reference", "1")); //[0=fixed, 1=true, 2=compass]
        courseDelta = prefs.getInt("datatrax_course_delta", 0);
        staticHeading = prefs.getFloat("datatrax_static_heading", 0.0f);
    }

    /**
     * DFBRG fields are read at fixed offsets: type at 1–5, a three-digit heading at 7–9, and a
     * flag at 13 that must be "1". Sentences too short for these offsets throw and are dropped by
     * processBytes.
     */
    private void parseDfbrgSentence(final String brgSentence) {
        if (brgSentence.charAt(0) == '$') {
            if (brgSentence.substring(1, 6).toUpperCase().equals("DFBRG")) {
                if (brgSentence.substring(13, 14).equals("1")){
                    // Proprietary DFBRG sentence carrying a heading.
                    final float newTheta = Float.parseFloat(brgSentence.substring(7, 10));
                    applyCourse( newTheta );
                }
            } else { //If not a DFBRG sentence it may be something else, route it to the NMEA parser.
                parseNmea(brgSentence);
            }
        }
    }

    // Parser Routines
    private void parsePercentStream(final byte[] bytes) {
        // Frames start at '%' or '$' and end at the next '%', '$', CR or LF. The closing delimiter
        // is consumed and does not open the next frame.
        for (final byte rByte : bytes) {
            switch (parseState) {
                case 0:
                    if (rByte == '%' || rByte == '$') {
                        buffer = "";
                        buffer += String.format("%c", rByte);
                        parseState = 1;
                    }
                    break;
                case 1:
                    if (rByte == '%' || rByte == '$' || rByte == 10 || rByte == 13) {
                        // A delimiter arriving while the buffer holds two or fewer characters is
                        // neither stored nor ends the frame.
                        if (buffer.length() > 2) {
                            parseState = 0;
                            handleSentence(buffer);
                        }
                    } else {
                        buffer += String.format("%c", rByte);
                    }
                    break;
                default:
                    //invalid case
                    break;
            }
        }
    }

    // Validates the checksum, then handles GPGGA, GPRMC and GPVTG sentences.
    private void parseNmea(final String sentence) {
        final Location bufferLocation;
        // Splitting on both ',' and '*' makes the last element the checksum text.
        final String[] sArray = sentence.split("[,*]");
        SigTraxLog.d(logTag, sentence);
        String checkCalc, checkSum, fixData, sentenceType;
        float bufferSpeed, bufferAngle;
        String logMsg = "";
        // Get the checksum
        if (sentence.indexOf('*') == -1) {
            logMsg = "No Terminator: " + sentence;
            SigTraxLog.d(logTag,logMsg);
            return;
        } else {
            checkSum = sArray[sArray.length - 1];
        }
        // The checksum covers everything between '$' and the first '*'. The comparison ignores
        // case because computeChecksum emits lowercase hex.
        checkCalc = computeChecksum(sentence.substring(1, sentence.indexOf('*')));
        // Compare checksums
        if (checkSum.compareToIgnoreCase(checkCalc) != 0) {
            logMsg = String.format("Invalid Checksum: %s : %s", checkSum, checkCalc);
            SigTraxLog.d(logTag,logMsg);
            return;
        }
        // Strip the dollar sign and get the sentence type
        sentenceType = sArray[0].substring(1, sArray[0].length()).toUpperCase();
        // Parse remaining sentence components based on NMEA sentence type
        if (sentenceType.equals("GPGGA")) {
            if (sArray.length < 6) {
                return;
            }
            final String latText = sArray[2];
            final String latDir = sArray[3];
            final String lngText = sArray[4];
            final String lngDir = sArray[5];
            final String fixQuality = sArray[6];
            // A GGA fix quality of "0" means no fix, so position is left untouched.
            if (latText.length() > 0 &&
                    latDir.length() > 0 &&
                    lngText.length() > 0 &&
                    lngDir.length() > 0 &&
                    fixQuality.length() > 0 &&
                    !fixQuality.equals("0")) {
                final Coordinate coord = parseCoordinates(latText, latDir, lngText, lngDir);
                if (coord != null) {
                    latitude = coord.getLatitude();
                    longitude = coord.getLongitude();
                    bufferLocation = new Location(locationSource.findLastKnownLocation());
                    bufferLocation.setLatitude(latitude);
                    bufferLocation.setLongitude(longitude);
                    bufferLocation.setTime(lastFixTime);
                    // Declination is recomputed for each accepted fix, using the provider's last
                    // location with the parsed coordinates substituted.
                    declination = locationSource.getDeclination(bufferLocation, System.currentTimeMillis());
                    // Recording the fix time keeps applyCourse from falling back to the location
                    // provider for the next 10 s.
                    lastFixTime = new Date().getTime();
                }
            }
        } else if (sentenceType.equals("GPRMC")) {
            if (sArray.length < 7) {
                return;
            }
            final String fixStatus = sArray[2];
            final String latText = sArray[3];
            final String latDir = sArray[4];
            final String lngText = sArray[5];
            final String lngDir = sArray[6];
            // only if source data exists
            if (latText.length() > 0 &&
                    latDir.length() > 0 &&
                    lngText.length() > 0 &&
                    lngDir.length() > 0 &&
                    fixStatus.length() > 0) {
                // RMC status must be "A"; any other status discards the sentence.
                if (!fixStatus.toUpperCase().equals("A")) {
                    return; // Invalid lock.
                }
                final Coordinate coord = parseCoordinates(latText, latDir, lngText, lngDir);
                if (coord != null) {
                    latitude = coord.getLatitude();
                    longitude = coord.getLongitude();
                    lastFixTime = new Date().getTime();
                    bufferLocation = new Location(locationSource.findLastKnownLocation());
                    bufferLocation.setLatitude(latitude);
                    bufferLocation.setLongitude(longitude);
                    bufferLocation.setTime(lastFixTime);
                    declination = locationSource.getDeclination(bufferLocation, System.currentTimeMillis());
                    // Speed and course from this sentence update the ground track bearing.
                    fixData = sArray[7];
                    final String courseAngle = sArray[8];
                    if (fixData.length() > 0 && courseAngle.length() > 0) {
                        //Apply values...
                        bufferSpeed = Float.parseFloat(fixData);
                        bufferAngle = Float.parseFloat(courseAngle);
                        applyGroundTrack(bufferAngle, bufferSpeed );
                    }
                }
            }
        } else if (sentenceType.equals("GPVTG")) {
            if (sArray.length < 9) {
                return;
            }
            fixData = sArray[1]; // degrees true
            final String vtgSpeed = sArray[5]; // speed in knots
            if (fixData.length() > 0 && vtgSpeed.length() > 0) {
                bufferAngle = Float.parseFloat(sArray[1]);
                bufferSpeed = Float.parseFloat(sArray[5]);
                applyGroundTrack(bufferAngle, bufferSpeed );
                lastVtgTime = new Date().getTime();
            }
        }
    }

    /**
     * Lines lie between CRs. LF bytes are skipped and lines shorter than 5 characters are dropped.
     */
    private void parseCrLfStream(final byte[] bytes) {
        for (final byte rByte : bytes) {
            switch (parseState) {
                case 0:
                    if (rByte == 13) {
                        buffer = "";
                        parseState = 1;
                    }
                    break;
                case 1:
                    if (rByte == 13) {
                        if (buffer.length() >= 5) {
                            handleLine(buffer);
                        }
                        buffer = ""; // this CR also starts the next line
                    } else {
                        if (rByte != 13 && rByte != 10){
                            buffer += String.format("%c", (char) rByte);
                        }
                    }
                    break;
                default:
                    //invalid case
                    break;
            }
        }
    }

    // Utility function used in parseNmea()
    private String computeChecksum(final String nmeaStr) {
        // NMEA checksums are generated by starting with the first character after the $ and ending with
        // the last character before the * and running each subsequent character through a XOR to generate the checksum.
        int checkSum = 0;

        // XOR of every character, formatted as two lowercase hex digits; e.g. "AB" gives 0x41 ^
        // 0x42 = "03".
        for (int i = 0; i < nmeaStr.length(); i++) {
            checkSum ^= nmeaStr.charAt(i);
        }

        return (String.format("%02x", checkSum));
    }

    /**
     * Works like the percent parser, but only '$' opens a frame, and each frame goes to the DFBRG
     * parser first.
     */
    private void parseDollarStream(final byte[] bytes) {
        for (final byte rByte : bytes) {
            switch (parseState) {
                case 0:
                    if (rByte == '$') {
                        buffer = "";
                        buffer += String.format("%c", rByte);
                        parseState = 1;
                    }
                    break;
                case 1:
                    if (rByte == '$' || rByte == 10 || rByte == 13) {
                        if (buffer.length() > 2) {
                            parseState = 0;
                            parseDfbrgSentence(buffer);
                        }
                    } else {
                        buffer += String.format("%c", (char) rByte);
                    }
                    break;
                default:
                    //invalid case
                    break;
            }
        }
    }

    // Heading data sources
    public void start() {
        // Preferences must load before the resize and threshold lookup below, since both read
        // them.
        loadPreferences(); // Grab the latest preferences
        bearingReady = true; // Set the bearing gate open for the first sample.
        valid = true; // Set the bearing as valid for the first time.
        bearing = 0.0f; // Reset the bearing if we have one from previous session.
        // Clearing the fix clock lets applyCourse use the location provider's fix until the device
        // sends a position of its own.
        lastFixTime = 0;
        parseState = 0; // The CR line parser stays in a line between lines; start each parser afresh.
        filter.resize(smoothingLevel);
        // courseDelta must be 0–9; larger values throw ArrayIndexOutOfBoundsException here.
        courseDeltaThreshold = courseDeltaSteps[courseDelta];
        // Warm up the smoothing filter: heading data is ignored until the one second timer expires,
        // then the filter is reset before output starts.
        timer = new Timer();
        warmingUp = true;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                warmingUp = false;
                filter.resize(smoothingLevel); // Warm-up done, reset the filter.
            }
        };
        timer.schedule(timerTask, 1000); //Prime the timer
    }

    /**
     * Modes 1 and 5 stop the current timer, and an exception from a null timer is swallowed. Mode 6
     * clears the parser so a partial frame is not joined to new bytes.
     */
    public void setMode(int mode){
        switch(mode){
            case 1:
            case 5:
                try{
                    timer.cancel();
                } catch (final Exception ignored) {}
                break;
            case 6:
                parseState=0;
                buffer = "";
                timer = new Timer();
                break;
        }
    }
    // Process the bytes
    public void onBytesReceived(final byte[] bytes) {
        processBytes(bytes);
    }

    public void stop() {
        if(timer!=null){
            timer.cancel();
        }
        // Closing the gate blocks broadcasts only when sampleInterval is above 0.
        bearingReady = false;
    }

    /**
     * Latitude/longitude pair in signed decimal degrees, as returned by parseCoordinates.
     */
    private class Coordinate {
        private double latitude = 0.0;
        private double longitude = 0.0;

        private Coordinate(final double latitude, final double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        private double getLatitude() {
            return latitude;
        }

        private double getLongitude() {
            return longitude;
        }
    }
}
