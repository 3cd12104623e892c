/*
 * Builds KML text for Google Earth from bearing data and can share it as a file. Every export
 * writes a header (shared styles plus an outer folder), then one folder per bearing, and closes
 * the document. Stored archive and team exports also add a LookAt view and a Crosspoints folder.
 * All output goes through appendElement, which appends to the kml buffer indented by tabLevel. The
 * share methods set context and resources, run an export, and pass the text to shareKml, which
 * writes it to the external cache directory and opens a chooser for a send intent.
 */
package com.welmeto.sigtrax.classes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.content.SigTraxContract;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.SigTraxLog;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
 * KmlExporter
 * 
 * This class exports SigTrax data to KML format for display in Google Earth.
 * 
 * Bearings  - Exports a single Bearing or a list of Bearings.
 * 
 * Archives  - Exports a single Archive or TraxTeam with all of its Bearings.
 * TraxTeams - Includes a 'look at' vantage tag based upon the geometric center of all included Bearings.
 *           - Includes Crosspoint data based upon the visible crosspoints of all included Bearings.
 * 
 * The share methods write the kml file to the external cache directory and trigger a Share dialog with the new file path.
 * 
 */

public class KmlExporter {
	
	/**
	 * Every append call extends this one buffer. It starts empty, no method clears it, and each
	 * export returns its whole content.
	 */
	private String kml = "";
	/**
	 * Current nesting depth used by appendIndent. Each opening tag that raises it is matched by a
	 * lowering before its closing tag, which keeps nested helpers aligned.
	 */
	private int tabLevel = 0;
	/**
	 * Every public method sets this before writing, because appendHeader, appendBearing and
	 * appendCrosspoints read package info and preferences through it.
	 */
	private Context context;
	/**
	 * Only the share methods set this, and shareKml reads its strings, so shareKml must be reached
	 * through them.
	 */
	private Resources resources;
	/**
	 * Keeps LookAt to a single copy, written before the first bearing. It is set true and never
	 * cleared on this instance.
	 */
	private boolean lookAtWritten = false;
	private static final String logTag = SigTraxLog.classTag( KmlExporter.class );
	
	/**
	 * The header is named "Bearing" and stamped with this bearing's own time.
	 */
	public String exportBearing( Context context, NavigationPoint bearing ) {
		this.context = context;
		String name = "Bearing";
		String comment = "Single Bearing";
		appendHeader( name, comment, new Date(bearing.getDateTime()) );
		appendBearing( bearing );
		closeDocument();
		return kml;
	}

	/**
	 * The header time is the current time, not any bearing's time, and no LookAt or crosspoints
	 * are added. An empty list still yields a complete document with an empty outer folder.
	 */
	public String exportBearings( Context context, ArrayList<NavigationPoint> bearings ) {
		this.context = context;
		String name = "Bearings";
		String comment = "Bearings";
		appendHeader( name, comment, new Date() );
		for( NavigationPoint bearing : bearings ) {
			appendBearing( bearing );
		}
		closeDocument();
		return kml;
	}

	public String exportArchive( Context context, long id ) {
		this.context = context;
		// Looks up the archive row by _id. If no row matches, the method returns an empty string
		// before appending anything to the buffer.
		Uri uriArchive = SigTraxContract.TraxColumns.contentUri;
		String[] projection = SigTraxContract.TraxColumns.searchProjection;
		ContentResolver resolver = context.getContentResolver();
		Cursor curArchive = resolver.query( uriArchive, projection,
											"_id=?", 
											SigTraxContract.TraxColumns.idSelectionArgs( id ), 
											null );	
		if( curArchive.moveToFirst() ) {
			// date_time stamps both header timestamps, and description becomes the escaped
			// description of the outer folder.
			long dateTime = curArchive.getLong( curArchive.getColumnIndex( "date_time" ) );
			String name = "Archive";
			String comment = curArchive.getString( curArchive.getColumnIndex( "description" ) );
			appendHeader( name, comment, new Date( dateTime ) );
			curArchive.close();
			
			// baseVector holds only start points, for the centroid. bearingList keeps the full
			// points for drawing and for pairing crossings.
			ArrayList<LatLng> baseVector = new ArrayList<LatLng>();
			ArrayList<NavigationPoint> bearingList = new ArrayList<NavigationPoint>();
			Uri uriBearing = SigTraxContract.BearingColumns.contentUri;
			projection = SigTraxContract.BearingColumns.projection;
			resolver = context.getContentResolver();
			// Fetches every bearing whose trax_id equals the archive id, in provider order. That
			// order decides which bearing counts as the later one in appendCrosspoints.
			Cursor curBearing = resolver.query( uriBearing, projection,
												"trax_id=?",
												SigTraxContract.BearingColumns.idSelectionArgs( id ),
												null );
			if( curBearing.moveToFirst() ) {
				do {
					LatLng point = new LatLng(curBearing.getFloat( curBearing.getColumnIndex( "latitude" ) ), 
											  curBearing.getFloat( curBearing.getColumnIndex( "longitude" ) ) );
					float heading = curBearing.getFloat( curBearing.getColumnIndex( "heading" ) );
					float declination = curBearing.getFloat( curBearing.getColumnIndex( "declination" ) );
					long date = curBearing.getLong( curBearing.getColumnIndex( "datetime" ) );
					NavigationPoint navPoint = new NavigationPoint( point, heading, declination, date, 0 );
					bearingList.add( navPoint );
					baseVector.add( point );
					} while( curBearing.moveToNext() );
			}
			curBearing.close();
			// The same empty flag goes to openBearingsFolder and closeBearingsFolder, so the
			// Bearings folder tags either both appear or neither does.
			openBearingsFolder( bearingList.isEmpty() );
			for( NavigationPoint bearing : bearingList ) {
				// computeCentroid is only reached inside this loop, so it always receives at least
				// one start point.
				if( !lookAtWritten ) {
					/*
					 *  Add a LookAt tag using the geometric center of all vector start points
					 */
					appendLookAt( bearing, computeCentroid( baseVector ) );
					lookAtWritten = true;
				}
				appendBearing( bearing );
			}
			closeBearingsFolder( bearingList.isEmpty() );
			// Crosspoints follow the Bearings folder but stay inside the outer folder that
			// closeDocument ends.
			appendCrosspoints( bearingList );
			closeDocument();
		} else {
			curArchive.close();
			return "";
		}
		return kml;
	}
	
