// Stand-in for the hotspot partner's API (the beacon SDK's IntegrationApi/*, HTTPS) and the app backend's
// getnearbymerchants with the merchants' pages. Businesses, beacons, deals and levels come from data/merchants.json.
// A parker registered with the partner and parked (park) has their parking validated by a business after staying
// by its beacon for its validationseconds (beaconTick, server clock) or at once by a tap (validateParkingOnTap);
// each validated visit counts for the parker's level and leaves a review to complete. Levels and businesses without an
// image get a badge (PNG) from web/hotspot/badge.
package com.veldavik.standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;

public final class HotspotApi {
    /** A beacon not seen for this long starts its stay over. */
    private static final long STAY_GAP_MILLIS = 5 * 60 * 1000;

    private final State state;
    private final ZoneApi zones;
    private final ParkingApi parking;
    private final Map<String, Object> tapRates;
    private final List<Map<String, Object>> levels;
    private final List<Map<String, Object>> merchants;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Map<String, String>> exceptions = new ArrayList<>();
    private int lastReviewId;

    @SuppressWarnings("unchecked")
    HotspotApi(State state, ZoneApi zones, ParkingApi parking, File dataDir) throws IOException {
        this.state = state;
        this.zones = zones;
        this.parking = parking;
        Map<String, Object> data = (Map<String, Object>) ZoneApi.read(new File(dataDir, "merchants.json"));
        tapRates = (Map<String, Object>) data.get("taprates");
        levels = (List<Map<String, Object>>) data.get("levels");
        merchants = (List<Map<String, Object>>) data.get("merchants");
    }

    void register(Map<String, Function<Request, Object>> paths) {
        paths.put("IntegrationApi/register", this::registerUser);
        paths.put("IntegrationApi/park", this::park);
        paths.put("IntegrationApi/cancelPark", r -> partner(r, (u, q) -> {
            u.spot = null;
            return ok(null);
        }));
        paths.put("IntegrationApi/beaconTick", this::beaconTick);
        paths.put("IntegrationApi/validateParkingOnTap", this::validateOnTap);
        paths.put("IntegrationApi/getReviews", r -> partner(r, (u, q) -> ok(stats(u))));
        paths.put("IntegrationApi/completeReview", this::completeReview);
        paths.put("IntegrationApi/reviewsToComplete", r -> partner(r, (u, q) -> ok(u.reviewsOn ? pending(u).size() : 0)));
        paths.put("IntegrationApi/toggleUserReviews", r -> partner(r, (u, q) -> {
            u.reviewsOn = "1".equals(q.param("toggle"));
            return ok(null);
        }));
        paths.put("IntegrationApi/exception", this::exception);
        paths.put("api/getnearbymerchants", this::nearbyMerchants);
        paths.put("web/merchant", this::merchantPage);
        paths.put("web/hotspot/badge", this::badge);
    }

    /** A parker as the partner knows them (user token). */
    static final class User {
        final String token;
        final Map<String, String> profile = new LinkedHashMap<>();
        /** The parker entry id registered by park, or null when not parked. */
        String spot;
        boolean reviewsOn = true;
        int lastLevel = 1;
        /** Per business id: first and last time its beacon was seen during the current stay. */
        final Map<String, Date[]> stays = new LinkedHashMap<>();
        final Set<String> validatedThisPark = new HashSet<>();
        final Map<String, Integer> visits = new LinkedHashMap<>();
        final List<Map<String, Object>> reviews = new ArrayList<>();

        User(String token) {
            this.token = token;
        }
    }

    private static Map<String, Object> ok(Object data) {
        return Json.obj("success", true, "code", 200, "data", data);
    }

    private static Map<String, Object> fail(int code, String error) {
        return Json.obj("success", false, "code", code, "error", error);
    }

    private interface UserCall {
        Map<String, Object> apply(User user, Request r);
    }

