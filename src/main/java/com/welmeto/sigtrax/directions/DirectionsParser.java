/*
 * Builds the query URL for a directions request from two coordinate pairs and turns the XML answer
 * into a DirectionsRoute. directionsUrl reads the base URL from a system property on each call.
 * parseRoute parses the whole stream into a DOM, checks the status, walks the step elements for
 * points and reads the first leg's distance and duration texts. The helpers find elements by tag
 * name anywhere beneath the element given.
 */
package com.welmeto.sigtrax.directions;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds requests to the directions web service and reads the XML route it answers.
 */
public final class DirectionsParser {
	/**
	 * The setting (a system property) that points the app at the directions service.
	 */
	public static final String BASE_URL_SETTING = "sigtrax.directions.url";
	private static final String DEFAULT_BASE_URL = "http://maps.googleapis.com/maps/api/directions/xml";

	private DirectionsParser() {
	}

	/**
	 * Coordinates are appended as given, without encoding; e.g. 1.5, 2.5, 3.5, 4.5 give
	 * ?origin=1.5,2.5&destination=3.5,4.5&sensor=true.
	 */
	public static String directionsUrl(String fromLat, String fromLon, String toLat, String toLon) {
		return System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL)
				+ "?origin=" + fromLat + "," + fromLon
				+ "&destination=" + toLat + "," + toLon + "&sensor=true";
	}

	/**
	 * Reads the route's points (each step's start, then the last step's end) and the leg's
	 * distance and duration texts. Returns null when the service's status is not OK.
	 */
	public static DirectionsRoute parseRoute(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Element root = builder.parse(in).getDocumentElement();
		// text() takes the first status element anywhere in the document; a missing one also
		// returns null here.
		if (!"OK".equals(text(root, "status"))) {
			return null;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		// Steps are searched in the whole document, so those of every leg are read in document
		// order; n steps give n+1 points, and no steps give no points.
		NodeList steps = root.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(location(step, "start_location"));
			if (i == steps.getLength() - 1) {
				points.add(location(step, "end_location"));
			}
		}
		// Only the first leg's texts are kept; both stay null when there is no leg.
		Element leg = (Element) root.getElementsByTagName("leg").item(0);
		String distance = null;
		String duration = null;
		if (leg != null) {
			distance = childText(leg, "distance");
			duration = childText(leg, "duration");
		}
		return new DirectionsRoute(points, distance, duration);
	}

	private static String text(Element parent, String tag) {
		Node node = parent.getElementsByTagName(tag).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	private static LatLng location(Element step, String tag) {
		Element location = (Element) step.getElementsByTagName(tag).item(0);
		// A step missing the tag or its lat or lng throws a NullPointerException, and non-numeric
		// text a NumberFormatException, both passed to parseRoute's caller.
		return new LatLng(Double.parseDouble(text(location, "lat")), Double.parseDouble(text(location, "lng")));
	}

	/**
	 * The text of a direct child (distance or duration) of the leg, not of its steps.
	 */
	private static String childText(Element leg, String tag) {
		// A tag search would also match each step's own distance and duration, so only direct
		// children are looked at.
		NodeList children = leg.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (tag.equals(child.getNodeName())) {
				return text((Element) child, "text");
			}
		}
		return null;
	}
}