	/**
	 * resources must be set before shareKml reads its strings. Type 0 picks the archive subject,
	 * body and chooser title.
	 */
	public void shareArchive( Activity owner, long id ) {
		this.context = owner;
		this.resources = context.getResources();
		int type = 0; // Archive
		String kml = exportArchive( context, id );
		shareKml( owner, type, kml );
	}
	
	/**
	 * A single bearing uses exportBearing, so the header carries that bearing's time. Any other
	 * size, including zero, goes through exportBearings.
	 */
	public void shareBearings( Activity owner, ArrayList<NavigationPoint> bearings ) {
		this.context = owner;
		this.resources = context.getResources();
		int type = 1; // Bearings
		String kml;
		if( bearings.size() == 1 ) {
			kml = exportBearing( context, bearings.get( 0 ) );
		} else {
			kml = exportBearings( context, bearings );
		}
		shareKml( owner, type, kml );
	}

	/**
	 * Follows the same flow as exportArchive, except that bearings are matched by the team's
	 * identifier string in the traxteam column rather than by row id.
	 */
	public String exportTraxTeam( Context context, long id ) {
		this.context = context;
		Uri uriTrax = SigTraxContract.TraxColumns.contentUri;
		String[] projection = SigTraxContract.TraxColumns.searchProjection;
		ContentResolver resolver = context.getContentResolver();
		Cursor curTrax = resolver.query( uriTrax, projection,
											"_id=?", 
											SigTraxContract.TraxColumns.idSelectionArgs( id ), 
											null );	
		if( curTrax.moveToFirst() ) {
			long dateTime = curTrax.getLong( curTrax.getColumnIndex( "date_time" ) );
			String name = "TraxTeam";
			String comment = curTrax.getString( curTrax.getColumnIndex( "description" ) );
			// identifier is the key for the bearing query below.
			String teamTag = curTrax.getString( curTrax.getColumnIndex( "identifier" ) );
			appendHeader( name, comment, new Date( dateTime ) );
			curTrax.close();
			
			ArrayList<LatLng> baseVector = new ArrayList<LatLng>();
			ArrayList<NavigationPoint> bearingList = new ArrayList<NavigationPoint>();
			Uri uriBearing = SigTraxContract.BearingColumns.contentUri;
			projection = SigTraxContract.BearingColumns.projection;
			resolver = context.getContentResolver();
			Cursor curBearing = resolver.query( uriBearing, projection,
												"traxteam=?",
												SigTraxContract.BearingColumns.stringSelectionArgs( teamTag ),
												null );
			if( curBearing.moveToFirst() ) {
				do {
					LatLng point = new LatLng(curBearing.getFloat( curBearing.getColumnIndex( "latitude" ) ), 
											  curBearing.getFloat( curBearing.getColumnIndex( "longitude" ) ) );
					float heading = curBearing.getFloat( curBearing.getColumnIndex( "heading" ) );
					float declination = curBearing.getFloat( curBearing.getColumnIndex( "declination" ) );
					long date = curBearing.getLong( curBearing.getColumnIndex( "datetime" ) );
					NavigationPoint navPoint = new NavigationPoint( point, heading, declination, date, 0 );
					bearingList.add( navPoint );
					baseVector.add( point );
					} while( curBearing.moveToNext() );
			}
			curBearing.close();
			openBearingsFolder( bearingList.isEmpty() );
			for( NavigationPoint bearing : bearingList ) {
				if( !lookAtWritten ) {
					/*
					 *  Add a LookAt tag using the geometric center of all vector start points
					 */
					appendLookAt( bearing, computeCentroid( baseVector ) );
					lookAtWritten = true;
				}
				appendBearing( bearing );
			}
			closeBearingsFolder( bearingList.isEmpty() );
			appendCrosspoints( bearingList );
			closeDocument();
		} else {
			curTrax.close();
			return "";
		}
		return kml;
	}