    /** A call of the partner API on behalf of a user: the API key and a known user are required. */
    private Object partner(Request r, UserCall call) {
        if (r.param("key") == null || r.param("key").isEmpty())
            return fail(401, "Missing API key");
        User u = users.get(r.param("user"));
        return u == null ? fail(404, "Unknown user") : call.apply(u, r);
    }

    private Object registerUser(Request r) {
        if (r.param("key") == null || r.param("key").isEmpty())
            return fail(401, "Missing API key");
        User u = new User("hs-" + state.newKey(16));
        for (String key : new String[]{"name", "phone", "email", "facebook_id", "device"})
            u.profile.put(key, r.param(key));
        users.put(u.token, u);
        BackendServer.log("hotspot user " + u.token + " registered for " + u.profile);
        return Json.obj("success", true, "code", 200, "user_token", u.token,
                "min", tapRates.get("min"), "high", tapRates.get("high"), "max", tapRates.get("max"));
    }

    /** The user parks: spot is the app's parker entry id, whose fee merchants validate. */
    private Object park(Request r) {
        return partner(r, (u, q) -> {
            if (q.param("spot") == null || q.param("spot").isEmpty())
                return fail(400, "Missing spot");
            u.spot = q.param("spot");
            u.stays.clear();
            u.validatedThisPark.clear();
            BackendServer.log("hotspot user " + u.token + " parked at " + u.spot + " (operator " + q.param("operator") + ")");
            return ok(null);
        });
    }

    private Map<String, Object> merchant(String major, String minor) {
        for (Map<String, Object> m : merchants) {
            Map<?, ?> beacon = (Map<?, ?>) m.get("beacon");
            if (String.valueOf(beacon.get("major")).equals(major) && String.valueOf(beacon.get("minor")).equals(minor))
                return m;
        }
        return null;
    }

    /** The business validates the user's current parking (once per park): a visit, a review to complete, the fee cut. */
    private void validate(User u, Map<String, Object> m) {
        String id = (String) m.get("id");
        if (!u.validatedThisPark.add(id))
            return;
        u.visits.put(id, u.visits.getOrDefault(id, 0) + 1);
        if (u.reviewsOn)
            u.reviews.add(Json.obj("id", ++lastReviewId, "merchant", m, "timestamp", State.gmt(state.now()), "completed", null,
                    "rating", -1, "anonymous", false, "comment", ""));
        parking.validateByMerchant(u.spot, State.intOf(m.get("validationamountincents")), (String) m.get("name"));
        BackendServer.log("hotspot user " + u.token + " validated by " + m.get("name"));
    }

    /** Progress of the stay by the beacon's business; data null for an unknown beacon or a user not parked. */
    private Object beaconTick(Request r) {
        return partner(r, (u, q) -> {
            Map<String, Object> m = merchant(q.param("major"), q.param("minor"));
            if (m == null || u.spot == null)
                return ok(null);
            Date now = state.now();
            Date[] stay = u.stays.get(m.get("id"));
            if (stay == null || now.getTime() - stay[1].getTime() > STAY_GAP_MILLIS)
                u.stays.put((String) m.get("id"), stay = new Date[]{now, now});
            stay[1] = now;
            int needed = State.intOf(m.get("validationseconds"));
            int percent = (int) Math.min(100, (now.getTime() - stay[0].getTime()) / 10 / needed);
            if (percent >= 100)
                validate(u, m);
            return ok(Json.obj("business_id", Integer.parseInt((String) m.get("id")), "time_to_trigger_event", needed,
                    "percentage", percent, "business_name", m.get("name")));
        });
    }

