/*
 * Stand-in for the POI server that POIMidlet talks to (http://www.poi-server.example/mobi_comp/...),
 * which cannot be had: a plain HTTP server on a local port, which the MIDlet's JVM reaches through
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT. Its POIs come from stubs/poiserver/pois.txt;
 * a changed rating is kept for as long as it runs. The map it draws is a plain picture of dots,
 * the stand-in for a map renderer.
 */
package poiserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.location.Coordinates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class POIServer implements HttpHandler {
    /* The columns of pois.txt, named as the XML answer names them */
    private static final String[] TAGS = {"id", "category", "title", "description", "website",
            "latitudine", "longitudine", "rating", "address", "phone"};
    private static final int ID = 0, CATEGORY = 1, LATITUDE = 5, LONGITUDE = 6, RATING = 7;
    private static final int MAX_POI = 5;

    private final List<String[]> pois = new ArrayList<String[]>();

    public POIServer(String dataFile) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(dataFile));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.startsWith("#") && line.trim().length() > 0)
                pois.add(line.split("\\|"));
        }
        in.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("POI server stand-in listening on localhost:" + port);
    }

    public static void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/mobi_comp/", new POIServer("stubs/poiserver/pois.txt"));
        server.start();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/mobi_comp/get_pois_xml.php"))
            search(exchange, read(exchange.getRequestBody()));
        else if (path.equals("/mobi_comp/DB/change_rating.php"))
            changeRating(exchange, read(exchange.getRequestBody()));
        else if (path.equals("/mobi_comp/map.php"))
            map(exchange, exchange.getRequestURI().getRawQuery());
        else
            answer(exchange, 404, "text/plain", ("No such page: " + path).getBytes("UTF-8"));
    }

    /* The POIs of the posted interests, nearest first, and the link to their map */
    private void search(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = parse(body);
        List<String> interests = new ArrayList<String>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().startsWith("interest"))
                interests.add(field.getValue());
        }
        if (interests.isEmpty()) {
            text(exchange, "Please select at least one interest.");
            return;
        }
        String latitude = form.get("latitude");
        String longitude = form.get("longitude");
        Coordinates here = new Coordinates(Double.parseDouble(latitude), Double.parseDouble(longitude), 0f);
        List<String[]> found = new ArrayList<String[]>();
        for (String[] poi : pois) {
            if (interests.contains(poi[CATEGORY]))
                found.add(poi);
        }
        final Map<String[], Integer> distance = new HashMap<String[], Integer>();
        for (String[] poi : found)
            distance.put(poi, Math.round(here.distance(coordinates(poi))));
        found.sort((a, b) -> distance.get(a) - distance.get(b));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><pois>");
        StringBuilder ids = new StringBuilder();
        for (String[] poi : found.subList(0, Math.min(MAX_POI, found.size()))) {
            xml.append("\n<poi>");
            for (int i = 0; i < TAGS.length; i++)
                element(xml, TAGS[i], poi[i]);
            element(xml, "distance", distance.get(poi).toString());
            xml.append("\n</poi>");
            ids.append(ids.length() == 0 ? "" : ",").append(poi[ID]);
        }
        element(xml, "link", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/mobi_comp/map.php?latitude="
                + latitude + "&longitude=" + longitude + "&ids=" + ids);
        xml.append("\n</pois>");
        answer(exchange, 200, "text/xml", xml.toString().getBytes("UTF-8"));
    }

    private void changeRating(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = parse(body);
        String[] poi = find(form.get("id"));
        int rating;
        try {
            rating = Integer.parseInt(form.get("Rating"));
        } catch (NumberFormatException e) {
            rating = -1;
        }
        if (poi == null) {
            text(exchange, "Unknown POI: " + form.get("id"));
        } else if (rating < 0 || rating > 5) {
            text(exchange, "The rating must be from 0 to 5.");
        } else {
            poi[RATING] = Integer.toString(rating);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
            element(xml, "id", poi[ID]);
            element(xml, "rating", poi[RATING]);
            answer(exchange, 200, "text/xml", xml.append("</result>").toString().getBytes("UTF-8"));
        }
    }

    /* A blank ground of iwd by iht pixels: the device's position in blue, each POI of the answer in red */
    private void map(HttpExchange exchange, String query) throws IOException {
        Map<String, String> params = parse(query);
        int width = Integer.parseInt(params.get("iwd"));
        int height = Integer.parseInt(params.get("iht"));
        List<Coordinates> points = new ArrayList<Coordinates>();
        points.add(new Coordinates(Double.parseDouble(params.get("latitude")),
                Double.parseDouble(params.get("longitude")), 0f));
        for (String id : params.get("ids").split(",")) {
            if (find(id) != null)
                points.add(coordinates(find(id)));
        }
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (Coordinates c : points) {
            minLat = Math.min(minLat, c.getLatitude());
            maxLat = Math.max(maxLat, c.getLatitude());
            minLon = Math.min(minLon, c.getLongitude());
            maxLon = Math.max(maxLon, c.getLongitude());
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEEDD));
        g.fillRect(0, 0, width, height);
        int margin = 8;
        for (int i = 0; i < points.size(); i++) {
            Coordinates c = points.get(i);
            int x = margin + (int) ((width - 2 * margin) * (c.getLongitude() - minLon) / Math.max(maxLon - minLon, 1e-6));
            int y = margin + (int) ((height - 2 * margin) * (maxLat - c.getLatitude()) / Math.max(maxLat - minLat, 1e-6));
            g.setColor(i == 0 ? Color.BLUE : Color.RED);
            g.fillOval(x - 4, y - 4, 8, 8);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        answer(exchange, 200, "image/png", png.toByteArray());
    }

    private String[] find(String id) {
        for (String[] poi : pois) {
            if (poi[ID].equals(id))
                return poi;
        }
        return null;
    }

    private static Coordinates coordinates(String[] poi) {
        return new Coordinates(Double.parseDouble(poi[LATITUDE]), Double.parseDouble(poi[LONGITUDE]), 0f);
    }

    private static void element(StringBuilder xml, String tag, String value) {
        value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append("\n<").append(tag).append('>').append(value).append("</").append(tag).append('>');
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (form == null)
            return fields;
        for (String field : form.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0)
                fields.put(URLDecoder.decode(field.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
        }
        return fields;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        for (int n = in.read(data); n != -1; n = in.read(data))
            buffer.write(data, 0, n);
        return new String(buffer.toByteArray(), "UTF-8");
    }

    private static void text(HttpExchange exchange, String message) throws IOException {
        answer(exchange, 200, "text/plain", message.getBytes("UTF-8"));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
