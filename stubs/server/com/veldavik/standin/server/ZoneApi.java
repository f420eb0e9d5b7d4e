// Stand-in for the app's backend: finding a zone. Zones, map filters and validation codes come from data/zones.json,
// places from data/places.json; occupancy counts the sessions parked through the app (ParkingApi).
package com.veldavik.standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ZoneApi {
    /** Zone keys only the stand-in reads (see zones.json). */
    private static final List<String> INTERNAL = Arrays.asList("rates", "spacerange", "spacelockouts", "parentid",
            "mapspaces", "filters", "info");

    private final State state;
    final List<Map<String, Object>> zones;
    final List<Map<String, Object>> validationCodes;
    private final List<Object> mapFilters;
    private final List<Map<String, Object>> places;
    /** Set by ParkingApi: the running sessions, for occupancy. */
    ParkingApi parking;

    @SuppressWarnings("unchecked")
    ZoneApi(State state, File dataDir) throws IOException {
        this.state = state;
        Map<String, Object> data = (Map<String, Object>) read(new File(dataDir, "zones.json"));
        zones = (List<Map<String, Object>>) data.get("zones");
        mapFilters = (List<Object>) data.get("mapfilters");
        validationCodes = (List<Map<String, Object>>) data.get("validationcodes");
        places = (List<Map<String, Object>>) read(new File(dataDir, "places.json"));
    }

    static Object read(File file) throws IOException {
        return Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    void register(Map<String, Function<Request, Object>> paths) {
        paths.put("api/zoneexists", this::zoneExists);
        paths.put("api/spaceexists", this::spaceExists);
        paths.put("api/getzonefromparentandspace", this::zoneFromParentAndSpace);
        paths.put("api/getnearzoneswithoccupancy", this::nearZones);
        paths.put("api/getparkopediaspaceinfo", this::spaceInfo);
        paths.put("api/mapfilters", r -> Api.ok(mapFilters));
        paths.put("api/googleplacesautocomplete", this::placesAutocomplete);
        paths.put("api/googleplacesdetail", this::placeDetail);
        paths.put("api/getzoneinfowebviewcontent", this::zoneInfoPage);
    }

    Map<String, Object> zone(String id) {
        for (Map<String, Object> z : zones)
            if (z.get("id").equals(id))
                return z;
        return null;
    }

    Map<String, Object> zoneByNumber(String number) {
        for (Map<String, Object> z : zones)
            if (number != null && ((String) z.get("number")).equalsIgnoreCase(number.trim()))
                return z;
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> rates(Map<String, Object> zone) {
        return (Map<String, Object>) zone.get("rates");
    }

    static int rate(Map<String, Object> zone, String key) {
        return State.intOf(rates(zone).get(key));
    }

    /** A space of the zone: its single space, or a number in its range (any child's range for a parent zone). */
    boolean validSpace(Map<String, Object> zone, String space) {
        if (space == null || space.trim().isEmpty())
            return false;
        if (zone.get("singlespacenumber") != null)
            return zone.get("singlespacenumber").equals(space.trim());
        if (Integer.valueOf(1).equals(State.intOf(zone.get("haschildren"))))
            return child(zone, space) != null;
        List<?> range = (List<?>) zone.get("spacerange");
        Integer n = State.intOf(space.trim().replaceFirst("^0+(?=.)", ""));
        return range == null || n != null && n >= State.intOf(range.get(0)) && n <= State.intOf(range.get(1));
    }

    private Map<String, Object> child(Map<String, Object> parent, String space) {
        for (Map<String, Object> z : zones)
            if (parent.get("id").equals(z.get("parentid")) && validSpace(z, space))
                return z;
        return null;
    }

    /** The zone's lockouts, plus the space's own when a space is given. */
    @SuppressWarnings("unchecked")
    static List<Object> lockouts(Map<String, Object> zone, String space) {
        List<Object> list = zone.get("currentlockouts") == null ? new ArrayList<>() : new ArrayList<>((List<Object>) zone.get("currentlockouts"));
        Map<String, Object> spaceLockouts = (Map<String, Object>) zone.get("spacelockouts");
        if (space != null && spaceLockouts != null && spaceLockouts.get(space.trim()) != null)
            list.add(spaceLockouts.get(space.trim()));
        return list;
    }

    /** The zone as the app reads it (PZone): operator settings with the zone's own, offers, live occupancy. */
    @SuppressWarnings("unchecked")
    Map<String, Object> zoneJson(Map<String, Object> zone, String baseUrl) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : zone.entrySet())
            if (!INTERNAL.contains(e.getKey()))
                json.put(e.getKey(), e.getValue());
        Map<String, Object> settings = state.operatorSettings(baseUrl);
        if (zone.get("operator_settings") != null)
            settings.putAll((Map<String, Object>) zone.get("operator_settings"));
        json.put("operator_settings", settings);
        json.put("currentlockouts", lockouts(zone, null));
        json.putIfAbsent("currentnotifications", new ArrayList<>());
        List<Object> offers = new ArrayList<>();
        for (Map<String, Object> offer : state.offers())
            if (offer.get("zoneids") == null || ((List<?>) offer.get("zoneids")).contains(zone.get("id")))
                offers.add(offer);
        json.put("zonecashoffers", offers);
        int total = State.intOf(zone.get("total_spaces"));
        int occupied = Math.min(total, State.intOf(zone.get("occupied_spaces")) + parking.parkedIn((String) zone.get("id")));
        json.put("occupied_spaces", occupied);
        json.put("available_spaces", total - occupied);
        return json;
    }

    private Object zoneExists(Request r) {
        String id = r.param("zoneid") != null ? r.param("zoneid") : r.param("zoneid[0]");
        Map<String, Object> zone = r.param("zonenumber") != null ? zoneByNumber(r.param("zonenumber")) : zone(id);
        return zone == null ? Api.error(Api.NOT_FOUND, Api.NOT_FOUND, null) : Api.ok(zoneJson(zone, r.baseUrl()));
    }

    private Object spaceExists(Request r) {
        Map<String, Object> zone = zoneByNumber(r.param("zonenumber"));
        String space = r.param("spacenumber");
        if (zone == null || !validSpace(zone, space))
            return Api.error(301, 301, null);
        return Api.ok(Json.obj("currentlockouts", lockouts(zone, space), "currentnotifications",
                zone.get("currentnotifications") == null ? new ArrayList<>() : zone.get("currentnotifications"),
                "duplicatesession", parking.parkedOnSpace((String) zone.get("id"), space) ? "1" : "0"));
    }

    private Object zoneFromParentAndSpace(Request r) {
        Map<String, Object> parent = zone(r.param("parentid"));
        Map<String, Object> zone = parent == null ? null : child(parent, r.param("spacenumber"));
        if (zone == null)
            return Api.error(Api.NOT_FOUND, Api.NOT_FOUND, null);
        Map<String, Object> json = zoneJson(zone, r.baseUrl());
        json.put("duplicatesession", parking.parkedOnSpace((String) zone.get("id"), r.param("spacenumber")) ? "1" : "0");
        return Api.ok(json);
    }

    /** Great-circle distance in feet. */
    static double feet(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h)) * 3.28084;
    }

    static double number(Object value) {
        return Double.parseDouble(String.valueOf(value));
    }

    /** True when the item carries a map filter option the request switched off ("0"). */
    private boolean filteredOut(Map<String, Object> item, Request r) {
        for (Object tag : item.get("filters") == null ? new ArrayList<>() : (List<?>) item.get("filters"))
            if ("0".equals(r.param((String) tag)))
                return true;
        return false;
    }

    /** A map item (ZoneItem) of the zone; with map availability on, its spaces (AvailabilityZoneItem) that pass the filters. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> zoneItem(Map<String, Object> zone, Request r, double lat, double lng, Collection<String> onlySpaces) {
        Map<String, Object> z = zoneJson(zone, r.baseUrl());
        Map<String, Object> item = Json.obj("id", z.get("id"), "name", z.get("name"), "number", z.get("number"),
                "latitude", z.get("latitude"), "longitude", z.get("longitude"),
                "distanceinfeet", (int) Math.round(feet(lat, lng, number(z.get("latitude")), number(z.get("longitude")))),
                "color", z.get("color"), "available_spaces", z.get("available_spaces"), "occupied_spaces", z.get("occupied_spaces"),
                "total_spaces", z.get("total_spaces"), "occupancy_inputmethod_id", z.get("occupancy_inputmethod_id"),
                "rate", z.get("rate"), "parkopedia_id", z.get("parkopedia_id"));
        List<Object> spaces = new ArrayList<>();
        for (Map<String, Object> space : (List<Map<String, Object>>) zone.getOrDefault("mapspaces", new ArrayList<>()))
            if (!filteredOut(space, r) && (onlySpaces == null || onlySpaces.contains(space.get("parkopedia_id")))) {
                Map<String, Object> s = new LinkedHashMap<>(space);
                s.remove("filters");
                s.put("occupancy_inputmethod_id", "1");
                s.put("distanceinfeet", (int) Math.round(feet(lat, lng, number(s.get("latitude")), number(s.get("longitude")))));
                spaces.add(s);
            }
        item.put("spaces", spaces);
        return item;
    }

    /** The zones (not children of a parent) within the radius, nearest first, without those the filters switch off. */
    private Object nearZones(Request r) {
        double lat = number(r.param("latitude")), lng = number(r.param("longitude"));
        double radius = number(r.param("searchradiusinfeet"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> zone : zones)
            if (zone.get("parentid") == null && !filteredOut(zone, r)
                    && feet(lat, lng, number(zone.get("latitude")), number(zone.get("longitude"))) <= radius)
                found.add(zoneItem(zone, r, lat, lng, null));
        found.sort((a, b) -> (Integer) a.get("distanceinfeet") - (Integer) b.get("distanceinfeet"));
        return Api.ok(found);
    }

    /**
     * Favourites by parkopedia id (comma list): return_json=true gives the zones whose id or spaces' ids match (only
     * those spaces); otherwise (the zone info screen's GET) the page of the first one.
     */
    @SuppressWarnings("unchecked")
    private Object spaceInfo(Request r) {
        List<String> ids = Arrays.asList(r.param("parkopedia_id") == null ? new String[0] : r.param("parkopedia_id").split(","));
        double lat = r.param("latitude") != null ? number(r.param("latitude")) : number(zones.get(0).get("latitude"));
        double lng = r.param("longitude") != null ? number(r.param("longitude")) : number(zones.get(0).get("longitude"));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> zone : zones) {
            List<String> spaces = new ArrayList<>();
            for (Map<String, Object> space : (List<Map<String, Object>>) zone.getOrDefault("mapspaces", new ArrayList<>()))
                if (ids.contains(space.get("parkopedia_id")))
                    spaces.add((String) space.get("parkopedia_id"));
            if (ids.contains(zone.get("parkopedia_id")) || !spaces.isEmpty()) {
                if (!"true".equals(r.param("return_json")))
                    return page((String) zone.get("name"), spaces.isEmpty() ? "" : "Space " + spaces.get(0), zone);
                found.add(zoneItem(zone, r, lat, lng, spaces.isEmpty() ? null : spaces));
            }
        }
        return "true".equals(r.param("return_json")) ? Api.ok(found) : page("Not found", "No such space.", null);
    }

    private Object placesAutocomplete(Request r) {
        String input = r.param("input") == null ? "" : r.param("input").trim().toLowerCase();
        double lat = number(r.param("latitude")), lng = number(r.param("longitude"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : places)
            if (!input.isEmpty() && ((String) p.get("description")).toLowerCase().contains(input))
                found.add(p);
        found.sort((a, b) -> Double.compare(feet(lat, lng, number(a.get("lat")), number(a.get("lng"))),
                feet(lat, lng, number(b.get("lat")), number(b.get("lng")))));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> p : found)
            data.add(Json.obj("place_id", p.get("place_id"), "description", p.get("description")));
        return Api.ok(data);
    }

    private Object placeDetail(Request r) {
        for (Map<String, Object> p : places)
            if (p.get("place_id").equals(r.param("placeId")))
                return Api.ok(Json.obj("place_id", p.get("place_id"), "name", p.get("description"),
                        "geometry", Json.obj("location", Json.obj("lat", p.get("lat"), "lng", p.get("lng")))));
        return Api.error(Api.NOT_FOUND, Api.NOT_FOUND, null);
    }

    private Object zoneInfoPage(Request r) {
        Map<String, Object> zone = zone(r.param("zoneid"));
        if (zone == null)
            return page("Not found", "No such zone.", null);
        return page(zone.get("number") + " - " + zone.get("name"), r.param("spacenumber") == null ? "" : "Space " + r.param("spacenumber"), zone);
    }

    /** The zone info page: name, rate, hours and live occupancy. */
    @SuppressWarnings("unchecked")
    private String page(String title, String subtitle, Map<String, Object> zone) {
        StringBuilder body = new StringBuilder("<h2>" + html(title) + "</h2>");
        if (!subtitle.isEmpty())
            body.append("<p>").append(html(subtitle)).append("</p>");
        if (zone != null) {
            int total = State.intOf(zone.get("total_spaces"));
            int free = total - Math.min(total, State.intOf(zone.get("occupied_spaces")) + parking.parkedIn((String) zone.get("id")));
            body.append("<p>").append(html((String) ((Map<String, Object>) zone.get("rate")).get("externaldescription"))).append("</p>")
                    .append("<p>").append(html((String) zone.get("info"))).append("</p>")
                    .append("<p>").append(free).append(" of ").append(total).append(" spaces free</p>");
        }
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + html(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