    /**
     * A beacon held close validates at once: 404 unknown beacon, 409 not parked, 400 too far (accuracy in metres);
     * data null when this business already validated the parking (nothing new: no validation screen).
     */
    private Object validateOnTap(Request r) {
        return partner(r, (u, q) -> {
            Map<String, Object> m = merchant(q.param("major"), q.param("minor"));
            if (m == null)
                return fail(404, "Unknown beacon");
            if (u.spot == null)
                return fail(409, "No parking session to validate");
            if (q.param("accuracy") != null && ZoneApi.number(q.param("accuracy")) > ZoneApi.number(tapRates.get("max")))
                return fail(400, "Too far from the beacon");
            if (u.validatedThisPark.contains((String) m.get("id")))
                return ok(null);
            validate(u, m);
            return ok(Json.obj("name", m.get("name"), "message", m.get("validationmessage")));
        });
    }

    private static List<Map<String, Object>> pending(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> review : u.reviews)
            if (review.get("completed") == null)
                list.add(review);
        return list;
    }

    private Object completeReview(Request r) {
        return partner(r, (u, q) -> {
            for (Map<String, Object> review : pending(u))
                if (String.valueOf(review.get("id")).equals(q.param("reviewId"))) {
                    review.put("rating", Integer.parseInt(q.param("rating")));
                    review.put("anonymous", "1".equals(q.param("anonymous")));
                    review.put("comment", q.param("comment") == null ? "" : q.param("comment"));
                    review.put("completed", State.gmt(state.now()));
                    return ok(null);
                }
            return fail(404, "No such review to complete");
        });
    }

    /** The ReviewStats of the SDK: level by validated visits, pending and completed reviews, visits per business. */
    private Map<String, Object> stats(User u) {
        int visits = 0;
        for (int n : u.visits.values())
            visits += n;
        Map<String, Object> level = levels.get(0), next = null;
        for (Map<String, Object> l : levels)
            if (State.intOf(l.get("points")) <= visits)
                level = l;
            else if (next == null)
                next = l;
        int number = State.intOf(level.get("level"));
        boolean risen = number > u.lastLevel;
        u.lastLevel = number;
        List<Object> pending = new ArrayList<>(), completed = new ArrayList<>();
        for (Map<String, Object> review : u.reviews) {
            Map<?, ?> m = (Map<?, ?>) review.get("merchant");
            (review.get("completed") == null ? pending : completed).add(Json.obj(
                    "Review", Json.obj("id", review.get("id"), "timestamp", review.get("timestamp"), "completed_datetime", review.get("completed"),
                            "comment", review.get("comment"), "rating", review.get("rating"), "profile_id", m.get("id"),
                            "anonymous", review.get("anonymous"), "free_parking", true),
                    "ReviewQuestion", Json.obj("text", m.get("reviewquestion"), "reward_text", m.get("parking_deal")),
                    "Profile", Json.obj("name", m.get("name"), "logo", logo(m))));
        }
        Map<String, Object> visitCounts = new LinkedHashMap<>();
        for (Map<String, Object> m : merchants)
            if (u.visits.containsKey(m.get("id")))
                visitCounts.put((String) m.get("id"), Json.obj("count", u.visits.get(m.get("id")), "name", m.get("name"),
                        "hours", m.get("hours"), "logo", logo(m), "description", m.get("description"),
                        "profile_id", m.get("id"), "park_details", m.get("parking_deal")));
        return Json.obj("Level", Json.obj("score", visits, "level", number, "title", level.get("title"), "short_title", level.get("short_title"),
                        "congrats_text", level.get("congrats_text"), "level_image", badgeUrl(number),
                        "points", level.get("points"),
                        "points_for_next_level", next == null ? 0 : next.get("points"),
                        "short_title_for_next_level", next == null ? null : next.get("short_title")),
                "Reviews", pending, "ReviewsCompleted", completed, "recent_level", risen, "Entries", visits, "VisitCounts", visitCounts);
    }

    private Object exception(Request r) {
        Map<String, String> report = new LinkedHashMap<>();
        for (String key : new String[]{"user", "request", "exception", "Exception", "code", "value"})
            if (r.param(key) != null)
                report.put(key, r.param(key));
        exceptions.add(report);
        BackendServer.log("hotspot SDK reported " + report);
        return ok(null);
    }

    /** The zone's businesses of the operator (vendor_operator_id), nearest first from the given point, else the zone. */
    private Object nearbyMerchants(Request r) {
        Map<String, Object> zone = zones.zone(r.param("zone_id"));
        double lat = r.param("latitude") != null ? ZoneApi.number(r.param("latitude")) : zone == null ? 0 : ZoneApi.number(zone.get("latitude"));
        double lng = r.param("longitude") != null ? ZoneApi.number(r.param("longitude")) : zone == null ? 0 : ZoneApi.number(zone.get("longitude"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> m : merchants)
            if (((List<?>) m.get("zones")).contains(r.param("zone_id"))
                    && (r.param("vendor_operator_id") == null || m.get("vendor_operator_id").equals(r.param("vendor_operator_id")))) {
                double miles = ZoneApi.feet(lat, lng, ZoneApi.number(m.get("latitude")), ZoneApi.number(m.get("longitude"))) / 5280;
                found.add(Json.obj("name", m.get("name"), "address", m.get("address"), "merchant_type", m.get("merchant_type"),
                        "distance_miles", (int) Math.round(miles), "distance", miles, "image_url", m.get("image_url"),
                        "parking_deal", m.get("parking_deal"),
                        "website_url", Boolean.TRUE.equals(m.get("website")) ? r.baseUrl() + "/web/merchant?id=" + m.get("id") : null));
            }
        found.sort((a, b) -> Double.compare((Double) a.get("distance"), (Double) b.get("distance")));
        return Api.ok(found);
    }

    private Object merchantPage(Request r) {
        for (Map<String, Object> m : merchants)
            if (m.get("id").equals(r.param("id")) && Boolean.TRUE.equals(m.get("website")))
                return "<!DOCTYPE html><html><head><title>" + ZoneApi.html((String) m.get("name")) + "</title></head><body><h2>"
                        + ZoneApi.html((String) m.get("name")) + "</h2><p>" + ZoneApi.html((String) m.get("description")) + "</p><p>"
                        + ZoneApi.html((String) m.get("address")) + "<br>" + ZoneApi.html((String) m.get("hours")) + "</p><p>"
                        + ZoneApi.html((String) m.get("parking_deal")) + "</p></body></html>";
        return "<!DOCTYPE html><html><body><p>No such business.</p></body></html>";
    }

    private String badgeUrl(Object number) {
        return parking.baseUrl + "/web/hotspot/badge?n=" + number;
    }

    /** A business's logo: its image, else a badge of its own. */
    private String logo(Map<?, ?> m) {
        return m.get("image_url") != null ? (String) m.get("image_url") : badgeUrl(m.get("id"));
    }

    /** A level's or business's badge: a PNG disc whose colour turns with the number. */
    private Object badge(Request r) {
        BufferedImage badge = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = badge.createGraphics();
        g.setColor(Color.getHSBColor(State.intOf(r.param("n")) / 5f, 0.6f, 0.8f));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(badge, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    // ---- Test hooks ----

    /** Test hook: the partner's users (token to the register fields name, phone, email, facebook_id, device). */
    public Map<String, Map<String, String>> users() {
        synchronized (state) {
            Map<String, Map<String, String>> list = new LinkedHashMap<>();
            for (User u : users.values())
                list.put(u.token, new LinkedHashMap<>(u.profile));
            return list;
        }
    }

    /** Test hook: the parker entry id the user parked (park), or null. */
    public String parkedSpot(String userToken) {
        synchronized (state) {
            return users.get(userToken) == null ? null : users.get(userToken).spot;
        }
    }

    /** Test hook: the exception reports the SDK sent. */
    public List<Map<String, String>> exceptions() {
        synchronized (state) {
            return new ArrayList<>(exceptions);
        }
    }
}
