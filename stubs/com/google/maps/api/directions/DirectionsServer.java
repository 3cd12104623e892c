/*
 * Stand-in for the Google Directions web service (legacy XML API at
 * maps.googleapis.com/maps/api/directions/xml), which cannot be reached here. A small HTTP server
 * on loopback answers GET /maps/api/directions/xml?origin=LAT,LON&destination=LAT,LON with the
 * XML the app reads. The route it computes runs along the origin's meridian to the destination's
 * latitude, then along that parallel to the destination: one step per stretch, each with its
 * great-circle length; the duration is the length at 50 km/h. Status ZERO_RESULTS when both points
 * are the same, INVALID_REQUEST when a point is missing or out of range.
 * Run alone: java -cp target/classes com.google.maps.api.directions.DirectionsServer [port]
 */
package com.google.maps.api.directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class DirectionsServer implements HttpHandler {
    public static final String PATH = "/maps/api/directions/xml";
    private static final double EARTH_RADIUS_M = 6371000;
    private static final double SPEED_M_PER_S = 50000 / 3600.0;

    private DirectionsServer() {
    }

    /** Starts the server on loopback (port 0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new DirectionsServer());
        server.start();
        return server;
    }

    /** The base URL to give the app's setting sigtrax.directions.url. */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 3480);
        System.out.println("Directions service at " + url(server));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = answer(param(query, "origin"), param(query, "destination")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** lat,lon in range, or null. */
    private static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[] {lat, lon} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String answer(String originText, String destinationText) {
        double[] from = originText == null ? null : point(originText);
        double[] to = destinationText == null ? null : point(destinationText);
        if (from == null || to == null) {
            return status("INVALID_REQUEST");
        }
        if (from[0] == to[0] && from[1] == to[1]) {
            return status("ZERO_RESULTS");
        }
        StringBuilder steps = new StringBuilder();
        double[] corner = {to[0], from[1]};
        double metres = 0;
        String heading = null;
        if (from[0] != to[0]) {
            heading = to[0] > from[0] ? "north" : "south";
            metres += step(steps, from, corner, "Head <b>" + heading + "</b> along the meridian");
        }
        if (from[1] != to[1]) {
            String east = to[1] > from[1] ? "east" : "west";
            String text = heading == null ? "Head <b>" + east + "</b>"
                    : "Turn <b>" + (heading.equals("north") == east.equals("east") ? "right" : "left")
                            + "</b> to head <b>" + east + "</b> along the parallel";
            metres += step(steps, corner, to, text);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n <status>OK</status>\n <route>\n"
                + "  <summary>Meridian and parallel</summary>\n  <leg>\n" + steps
                + "   " + measure("duration", metres / SPEED_M_PER_S, duration(metres / SPEED_M_PER_S)) + "\n"
                + "   " + measure("distance", metres, distance(metres)) + "\n"
                + "   " + location("start_location", from) + "\n   " + location("end_location", to) + "\n"
                + "  </leg>\n </route>\n</DirectionsResponse>\n";
    }

    private static double step(StringBuilder steps, double[] a, double[] b, String html) {
        double metres = metres(a, b);
        double seconds = metres / SPEED_M_PER_S;
        steps.append("   <step>\n    <travel_mode>DRIVING</travel_mode>\n    ").append(location("start_location", a))
                .append("\n    ").append(location("end_location", b))
                .append("\n    ").append(measure("duration", seconds, duration(seconds)))
                .append("\n    <html_instructions>").append(html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</html_instructions>\n    ").append(measure("distance", metres, distance(metres)))
                .append("\n   </step>\n");
        return metres;
    }

    private static String status(String status) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n <status>" + status
                + "</status>\n</DirectionsResponse>\n";
    }

    private static String location(String tag, double[] p) {
        return String.format(Locale.US, "<%s><lat>%.7f</lat><lng>%.7f</lng></%s>", tag, p[0], p[1], tag);
    }

    private static String measure(String tag, double value, String text) {
        return "<" + tag + "><value>" + Math.round(value) + "</value><text>" + text + "</text></" + tag + ">";
    }

    /** Haversine great-circle distance. */
    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String distance(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
    }

    static String duration(double seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60));
        String mins = minutes % 60 + (minutes % 60 == 1 ? " min" : " mins");
        if (minutes < 60) {
            return mins;
        }
        long hours = minutes / 60;
        return hours + (hours == 1 ? " hour " : " hours ") + mins;
    }
}