	public void shareTraxTeam( Activity owner, long id ) {
		this.context = owner;
		this.resources = context.getResources();
		int type = 2; // TraxTeam
		String kml = exportTraxTeam( context, id );
		shareKml( owner, type, kml );
	}

	private void shareKml( Activity owner, int type, String kml ) {
		/*
		 * Common code to stage the kml file and launch the Send Share activity.
		 * Type parameter defines which type of attachment and email information to use.
		 *  0 - Archive
		 *  1 - Bearings
		 *  2 - TraxTeams
		 */
		AppUtils.deleteOldKmlFiles( context );
		// Subject and body depend on type. A type other than 0, 1 or 2 leaves them out and also
		// leaves the chooser title empty.
		Intent email = new Intent( Intent.ACTION_SEND );
		email.setType( "plain/text" );
		switch( type ) {
		case 0:
			email.putExtra( Intent.EXTRA_SUBJECT, resources.getString( R.string.email_archive_subject ) );
			email.putExtra( Intent.EXTRA_TEXT, resources.getString( R.string.email_archive_body ) );
			break;
		case 1:
			email.putExtra( Intent.EXTRA_SUBJECT, resources.getString( R.string.email_bearing_subject ) );
			email.putExtra( Intent.EXTRA_TEXT, resources.getString( R.string.email_bearing_body ) );
			break;
		case 2:
			email.putExtra( Intent.EXTRA_SUBJECT, resources.getString( R.string.email_traxteam_subject ) );
			email.putExtra( Intent.EXTRA_TEXT, resources.getString( R.string.email_traxteam_body ) );
			break;
		default:
			break;
		}
		// The file goes into the app's external cache directory, which is created if it is not a
		// directory yet.
		String filePath = context.getExternalCacheDir() + "/";
		File KMLDir = new File(filePath);
		 
		if(!KMLDir.isDirectory())
		    KMLDir.mkdir();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
		sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		// The file name is fixed, so each share replaces the previous file. FileOutputStream
		// truncates an existing file, and createNewFile's false result for an existing file is
		// ignored.
		String fileName = filePath + "/SigSTrax_SigShare_" + "Document" + ".kml";
		File KMLFile = new File(fileName);
		// Any failure creating or writing the file shows the send-failed toast and returns before
		// the chooser, so no intent is sent.
		try {
			KMLFile.createNewFile();
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(KMLFile);
				// Encodes as UTF-8, the encoding declared in XML_FORMAT_PREAMBLE.
				fos.write( kml.getBytes( "UTF-8" ) );
				fos.close();
			} catch (FileNotFoundException e) {
				Toast.makeText( context, resources.getString( R.string.send_email_failed ), Toast.LENGTH_LONG ).show();
				return;
			}
		} catch (IOException e2) {
			Toast.makeText( context, resources.getString( R.string.send_email_failed ), Toast.LENGTH_LONG ).show();
			return;
		}
		// The attachment goes as a file Uri. The type changes to text/xml now that a KML file is
		// attached.
		email.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( KMLFile ) );
		email.setType( "text/xml" );
		String title = "";
		switch( type ) {
		case 0:
			title = resources.getString( R.string.send_archive );
			break;
		case 1:
			title = resources.getString( R.string.send_bearing );
			break;
		case 2:
			title = resources.getString( R.string.send_traxteam );
			break;
		default:
			break;
		}
		// Request code 1 identifies this chooser's result in the owner's onActivityResult.
		owner.startActivityForResult( Intent.createChooser( email, title ), 1 );
	}
	
	/**
	 * Writes one bearing as a Folder holding two Placemarks: a point with extended data, and a
	 * line drawn from the start point along the heading. tabLevel rises and falls in matched
	 * pairs, so the method ends at the level it started.
	 */
	private void appendBearing( NavigationPoint bearing ) {
		// Two spaces between date and time, always in UTC. A time of 0 formats as "1970/01/01
		// 00:00:00 UTC". <when> takes the same time as an ISO 8601 dateTime.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
		sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		String datetime = sdf.format( new Date(bearing.getDateTime()) ) + " UTC";
		// Locale.US keeps the TimeStamp digits ASCII; for example, a time of 0 gives
		// 1970-01-01T00:00:00Z.
		SimpleDateFormat iso = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );
		iso.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		String when = iso.format( new Date(bearing.getDateTime()) );
		appendElement( "<Folder>", true, true );
		++tabLevel;
		appendElement( "<name>", false, true );
		// The name puts latitude first, then longitude. The <coordinates> below use the reverse order.
		appendText( formatCoordinate( bearing, true ) );
		// For example, start 12.345678, -98.765432 with heading 45 gives the name
		// "12.34568,-98.76543, 45.0" under a locale that uses a period.
		appendText( ", " + String.format( MapConstants.DEFAULT_LOCALE, "%2.1f", bearing.getHeading() ) );
		appendElement( "</name>", true, false );
		appendNewline();
		appendElement( "<!-- Placemark describes a single Bearing. -->", true, true );
		appendElement( "<Placemark>", true, true );
		++tabLevel;
		appendElement( "<name>", false, true );
		appendText( "Bearing" );
		appendElement( "</name>", true, false );
		// The no_name style, defined in appendHeader, sets the label scale to 0, so this
		// placemark's label is hidden.
		appendElement( "<styleUrl>#no_name</styleUrl>", true, true );
		appendNewline();
		appendElement( "<TimeStamp>", true, true );
		++tabLevel;
		appendElement( "<when>", false, true );
		appendText( when );
		appendElement( "</when>", true, false );
		--tabLevel;
		appendElement( "</TimeStamp>", true, true );
		appendElement( "<Point>", true, true );
		++tabLevel;
		appendElement( "<coordinates>", false, true );
		appendText( formatCoordinate( bearing, false ) );
		// Adds altitude 0 to complete the lon,lat,alt tuple.
		appendText( ",0" );
		appendElement( "</coordinates>", true, false );
		--tabLevel;
		appendElement( "</Point>", true, true );
		appendNewline();
		appendElement( "<!-- Placemark extension to complete Bearing description -->", true, true);
		appendElement( "<ExtendedData>", true, true );
		// Retrieve data required for an <ExtendedData> element 
		float heading = bearing.getHeading();
		LatLng beginning = bearing.getStartPoint();
		double startLatitude = beginning.latitude;
		double startLongitude = beginning.longitude;
		SharedPreferences defaultSharedPrefs = context.getSharedPreferences( "com.sigtrax.preferences", Activity.MODE_PRIVATE );
		// crosspoint_max stores an index as a string, default "4". It must parse as an int within
		// crosspoint_max_options, whose entry is parsed as the float line length.
		int displayLengthInt = Integer.parseInt( defaultSharedPrefs.getString( "crosspoint_max", "4" ) );
		float displayLength = Float.parseFloat( context.getResources().getStringArray( R.array.crosspoint_max_options )[displayLengthInt] );
		double declination = bearing.getDeclination();
		++tabLevel;
		// Format the heading
		appendElement( "<Data name=\"True North Heading\">", true, true );
		++tabLevel;
		appendElement( "<value>", false, true );
		appendText( String.format( MapConstants.DEFAULT_LOCALE, "%2.1f", heading ) );
		appendElement( "</value>", true, false );
		--tabLevel;
		appendElement( "</Data>", true, true );
		// Format the declination
		appendElement( "<Data name=\"Declination\">", true, true );
		++tabLevel;
		appendElement( "<value>", false, true );
		appendText( String.format( MapConstants.DEFAULT_LOCALE, "%2.1f", declination ) );
		appendElement( "</value>", true, false );
		--tabLevel;
		appendElement( "</Data>", true, true );
		// Format the datetime
		appendElement( "<Data name=\"Time\">", true, true );
		++tabLevel;
		appendElement( "<value>", false, true );
		appendText( datetime );
		appendElement( "</value>", true, false );
		--tabLevel;
		appendElement( "</Data>", true, true );
		// Format the Coordinates (Decimal Degrees)
		appendElement( "<Data name=\"Coordinates\">", true, true );
		++tabLevel;
		appendElement( "<value>", false, true );
		// Written longitude first, then latitude, the same order used in <coordinates>.
		appendText( String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", startLongitude ) );
		appendText( "," );
		appendText( String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", startLatitude ) );
		appendElement( "</value>", true, false );
		--tabLevel;
		appendElement( "</Data>", true, true );
		// Format the UTM coordinates (format 3)
		appendElement( "<Data name=\"UTM\">", true, true );
		++tabLevel;
		appendElement( "<value>", false, true );
		AppUtils.FormattedPosition formattedPos = AppUtils.formatCoordinates( startLatitude, startLongitude, 3 );
		// Joins the third and fourth parts with no gap and puts a space before each of the fifth
		// and sixth.
		String utm = formattedPos.getThird() +
					formattedPos.getFourth() + " " +
					formattedPos.getFifth() + " " +
					formattedPos.getSixth();
		appendText( utm );
		appendElement( "</value>", true, false );
		--tabLevel;
		appendElement( "</Data>", true, true );
		// Format the MGRS coordinates (format 4)
		appendElement( "<Data name=\"MGRS\">", true, true );
		++tabLevel;
		appendElement( "<value>", false, true );
		formattedPos = AppUtils.formatCoordinates( startLatitude, startLongitude, 4 );
		String mgrs = formattedPos.getThird() +
				formattedPos.getFourth() + " " +
				formattedPos.getFifth() + " " +
				formattedPos.getSixth();
		appendText( mgrs );
		appendElement( "</value>", true, false );
		--tabLevel;
		appendElement( "</Data>", true, true );
		--tabLevel;
		appendElement( "</ExtendedData>", true, true );
		--tabLevel;
		appendElement( "</Placemark>", true, true );
		appendNewline();
		appendElement( "<!-- Provides Google Earth drawable image of bearing -->", true, true );
		// The endpoint lies displayLength along the heading from the start. appendCrosspoints
		// reads the same preference, so the drawn line and the crosspoint search share one reach.
		LatLng endpoint = GeoMath.destinationPoint( beginning, 
						          							heading, 
						          							displayLength);
		// Write the coordinates for the image
		appendElement( "<Placemark>", true, true );
		++tabLevel;
		appendElement( "<name>Image</name>", true, true );	
		// The bearing style from the header gives this line its color and width.
		appendElement( "<styleUrl>#bearing</styleUrl>", true, true );
		appendElement( "<LineString>", true, true );
		++tabLevel;
		appendElement( "<coordinates>", false, true );
		appendText( String.format(MapConstants.DEFAULT_LOCALE, "%2.5f", startLongitude ) );
		appendText( "," );
		appendText( String.format(MapConstants.DEFAULT_LOCALE, "%2.5f", startLatitude ) );
		// The start tuple ends with altitude 0, and a space separates it from the end tuple, which
		// carries only longitude and latitude.
		appendText( ",0 " );
		appendText( String.format(MapConstants.DEFAULT_LOCALE, "%2.5f", endpoint.longitude) );
		appendText( "," );
		appendText( String.format(MapConstants.DEFAULT_LOCALE, "%2.5f", endpoint.latitude) );
		appendElement( "</coordinates>", true, false );
		--tabLevel;
		appendElement( "</LineString>", true, true );
		--tabLevel;
		appendElement( "</Placemark>", true, true );
		--tabLevel;
		appendElement( "</Folder>", true, true );
	}
	
	/**
	 * Averages the points as unit vectors on a sphere instead of averaging degrees, so points on
	 * both sides of the 180th meridian do not average to the far side. For example, (0,0) and
	 * (0,90) give x=0.5, y=0.5, z=0, so the result is longitude 45, latitude 0.
	 */
	private LatLng computeCentroid(ArrayList<LatLng> coordinates) {
	    double x = 0.0;
	    double y = 0.0;
	    double z = 0.0;

	    for (LatLng coordinate : coordinates) {
	        double latitude = Math.toRadians(coordinate.latitude);
	        double longitude = Math.toRadians(coordinate.longitude);

	        x += Math.cos(latitude) * Math.cos(longitude);
	        y += Math.cos(latitude) * Math.sin(longitude);
	        z += Math.sin(latitude);
	    }

	    int total = coordinates.size();

	    x = x / total;
	    y = y / total;
	    z = z / total;

	    // Longitude comes from the x-y direction. Latitude compares z with the length of the x-y
	    // projection, which stays correct when the averaged vector is shorter than 1.
	    double centralLongitude = Math.atan2(y, x);
	    double centralSquareRoot = Math.sqrt(x * x + y * y);
	    double centralLatitude = Math.atan2(z, centralSquareRoot);

	    return new LatLng(Math.toDegrees(centralLatitude), Math.toDegrees(centralLongitude));
	}

	
	/**
	 * Places the camera above the center, using 5-decimal coordinates and a fixed altitude
	 * relative to the ground, looking straight down (tilt 0) with heading 0.
	 */
	private void appendLookAt( NavigationPoint bearing, LatLng center ) {
		appendNewline();
		appendElement( "<!-- Define vantage point at the geometric center of the bearing starting points  -->", true, true );
		appendElement( "<LookAt>", true, true );
		++tabLevel;
		appendElement( "<longitude>", false, true );
		// The value is written with no indent or newline, so the element stays on one line.
		appendElement( String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", center.longitude ), false, false );
		appendElement( "</longitude>", true, false );
		appendElement( "<latitude>", false, true );
		appendElement( String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", center.latitude ), false, false );
		appendElement( "</latitude>", true, false );
		appendElement( "<altitudeMode>relativeToGround</altitudeMode>", true, true );
		appendElement( "<altitude>50000</altitude>", true, true );
		appendElement( "<tilt>0</tilt>", true, true );
		appendElement( "<heading>0</heading>", true, true );
		--tabLevel;
		appendElement( "</LookAt>", true, true );
	}


	/**
	 * Writes an open, named Bearings folder only when there are bearings. It raises tabLevel by
	 * one, and closeBearingsFolder lowers it again.
	 */
	private void openBearingsFolder( boolean empty ) {
		/*
		 *  Create tag to contain all Placemarks
		 */
		if( !empty ) {
			appendNewline();
			appendElement( "<Folder>", true, true );
			++tabLevel;
			appendElement( "<open>1</open>", true, true );
			appendElement( "<name>", false, true );
			appendText( "Bearings" );
			appendElement( "</name>", true, false );
		}
	}


	private void closeBearingsFolder( boolean empty ) {
		if( !empty ) {
			--tabLevel;
			appendElement( "</Folder>", true, true );
		}
	}


	/**
	 * flipped true gives lat,lon for display names. false gives lon,lat, the order that KML
	 * coordinates use.
	 */
	private String formatCoordinate( NavigationPoint bearing, boolean flipped ) {
		/*
		 *  Return a string containing the latitude and longitude of the start point in decimal degree format;
		 *  latitude first when flipped, longitude first otherwise
		 */
		LatLng position = bearing.getStartPoint();
		String coordinate;
		if( flipped ) {
			coordinate = String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", position.latitude ) + ",";
			coordinate += String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", position.longitude );
		} else {
			coordinate = String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", position.longitude ) + ",";
			coordinate += String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", position.latitude );
		}
		return coordinate;
	}


	/**
	 * Each bearing is compared with every earlier one, so n bearings give n(n-1)/2 pairs and no
	 * pair is checked twice; for example, 3 bearings check (2,1), (3,1) and (3,2). A crossing is
	 * kept only if findCrosspoint finds it within reach of both bearings and it lies beyond the
	 * minimum distance from the later bearing's start.
	 */
	private void appendCrosspoints( ArrayList<NavigationPoint> vectors ) {
		if( vectors.size() > 0 ) {
			/*
			 *  Evaluate pairs of bearings to determine if they cross within the display length
			 *  of both bearings.
			 */
			ArrayList<NavigationPoint> baseLine = new ArrayList<NavigationPoint>();
			ArrayList<Crosspoint> crosspoints = new ArrayList<Crosspoint>();
			SharedPreferences defaultSharedPrefs = context.getSharedPreferences( "com.sigtrax.preferences", Activity.MODE_PRIVATE );
			int minDistanceInt = Integer.parseInt( defaultSharedPrefs.getString( "crosspoint_min", "1" ) );
			// The crosspoint_min index defaults to "1". The chosen option is divided by 1000
			// before comparison with GeoMath.distanceKm, so an option of 500 becomes 0.5.
			float minDistance = Float.parseFloat( context.getResources().getStringArray( R.array.crosspoint_min_options )[minDistanceInt] ) / 1000;
			int displayLengthInt = Integer.parseInt( defaultSharedPrefs.getString( "crosspoint_max", "4" ) );
			float displayLength = Float.parseFloat( context.getResources().getStringArray( R.array.crosspoint_max_options )[displayLengthInt] );
			for( NavigationPoint currentVector : vectors ) {
				for( NavigationPoint comparedVector : baseLine ) {
					LatLng intersection = findCrosspoint( currentVector, comparedVector, displayLength );
					if( intersection != null ) {
						float distance = GeoMath.distanceKm( currentVector.getStartPoint(), intersection );
						// The test is strictly greater, so a crossing exactly at the minimum is
						// dropped. Only the distance from the current vector's start is checked.
						if( distance > minDistance ) {
							Crosspoint cp = new Crosspoint( intersection, currentVector, comparedVector );
							crosspoints.add( cp );
						}
					}
				}
				// The current vector joins baseLine after its comparisons, so it is never paired
				// with itself.
				baseLine.add( currentVector );
			}
			// The folder is written only when a crossing survived, so an empty Crosspoints folder
			// never appears.
			if( !crosspoints.isEmpty() ) {
				/*
				 *  Open the Crosspoints folder
				 */
				appendNewline();
				appendElement( "<Folder>", true, true );
				++tabLevel;
				appendElement( "<open>1</open>", true, true );
				appendElement( "<name>", false, true );
				appendText( "Crosspoints" );
				appendElement( "</name>", true, false );
				for( Crosspoint cp : crosspoints ) {
					/*
					 *  Add a crosspoint placemark
					 */
					LatLng point = cp.getPosition();
					appendNewline();
					appendElement( "<!-- Placemark describes a single Crosspoint. -->", true, true );
					appendElement( "<Placemark>", true, true );
					// The name puts latitude first, while the coordinates below put longitude
					// first.
					String pointName = String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", point.latitude ) + ",";
					pointName += String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", point.longitude );
					++tabLevel;
					appendElement( "<name>", false, true );
					appendText( pointName );
					appendElement( "</name>", true, false );					// 5 point lat/long
					appendNewline();
					// The crosspoint style from the header supplies the icon and hides the label.
					appendElement( "<styleUrl>#crosspoint</styleUrl>", true, true );
					appendElement( "<Point>", true, true );
					++tabLevel;
					appendElement( "<coordinates>", false, true );
					String coordinates = String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", point.longitude ) + ",";
					coordinates += String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", point.latitude );
					appendText( coordinates );
					appendText( ",0" );
					appendElement( "</coordinates>", true, false );
					--tabLevel;
					appendElement( "</Point>", true, true );
					appendNewline();
					appendElement( "<!-- Placemark extension to complete Crosspoint description -->", true, true);
					appendElement( "<ExtendedData>", true, true );
					/*
					 *  Add extended data
					 */
					++tabLevel;
					/*
					 *  Format the coordinates (decimal degrees)
					 */
					appendElement( "<Data name=\"Coordinates\">", true, true );
					++tabLevel;
					appendElement( "<value>", false, true );
					appendText( String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", point.longitude ) );
					appendText( "," );
					appendText( String.format( MapConstants.DEFAULT_LOCALE, "%2.5f", point.latitude ) );
					appendElement( "</value>", true, false );
					--tabLevel;
					appendElement( "</Data>", true, true );
					/*
					 *  Format the UTM coordinates (format 3)
					 */
					appendElement( "<Data name=\"UTM\">", true, true );
					++tabLevel;
					appendElement( "<value>", false, true );
					// Joins the UTM and MGRS parts the same way appendBearing does.
					AppUtils.FormattedPosition formattedPos = AppUtils.formatCoordinates( point.latitude, point.longitude, 3 );
					String utm = formattedPos.getThird() +
								 formattedPos.getFourth() + " " +
								 formattedPos.getFifth() + " " +
								 formattedPos.getSixth();
					appendText( utm );
					appendElement( "</value>", true, false );
					--tabLevel;
					appendElement( "</Data>", true, true );
					/*
					 *  Format the MGRS coordinates (format 4)
					 */
					appendElement( "<Data name=\"MGRS\">", true, true );
					++tabLevel;
					appendElement( "<value>", false, true );
					formattedPos = AppUtils.formatCoordinates( point.latitude, point.longitude, 4 );
					String mgrs = formattedPos.getThird() +
								 formattedPos.getFourth() + " " +
								 formattedPos.getFifth() + " " +
								 formattedPos.getSixth();
					appendText( mgrs );
					appendElement( "</value>", true, false );
					--tabLevel;
					appendElement( "</Data>", true, true );
					/*
					 *  All ExtendedData entries added, close the Crosspoint Placemark
					 */
					--tabLevel;
					// The two lowerings close ExtendedData and then the Placemark, returning
					// tabLevel to the folder's content level before the next crosspoint.
					appendElement( "</ExtendedData>", true, true );	
					--tabLevel;
					appendElement( "</Placemark>", true, true );
				}
				/*
				 *  Crosspoints folder processing complete; close the folder
				 */
				--tabLevel;
				appendElement( "</Folder>", true, true );
			}
		}
	}


	/**
	 * Static, so it uses only its arguments. GeoMath.intersection receives both start points and
	 * headings, and a null result means no crossing. A distance exactly equal to displayLength
	 * still counts as in range.
	 */
	private static LatLng findCrosspoint( NavigationPoint vector1, NavigationPoint vector2, float displayLength ) {
		/*
		 *  Determine whether two vectors form a crosspoint.
		 *  If the results are in range, return the evaluated crosspoint, or null otherwise.
		 */
		LatLng crosspoint = GeoMath.intersection( vector1.getStartPoint(), vector2.getStartPoint(),
				  								  vector1.getHeading(), vector2.getHeading() );
		if( crosspoint == null )
			return null;
		/*
		 *  Return the crosspoint only when it lies within the display length of both vectors
		 */
		float vector1Distance = 0;
		float vector2Distance = 0;
		vector1Distance = GeoMath.distanceKm( vector1.getStartPoint(), crosspoint );
		vector2Distance = GeoMath.distanceKm( vector2.getStartPoint(), crosspoint );
		// If either start point lies beyond reach, the crossing is discarded.
		if( vector1Distance > displayLength || vector2Distance > displayLength ) {
			crosspoint = null;
		}
		return crosspoint;
	}


	/**
	 * Lowers the two levels appendHeader left open, going from 3 to 2 for the outer Folder and to
	 * 1 for Document. </kml> is written with no indent or newline, which ends the text.
	 */
	private void closeDocument() {
		--tabLevel;
		appendElement( "</Folder>", true, true );
		--tabLevel;
		appendElement( "</Document>", true, true );
		appendText( "</kml>" );
	}
	
	
	/**
	 * Writes the XML declaration, the kml root, and a Document with its name, a description
	 * carrying the app version, a timestamp and three styles (bearing, no_name, crosspoint). It
	 * then opens the outer Folder with the given title. Starting from level 0 it leaves tabLevel
	 * at 3, which closeDocument expects.
	 */
	private void appendHeader( String title, String comment, Date date ) {
		/*
		 *  Create XML header to describe this KML document
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		String datetime = sdf.format( date );
		appendElement( XML_FORMAT_PREAMBLE, true, true );
		appendNewline();
		appendElement( "<kml xmlns=\"http://www.opengis.net/kml/2.2\">", true, true );
		appendNewline();
		++tabLevel;
		appendElement( "<!-- Document Information -->", true, true );
		appendElement( "<Document>", true, true );
		++tabLevel;
		/*
		 *  Get information from package manager to include in KML file header
		 */
		String appVersion = "";
		try {
			// If the package lookup fails, the version stays empty and the description simply
			// omits it.
			appVersion = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		appendElement( "<name>" + "SigTrax SigShare Document" + "</name>", true, true );
		appendElement( "<open>1</open>", true, true );
		appendElement( "<description>" + "SigTrax " + appVersion + " KML SigShare Document" + "</description>", true, true );
		appendElement( "<TimeStamp>", true, true );
		++tabLevel;
		appendElement( "<when>", false, true );
		appendElement( datetime, false, false );
		appendElement( "</when>", true, false );
		--tabLevel;
		appendElement( "</TimeStamp>", true, true );
		appendNewline();
		appendElement( "<!--  Define Bearing Line Style -->", true, true );	
		// The Style tag is split so that its id attribute stays on the same line.
		appendElement( "<Style", false, true );
		appendElement( " id='bearing'>", true, false );
		++tabLevel;
		/*
		 *   Bearing Line Style 
		 */
		appendElement( "<LineStyle>", true, true );
		++tabLevel;
		appendElement( "<!--     ABGR     -->", true, true );	
		appendElement( "<color>ff0000ff</color>", true, true );	
		appendElement( "<width>3</width>", true, true );	
		--tabLevel;
		appendElement( "</LineStyle>", true, true );
		/*
		 *  End Bearing Line Style
		 */
		--tabLevel;
		appendElement( "</Style>", true, true );
		appendNewline();
		appendElement( "<!--  Define No Name Label Style -->", true, true );	
		appendElement( "<Style", false, true );
		appendElement( " id='no_name'>", true, false );
		++tabLevel;
		appendElement( "<LabelStyle>", true, true );
		/*
		 *   By default, suppress display of label for in 3D Map
		 */
		++tabLevel;
		appendElement( "<scale>0</scale>", true, true );
		--tabLevel;
		appendElement( "</LabelStyle>", true, true );
		/*
		 *  No Name Style terminator
		 */
		--tabLevel;
		appendElement( "</Style>", true, true );
		appendNewline();
		appendElement( "<!--  Define Crosspoint Icon Style -->", true, true );	
		appendElement( "<Style", false, true );
		appendElement( " id='crosspoint'>", true, false );
		++tabLevel;
		/*
		 *   Define icon for Crosspoint location
		 */
		appendElement( "<IconStyle> <Icon> <href>http://maps.google.com/mapfiles/kml/paddle/red-circle.png</href> </Icon></IconStyle>", true, true);
		appendNewline();
		appendElement( "<LabelStyle>", true, true );
		/*
		 *   By default, suppress display of label for in 3D Map
		 */
		++tabLevel;
		appendElement( "<scale>0</scale>", true, true );
		--tabLevel;
		appendElement( "</LabelStyle>", true, true );
		/*
		 *  Crosspoint Icon Style terminator
		 */
		--tabLevel;
		appendElement( "</Style>", true, true );
		appendNewline();
		/*
		 *  Create tag to contain all Placemarks
		 */
		appendElement( "<!-- Folder to contain Placemark entries -->", true, true );
		appendElement( "<Folder>", true, true );
		++tabLevel;
		appendElement( "<open>1</open>", true, true );
		// The title is written unescaped. Every caller passes a fixed word.
		appendElement( "<name>" + title + "</name>", true, true );	
		appendElement( "<description>", false, true );
		// comment comes from stored data, so it is escaped before being written.
		appendElement( escapeXml( comment ), false, false );
		appendElement( "</description>", true, false );	
		appendElement( "<TimeStamp>", true, true );
		++tabLevel;
		appendElement( "<when>", false, true );
		appendElement( datetime, false, false );
		appendElement( "</when>", true, false );
		--tabLevel;
		appendElement( "</TimeStamp>", true, true );				
	}
	
	
	/**
	 * & is replaced first, so the & in the new &lt; and &gt; is not escaped again; for example,
	 * "A<B & C" becomes "A&lt;B &amp; C". A null passes through, and string concatenation then
	 * writes it as the text null.
	 */
	private static String escapeXml( String text ) {
		/*
		 *  Escape XML markup characters in user supplied text
		 */
		if( text == null )
			return null;
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}
	
	
	/**
	 * Indents before the tag and adds a newline after it. Opening with (false, true) and closing
	 * with (true, false) keeps short elements on one line, as in tabs followed by
	 * "<name>Bearing</name>".
	 */
	private void appendElement( String tag, Boolean newline, Boolean indent ) {
		if( indent )
			appendIndent();
		kml += tag;
		if( newline )
			appendNewline();
	}
	
	private void appendText( String label ) {
		appendElement( label, false, false );
	}
	
	/**
	 * Writes one tab per level. At level 0 or below it writes none and logs a debug line, which
	 * happens for the preamble and root tag written at level 0.
	 */
	private void appendIndent() {
		if( tabLevel <= 0 ) {
			SigTraxLog.logDebug( logTag, "TabLevel error" );
		} else {
			for( int j=0; j<tabLevel; ++j ) {
				kml += "	";
			}
		}
	}
	
	private void appendNewline() {
		kml += "\n";
	}

	/**
	 * appendHeader writes this first. It declares UTF-8, the encoding shareKml uses for the file
	 * bytes.
	 */
	private static final String XML_FORMAT_PREAMBLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
}
