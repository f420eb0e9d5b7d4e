// Stand-in for the app's backend: parking sessions. Rate quotes and shortcuts from the zone's rates (data/zones.json),
// sessions with entry and exit times from the server clock (State.now), paid by the parker's chosen method (Payments),
// extended, stopped or cancelled, validated by codes or merchants; history, receipts, disputes, push registration and
// the operators' permit pages. Also FastPass sessions that a gate camera starts and ends (the test hook fastPassGate).
// "Local" times are in the stand-in's own time zone, which in tests is the app's.
package com.veldavik.standin.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public final class ParkingApi {
    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    /** How long a rate quote (the entry time calculaterate gave) stays good for starting. */
    private static final long QUOTE_MILLIS = 10 * 60 * 1000;

    private final State state;
    private final ZoneApi zones;
    private final Payments payments;
    /** Set by TransitApi: its rides for the transit history. */
    TransitApi transit;
    private final List<Parked> sessions = new ArrayList<>();
    private final Map<String, Parked> byTransaction = new HashMap<>();
    private final List<Map<String, String>> receipts = new ArrayList<>();
    private final List<Map<String, String>> disputes = new ArrayList<>();
    private final Map<String, String> pushTokens = new LinkedHashMap<>();
    /** The stand-in's own http://host:port, for sessions that start without a request (FastPass); set by BackendServer. */
    String baseUrl;

    ParkingApi(State state, ZoneApi zones, Payments payments) {
        this.state = state;
        this.zones = zones;
        this.payments = payments;
        zones.parking = this;
    }

    void register(Map<String, Function<Request, Object>> paths) {
        paths.put("api/lpnexists", this::lpnExists);
        paths.put("api/getrateshortcuts", this::rateShortcuts);
        paths.put("api/calculaterate2", this::calculateRate);
        paths.put("api/calculateratebydatetime2", this::calculateRate);
        paths.put("api/calculateextensionrate2", this::calculateExtensionRate);
        paths.put("api/calculateextensionratebydatetime", this::calculateExtensionRate);
        paths.put("api/startparking3", this::startParking);
        paths.put("api/startparkingbydatetime2", this::startParking);
        paths.put("api/extendparking4", this::extendParking);
        paths.put("api/extendparkingbydatetime3", this::extendParking);
        paths.put("api/stopparking", this::stopParking);
        paths.put("api/validate2", this::validate);
        paths.put("api/getvalidationsiteswebviewcontent", this::validationSitesPage);
        paths.put("api/getparkerhistory", this::history);
        paths.put("api/sendreceipt", r -> receipt(r, "parking"));
        paths.put("api/parkerdispute", this::dispute);
        paths.put("api/registerforpush", this::registerForPush);
        for (Map<String, Object> z : zones.zones)
            if (z.get("permitoptions") != null)
                paths.put("web/permits/" + ((Map<?, ?>) z.get("permitoptions")).get("subdomain"),
                        r -> permitsPage(z.get("permitoptions")));
    }

    /** A parking session; json is the PSession object the app reads, also kept in the owner's sessions list. */
    static final class Parked {
        final int id;
        final State.Account owner;
        final Map<String, Object> zone;
        final String space, lpn, stateAbbreviation, baseUrl;
        Date entry, exit;
        boolean cancelled, fastPass;
        int rate, fee, validated;
        final List<String> validatedBy = new ArrayList<>();
        final List<Payments.Paid> payments = new ArrayList<>();
        Object entryInfo;
        final Map<String, Object> json = new LinkedHashMap<>();

        Parked(int id, State.Account owner, Map<String, Object> zone, String space, String lpn, String stateAbbreviation, String baseUrl) {
            this.id = id;
            this.owner = owner;
            this.zone = zone;
            this.space = space;
            this.lpn = lpn;
            this.stateAbbreviation = stateAbbreviation;
            this.baseUrl = baseUrl;
        }

        int total() {
            return rate + fee - validated;
        }

        long seconds() {
            return (exit.getTime() - entry.getTime()) / 1000;
        }
    }

    // ---- Times, money and prices ----

    /** "yyyy-MM-dd HH:mm:ss" in the stand-in's time zone: the "local" times the app sends and reads. */
    static String local(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    static Date parseLocal(String text) {
        try {
            return text == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    String money(int cents) {
        return state.operatorSettings("").get("currency_symbol") + String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
    }

    static String duration(long seconds) {
        long minutes = (seconds + 59) / 60;
        return minutes < 60 ? minutes + " min" : minutes / 60 + " hr" + (minutes % 60 == 0 ? "" : " " + minutes % 60 + " min");
    }

    /** The parking charge for seconds: the hourly rate pro rata by the started minute (rounded up) after the free minutes. */
    static int price(Map<String, Object> zone, long seconds) {
        long minutes = (seconds + 59) / 60 - ZoneApi.rate(zone, "freeminutes");
        return minutes <= 0 ? 0 : (int) ((minutes * ZoneApi.rate(zone, "centsperhour") + 59) / 60);
    }

    /** The zone's convenience fee on a charge, waived for stays within its conveniencefeethresholdinmins. */
    static int fee(Map<String, Object> zone, int rate, long seconds) {
        Integer threshold = State.intOf(zone.get("conveniencefeethresholdinmins"));
        return rate == 0 || threshold != null && threshold > 0 && seconds <= threshold * 60L ? 0 : State.intOf(zone.get("mobileusefeeincents"));
    }

    private Map<String, Object> item(String label, Object value) {
        return Json.obj("namelabel", label, "namevalue", String.valueOf(value));
    }

    /** The confirmation lines of a quote or session. */
    private List<Object> items(Map<String, Object> zone, String space, String lpn, String st, Date exit, long seconds,
                               int rate, int fee, int validated, String paidBy) {
        List<Object> items = new ArrayList<>();
        items.add(item("Zone", zone.get("number") + " - " + zone.get("name")));
        if (space != null && !space.isEmpty())
            items.add(item("Space", space));
        else if (lpn != null && !lpn.isEmpty())
            items.add(item("Vehicle", lpn + (st == null || st.isEmpty() ? "" : " (" + st + ")")));
        items.add(item("Duration", duration(seconds)));
        items.add(item("Expires", new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(exit)));
        items.add(item("Parking", money(rate)));
        if (fee > 0)
            items.add(item("Convenience fee", money(fee)));
        if (validated > 0)
            items.add(item("Validated", "-" + money(validated)));
        items.add(item("Total", money(rate + fee - validated)));
        if (paidBy != null)
            items.add(item("Payment", paidBy));
        return items;
    }

    // ---- Sessions ----

    State.Account current(Request r) {
        return state.sessionAccount(r.param("ppsessiondata"));
    }

    private boolean running(Parked s) {
        return !s.cancelled && s.exit.after(state.now());
    }

    private Parked owned(State.Account a, String entryId) {
        for (Parked s : sessions)
            if (s.owner == a && String.valueOf(s.id).equals(entryId))
                return s;
        return null;
    }

    /** The parker's session that is still running, or null. */
    private Parked running(State.Account a, String entryId) {
        Parked s = owned(a, entryId);
        return s != null && running(s) ? s : null;
    }

    int parkedIn(String zoneId) {
        int n = 0;
        for (Parked s : sessions)
            if (running(s) && s.zone.get("id").equals(zoneId))
                n++;
        return n;
    }

    boolean parkedOnSpace(String zoneId, String space) {
        for (Parked s : sessions)
            if (running(s) && s.zone.get("id").equals(zoneId) && s.space != null && s.space.equals(space))
                return true;
        return false;
    }

    private static Map<String, Object> fail(int code, Map<String, Object> data) {
        return Json.obj("status", Api.BAD_REQUEST, "errorcode", code, "data", data);
    }

    private static Map<String, Object> unauthorized() {
        return Api.error(Api.UNAUTHORIZED, Api.UNAUTHORIZED, null);
    }

    /** The zone's display names of a session or quote: a child zone also names its parent. */
    private void update(Parked s) {
        Date now = state.now();
        Map<String, Object> parent = s.zone.get("parentid") == null ? null : zones.zone((String) s.zone.get("parentid"));
        Payments.Paid first = s.payments.isEmpty() ? null : s.payments.get(0);
        s.json.clear();
        s.json.putAll(Json.obj("entryid", s.id, "zoneid", Integer.parseInt((String) s.zone.get("id")),
                "zonename", s.zone.get("name"), "zonenumber", s.zone.get("number"),
                "zoneparentname", parent == null ? "null" : parent.get("name"), "zoneparentnumber", parent == null ? "null" : parent.get("number"),
                "zonegracetimeinsecs", ZoneApi.rate(s.zone, "gracetimeinsecs"), "entrytime", local(s.entry), "exittime", local(s.exit),
                "entrytime_utc", State.gmt(s.entry), "exittime_utc", State.gmt(s.exit),
                "parkingdurationinsecs", Math.max(0, (now.getTime() - s.entry.getTime()) / 1000),
                "timetologoffinsecs", Math.max(0, (s.exit.getTime() - now.getTime()) / 1000),
                "maxparkingtimeinsecs", String.valueOf(ZoneApi.rate(s.zone, "maxminutes") * 60),
                "licenseplatenumber", s.lpn == null ? "" : s.lpn, "stateabbreviation", s.stateAbbreviation == null ? "" : s.stateAbbreviation,
                "spacenumber", s.space == null ? "" : s.space, "currentfeeincents", String.valueOf(s.total()), "city", s.zone.get("city"),
                "enablereminders", "1", "entryexittype", s.fastPass ? "fastpass" : "", "validation", Json.obj("validatedamountincents", String.valueOf(s.validated)),
                "entryinfo", s.entryInfo, "billingtypeid", first == null ? null : first.billingTypeId, "zone_data", zones.zoneJson(s.zone, s.baseUrl),
                "confirmationitems", items(s.zone, s.space, s.lpn, s.stateAbbreviation, s.exit, s.seconds(), s.rate, s.fee,
                        s.validated, first == null ? null : first.label)));
    }

    /** parkerstatus2's sessions with their time parked and time left as of now (from their own UTC times). */
    static List<Map<String, Object>> refreshed(List<Map<String, Object>> sessions, Date now) {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        for (Map<String, Object> s : sessions) {
            try {
                s.put("parkingdurationinsecs", Math.max(0, (now.getTime() - gmt.parse((String) s.get("entrytime_utc")).getTime()) / 1000));
                s.put("timetologoffinsecs", Math.max(0, (gmt.parse((String) s.get("exittime_utc")).getTime() - now.getTime()) / 1000));
            } catch (ParseException | RuntimeException e) {
                // not a parking session of this class: left as it is
            }
        }
        return sessions;
    }

    private Object lpnExists(Request r) {
        Map<String, Object> zone = zones.zoneByNumber(r.param("zonenumber"));
        boolean duplicate = false;
        for (Parked s : sessions)
            duplicate |= zone != null && running(s) && s.zone == zone && s.lpn != null && s.lpn.equalsIgnoreCase(r.param("lpn"))
                    && (r.param("stateabbreviation") == null || r.param("stateabbreviation").equalsIgnoreCase(s.stateAbbreviation));
        return zone == null ? Api.error(Api.NOT_FOUND, Api.NOT_FOUND, null) : Api.ok(Json.obj("duplicatesession", duplicate ? 1 : 0));
    }

    /**
     * Durations the zone allows: its shortcut minutes and a picker (type 2). For an extension (parkerentryid) only what
     * fits under the zone's maximum, priced as the extra charge; 305 when nothing fits.
     */
    @SuppressWarnings("unchecked")
    private Object rateShortcuts(Request r) {
        Parked s = r.param("parkerentryid") == null ? null : running(current(r), r.param("parkerentryid"));
        Map<String, Object> zone = s != null ? s.zone : zones.zone(r.param("zoneid"));
        if (zone == null || r.param("parkerentryid") != null && s == null)
            return Api.error(Api.NOT_FOUND, Api.NOT_FOUND, null);
        long used = s == null ? 0 : s.seconds();
        long room = ZoneApi.rate(zone, "maxminutes") * 60L - used;
        long step = ZoneApi.rate(zone, "incrementminutes") * 60L;
        long min = s == null ? ZoneApi.rate(zone, "minminutes") * 60L : step;
        if (room < min)
            return Json.obj("status", 305, "errorcode", 305);
        String quoted = local(state.now());
        List<Object> shortcuts = new ArrayList<>();
        for (Object minutes : (List<Object>) ZoneApi.rates(zone).get("shortcutminutes")) {
            long seconds = State.intOf(minutes) * 60L;
            if (seconds >= min && seconds <= room) {
                int rate = price(zone, used + seconds) - price(zone, used);
                int total = rate + fee(zone, rate, used + seconds);
                shortcuts.add(Json.obj("type", 1, "value", String.valueOf(seconds), "valueinseconds", String.valueOf(seconds),
                        "fulldisplaydetails", duration(seconds) + " - " + money(total), "totalrateincents", total,
                        "quotedlocaltime", quoted, "convfeebreakbasedonthreshold", rate > 0 && fee(zone, rate, used + seconds) == 0));
            }
        }
        long def = Math.max(min, Math.min(room, ZoneApi.rate(zone, "defaultminutes") * 60L));
        int defRate = price(zone, used + def) - price(zone, used);
        shortcuts.add(Json.obj("type", 2, "value", "", "fulldisplaydetails", "Choose a duration",
                "totalrateincents", defRate + fee(zone, defRate, used + def), "quotedlocaltime", quoted,
                "defaulttimeInMinutes", def / 60, "incrementalMinutes", step / 60, "mintimeInSeconds", min, "maxtimeInSeconds", room));
        return Api.ok(shortcuts);
    }

    /** The seconds asked for: a duration, or an exit time (local) from the given start. */
    private static long seconds(Request r, String durationKey, Date from) {
        if (r.param(durationKey) != null)
            return Long.parseLong(r.param(durationKey).trim());
        Date exit = parseLocal(r.param("exittime"));
        return exit == null ? 0 : (exit.getTime() - from.getTime()) / 1000;
    }

    /** How the quote would be paid: the card or wallet named, else the default card. */
    private String payer(State.Account a, Request r, String billingType) {
        if ("2".equals(billingType)) {
            State.Wallet w = r.param("zonecashid") == null ? null : state.walletFor(a, r.param("zonecashid"));
            return w == null ? null : String.valueOf(w.offer.get("name"));
        }
        if ("3".equals(billingType))
            return "Validation " + r.param("validationcode");
        if ("5".equals(billingType))
            return "PayPal";
        State.Card card = r.param("cardid") == null ? a.defaultCard() : a.card(r.param("cardid"));
        return card == null ? null : card.type + " ending " + card.tail();
    }

    /** The quote for new parking: entry now (server clock), rate, fee and lines; whether the chosen payment covers it. */
    private Object calculateRate(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        Map<String, Object> zone = zones.zone(r.param("zoneid"));
        if (zone == null)
            return Json.obj("status", Api.NOT_FOUND, "errorcode", Api.NOT_FOUND, "data", null);
        Date now = state.now();
        long seconds = seconds(r, "durationinsecs", now);
        int rate = price(zone, seconds), fee = fee(zone, rate, seconds);
        String billing = r.param("billingtype_id");
        Map<String, Object> code = payments.code(r.param("validationcode"), (String) zone.get("id"));
        State.Wallet wallet = r.param("zonecashid") == null ? null : state.walletFor(a, r.param("zonecashid"));
        return Api.ok(Json.obj("entrytime", local(now), "rateincents", rate, "conveniencefeeincents", fee,
                "insufficientvalidationfunds", "3".equals(billing) && (code == null || State.intOf(code.get("amountincents")) < rate + fee) ? "1" : "0",
                "zonecashrechargerequired", "2".equals(billing) && wallet != null && wallet.balance < rate + fee ? 1 : 0,
                "confirmationitems", items(zone, r.param("spacenumber"), r.param("licenseplatenumber"), r.param("stateabbreviation"),
                        new Date(now.getTime() + seconds * 1000), seconds, rate, fee, 0, payer(a, r, billing))));
    }

    /** The quote for extending a running session: 700 past the zone's maximum; lines at the top level. */
    private Object calculateExtensionRate(Request r) {
        Parked s = running(current(r), r.param("parkerentryid"));
        if (s == null)
            return fail(303, null);
        long add = seconds(r, "durationinseconds", s.exit), used = s.seconds();
        if (add <= 0 || used + add > ZoneApi.rate(s.zone, "maxminutes") * 60L)
            return fail(700, null);
        int rate = price(s.zone, used + add) - price(s.zone, used), fee = fee(s.zone, rate, used + add);
        Payments.Paid first = s.payments.get(0);
        return Json.obj("status", Api.SUCCESS, "confirmationitems", items(s.zone, s.space, s.lpn, s.stateAbbreviation,
                        new Date(s.exit.getTime() + add * 1000), add, rate, fee, 0, first.label),
                "zonecashrechargerequired", first.wallet != null && first.wallet.balance < rate + fee ? 1 : 0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstOption(String paymentOptions) {
        Object options = paymentOptions == null ? null : Json.parse(paymentOptions);
        return options instanceof List && !((List<?>) options).isEmpty() ? (Map<String, Object>) ((List<?>) options).get(0) : null;
    }

    /**
     * Starts a session at the server's now, for logofftimeinseconds or until exittime, charged by the first payment
     * option. Repeating a transactionuuid answers the session it started. Errors: 813 quote older than 10 minutes,
     * 310/311 zone or space locked, 301 no such space, 306/307 under the minimum or over the maximum, 313 the zone's
     * repark wait, then the payment's (101, 104, 105, 106, 507, 100).
     */
    private Object startParking(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        String uuid = r.param("transactionuuid");
        if (uuid != null && byTransaction.containsKey(uuid))
            return Api.ok(byTransaction.get(uuid).json);
        Map<String, Object> zone = r.param("zoneid") != null ? zones.zone(r.param("zoneid")) : zones.zoneByNumber(r.param("zonenumber"));
        if (zone == null)
            return fail(Api.NOT_FOUND, null);
        Date now = state.now(), quoted = parseLocal(r.param("entrytime"));
        if (quoted != null && now.getTime() - quoted.getTime() > QUOTE_MILLIS)
            return fail(813, null);
        String space = zone.get("singlespacenumber") != null ? (String) zone.get("singlespacenumber") : r.param("spacenumber");
        List<Object> lockouts = ZoneApi.lockouts(zone, space);
        if (!lockouts.isEmpty()) {
            Map<?, ?> lockout = (Map<?, ?>) lockouts.get(0);
            boolean zoneLocked = !ZoneApi.lockouts(zone, null).isEmpty();
            return fail(zoneLocked ? 310 : 311, Json.obj("lockoutmessage", lockout.get("lockout_message"), "lockouttitle", lockout.get("lockout_title")));
        }
        if (("2".equals(zone.get("zonetype_id")) || "6".equals(zone.get("zonetype_id"))) && !zones.validSpace(zone, space))
            return fail(301, null);
        long seconds = seconds(r, "logofftimeinseconds", now);
        if (seconds < ZoneApi.rate(zone, "minminutes") * 60L)
            return fail(306, Json.obj("minparkingtimeinmins", ZoneApi.rate(zone, "minminutes")));
        if (seconds > ZoneApi.rate(zone, "maxminutes") * 60L)
            return fail(307, Json.obj("maxparkingtimeinsecs", ZoneApi.rate(zone, "maxminutes") * 60));
        String lpn = r.param("licenseplatenumber");
        long wait = ZoneApi.rate(zone, "reparkminutes") * 60_000L;
        for (Parked p : sessions)
            if (p.zone == zone && !p.cancelled && (lpn != null && lpn.equalsIgnoreCase(p.lpn) || space != null && space.equals(p.space))
                    && now.getTime() < p.exit.getTime() + wait && !running(p)) {
                long left = (p.exit.getTime() + wait - now.getTime()) / 1000;
                return fail(313, Json.obj("reparktime", left, "reparktimeinmins", (left + 59) / 60));
            }
        int rate = price(zone, seconds), fee = fee(zone, rate, seconds);
        Payments.Paid paid = payments.charge(a, firstOption(r.param("paymentoptions")), rate + fee, (String) zone.get("id"), lpn);
        if (paid.error != 0)
            return fail(paid.error == 863 ? 100 : paid.error, null);
        Parked s = new Parked(Integer.parseInt(state.newId()), a, zone, space, lpn, r.param("stateabbreviation"), r.baseUrl());
        s.entry = now;
        s.exit = new Date(now.getTime() + seconds * 1000);
        s.rate = rate;
        s.fee = fee;
        s.payments.add(paid);
        if ("3".equals(paid.billingTypeId)) {
            s.validated = rate + fee;
            s.validatedBy.add((String) paid.code.get("code"));
        }
        s.entryInfo = r.param("entryinfo") == null ? null : Json.parse(r.param("entryinfo"));
        sessions.add(s);
        a.sessions.add(s.json);
        update(s);
        if (uuid != null)
            byTransaction.put(uuid, s);
        a.recentZones.removeIf(z -> zone.get("number").equals(z.get("zonenumber")));
        a.recentZones.add(0, Json.obj("zonenumber", zone.get("number"), "zonename", zone.get("name")));
        Integer limit = State.intOf(state.operatorSettings("").get("recent_zones_limit"));
        while (limit != null && a.recentZones.size() > Math.max(1, limit))
            a.recentZones.remove(a.recentZones.size() - 1);
        BackendServer.log("parking " + s.id + " started in zone " + zone.get("number") + " until " + local(s.exit));
        return Api.ok(s.json);
    }

    /**
     * Moves a running session's exit by extensiontimeinseconds or to exittime, charging the extra by the session's
     * first payment method. Errors: 303 no such running session, 307 past the maximum or extensions off, 812 wallet
     * too low, 863 validation code does not cover it, 101/104 card.
     */
    private Object extendParking(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        String uuid = r.param("transactionuuid");
        if (uuid != null && byTransaction.containsKey(uuid))
            return Api.ok(byTransaction.get(uuid).json);
        Parked s = running(a, r.param("parkerentryid"));
        if (s == null)
            return fail(303, null);
        long add = seconds(r, "extensiontimeinseconds", s.exit), used = s.seconds();
        if (add <= 0 || used + add > ZoneApi.rate(s.zone, "maxminutes") * 60L || Integer.valueOf(0).equals(State.intOf(s.zone.get("extensions_enabled"))))
            return fail(307, null);
        int rate = price(s.zone, used + add) - price(s.zone, used), fee = fee(s.zone, rate, used + add);
        Payments.Paid paid = payments.charge(a, s.payments.get(0).option, rate + fee, (String) s.zone.get("id"), s.lpn);
        if (paid.error != 0)
            return fail(paid.error == 507 || paid.error == 106 ? 812 : paid.error, null);
        s.exit = new Date(s.exit.getTime() + add * 1000);
        s.rate += rate;
        s.fee += fee;
        if ("3".equals(paid.billingTypeId))
            s.validated += rate + fee;
        s.payments.add(paid);
        update(s);
        if (uuid != null)
            byTransaction.put(uuid, s);
        BackendServer.log("parking " + s.id + " extended until " + local(s.exit));
        return Api.ok(s.json);
    }

    /**
     * Ends a running session now. Within the zone's grace time it is cancelled (command CANCEL, everything refunded);
     * after it, stopped (command STOP, the unused time refunded) where the zone allows stopping, else 854.
     */
    private Object stopParking(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        Parked s = running(a, r.param("parkerentryid"));
        if (s == null)
            return fail(303, null);
        Date now = state.now();
        long parked = (now.getTime() - s.entry.getTime()) / 1000;
        boolean cancel = parked <= ZoneApi.rate(s.zone, "gracetimeinsecs");
        if (!cancel && !Integer.valueOf(1).equals(State.intOf(s.zone.get("enablestopparking"))))
            return fail(854, null);
        int before = s.total();
        s.rate = cancel ? 0 : Math.min(s.rate, price(s.zone, parked));
        s.fee = cancel ? 0 : s.fee;
        s.validated = Math.min(s.validated, s.rate + s.fee);
        payments.refund(s.payments.get(0), before - s.total());
        s.cancelled = cancel;
        s.exit = now;
        update(s);
        BackendServer.log("parking " + s.id + (cancel ? " cancelled" : " stopped"));
        return Api.ok(Json.obj("command", cancel ? "CANCEL" : "STOP", "confirmationitems", s.json.get("confirmationitems")));
    }

    /** Takes a validation code's amount (at most what is left to pay) off a running session and refunds it. */
    private Object validate(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        Parked s = running(a, r.param("parkerentryid"));
        if (s == null)
            return fail(303, null);
        Map<String, Object> code = payments.code(r.param("validationcode"), (String) s.zone.get("id"));
        if (code == null || s.validatedBy.contains((String) code.get("code")) || s.total() <= 0)
            return fail(Api.NOT_FOUND, null);
        code.put("uses", State.intOf(code.get("uses")) - 1);
        validate(s, State.intOf(code.get("amountincents")), (String) code.get("code"));
        return Api.ok(Json.obj("validatedamountincents", s.validated));
    }

    private void validate(Parked s, int cents, String by) {
        int amount = Math.min(cents, s.total());
        s.validated += amount;
        s.validatedBy.add(by);
        payments.refund(s.payments.get(0), amount);
        update(s);
        BackendServer.log("parking " + s.id + " validated " + amount + " cents by " + by);
    }

    /** A merchant's validation (hotspot) of the parker's running session; false when it is not running. */
    boolean validateByMerchant(String entryId, int cents, String merchant) {
        for (Parked s : sessions)
            if (String.valueOf(s.id).equals(entryId) && running(s) && !s.validatedBy.contains(merchant)) {
                validate(s, cents, merchant);
                return true;
            }
        return false;
    }

    /** The merchants that hand out validation codes for the zone. */
    private Object validationSitesPage(Request r) {
        StringBuilder list = new StringBuilder();
        for (Map<String, Object> c : zones.validationCodes)
            if (State.intOf(c.get("uses")) > 0 && (((List<?>) c.get("zones")).isEmpty() || ((List<?>) c.get("zones")).contains(r.param("zoneid"))))
                list.append("<li><b>").append(ZoneApi.html((String) c.get("merchant"))).append("</b><br>")
                        .append(ZoneApi.html((String) c.get("address"))).append(" - ").append(money(State.intOf(c.get("amountincents"))))
                        .append(" off</li>");
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Validation</title></head><body>"
                + "<h3>Get your parking validated at</h3><ul>" + list + "</ul></body></html>";
    }

    // ---- History, receipts, disputes, push ----

    /** The parker's sessions (istransit=1: rides), newest first, at most upperlimit. */
    private Object history(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        List<Object> rows = new ArrayList<>();
        if ("1".equals(r.param("istransit"))) {
            rows.addAll(transit.history(a));
        } else {
            for (int i = sessions.size() - 1; i >= 0; i--) {
                Parked s = sessions.get(i);
                if (s.owner != a)
                    continue;
                Map<String, Object> parent = s.zone.get("parentid") == null ? null : zones.zone((String) s.zone.get("parentid"));
                String type = (String) s.zone.get("zonetype_id");
                List<Object> paid = new ArrayList<>();
                for (Payments.Paid p : s.payments)
                    paid.add(item(p.label == null ? "Payment" : p.label, money(p.cents)));
                Map<String, Object> row = Json.obj("parkerentryid", String.valueOf(s.id), "zonename", s.zone.get("name"),
                        "zonenumber", s.zone.get("number"), "zonetype", "6".equals(type) ? "single space" : "2".equals(type) ? "space" : "lpn",
                        "spacenumber", s.space == null ? "" : s.space, "formatted_entrytime", new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(s.entry),
                        "formatted_totalfeeincents", money(s.total()), "exittime_utc", State.gmt(s.exit), "record_type", "parking",
                        "operator_settings", ((Map<?, ?>) s.json.get("zone_data")).get("operator_settings"),
                        "historydetailitems", s.json.get("confirmationitems"),
                        "historysubitems", Collections.singletonList(Json.obj("name", "Payments", "items", paid)));
                if (parent != null) {
                    row.put("parentzonename", parent.get("name"));
                    row.put("parentzonenumber", parent.get("number"));
                }
                rows.add(row);
            }
        }
        int limit = r.param("upperlimit") == null ? rows.size() : Math.min(rows.size(), Integer.parseInt(r.param("upperlimit")));
        return Api.ok(new ArrayList<>(rows.subList(0, limit)));
    }

    /** E-mails the receipt of the parker's session (kind parking) or ride (kind transit); 706 without a valid address. */
    Object receipt(Request r, String kind) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        String id = r.param("entryid");
        if ("parking".equals(kind) ? owned(a, id) == null : !transit.owns(a, id))
            return fail(Api.NOT_FOUND, null);
        if (a.email == null || !a.email.matches(EMAIL))
            return fail(706, null);
        Map<String, String> receipt = new LinkedHashMap<>();
        receipt.put("parkerid", a.id);
        receipt.put("kind", kind);
        receipt.put("entryid", id);
        receipt.put("email", a.email);
        receipts.add(receipt);
        BackendServer.log("receipt of " + kind + " " + id + " sent to " + a.email);
        return Json.obj("status", Api.SUCCESS, "email", a.email);
    }

    /** A dispute of a citation for the parker's session: 400 no citation, 706 a malformed address, 409 already submitted. */
    private Object dispute(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        Parked s = owned(a, r.param("parkerentryid"));
        String citation = r.param("citation") == null ? "" : r.param("citation").trim();
        String email = r.param("emailaddress");
        if (s == null)
            return fail(Api.NOT_FOUND, null);
        if (citation.isEmpty())
            return fail(Api.BAD_REQUEST, null);
        if (email != null && !email.matches(EMAIL))
            return fail(706, null);
        for (Map<String, String> d : disputes)
            if (d.get("parkerentryid").equals(String.valueOf(s.id)) && d.get("citation").equalsIgnoreCase(citation))
                return fail(409, null);
        Map<String, String> dispute = new LinkedHashMap<>();
        dispute.put("parkerid", a.id);
        dispute.put("parkerentryid", String.valueOf(s.id));
        dispute.put("citation", citation);
        dispute.put("parkercomment", r.param("parkercomment"));
        dispute.put("emailaddress", email != null ? email : a.email);
        disputes.add(dispute);
        BackendServer.log("dispute of citation " + citation + " for parking " + s.id);
        return Api.ok(dispute);
    }

    private Object registerForPush(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        if (r.param("registrationid") == null || r.param("registrationid").isEmpty())
            return fail(Api.BAD_REQUEST, null);
        pushTokens.put(a.id, r.param("registrationid"));
        BackendServer.log("push token of parker " + a.id + ": " + r.param("registrationid"));
        return Api.ok(Json.obj("devicetype", r.param("devicetype")));
    }

    /** An operator's permit page (our domain's permits/SUBDOMAIN): the zones whose permit options name it. */
    private Object permitsPage(Object permitOptions) {
        StringBuilder list = new StringBuilder();
        for (Map<String, Object> z : zones.zones)
            if (permitOptions.equals(z.get("permitoptions")))
                list.append("<li>").append(ZoneApi.html(z.get("number") + " - " + z.get("name"))).append("</li>");
        return "<!DOCTYPE html><html><head><title>Permits</title></head><body><h3>Buy a parking permit for</h3><ul>" + list
                + "</ul></body></html>";
    }

    // ---- Test hooks ----

    /**
     * Test hook: the parker starts parking now as from another phone (zone number, space or plate and state, seconds,
     * default card); returns the answer's status.
     */
    public int startParking(String parkerId, String zoneNumber, String space, String lpn, String stateAbbreviation, long seconds) {
        synchronized (state) {
            Map<String, String> p = new HashMap<>();
            p.put("ppsessiondata", state.sessionKey(state.byId(parkerId)));
            p.put("zonenumber", zoneNumber);
            p.put("spacenumber", space);
            p.put("licenseplatenumber", lpn);
            p.put("stateabbreviation", stateAbbreviation);
            p.put("logofftimeinseconds", String.valueOf(seconds));
            return State.intOf(((Map<?, ?>) startParking(new Request(p, "127.0.0.1"))).get("status"));
        }
    }

    /** Test hook: the operator allows or denies stopping early in the zone (its enablestopparking). */
    public void setStopParkingEnabled(String zoneId, boolean enabled) {
        synchronized (state) {
            zones.zone(zoneId).put("enablestopparking", enabled ? 1 : 0);
        }
    }

    /** Test hook: the parker's sessions (PSession JSON, running and ended), oldest first. */
    public List<Map<String, Object>> sessions(String parkerId) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (state) {
            for (Parked s : sessions)
                if (s.owner.id.equals(parkerId))
                    list.add(new LinkedHashMap<>(s.json));
        }
        return list;
    }

    /** Starts a session for the parker as startparking does (default card), with the app's host; its answer. */
    Object park(String parkerId, String zoneNumber, String lpn, int minutes, String host) {
        Map<String, String> params = new HashMap<>();
        params.put("ppsessiondata", state.sessionKey(state.accountById(parkerId)));
        params.put("zonenumber", zoneNumber);
        params.put("licenseplatenumber", lpn);
        params.put("logofftimeinseconds", String.valueOf(minutes * 60));
        return startParking(new Request(params, host));
    }

    /** Test hook: the receipts e-mailed (parkerid, kind parking/transit, entryid, email). */
    public List<Map<String, String>> receipts() {
        synchronized (state) {
            return new ArrayList<>(receipts);
        }
    }

    /** Test hook: the disputes received (parkerid, parkerentryid, citation, parkercomment, emailaddress). */
    public List<Map<String, String>> disputes() {
        synchronized (state) {
            return new ArrayList<>(disputes);
        }
    }

    /** Test hook: the push registration id each parker (id) registered last. */
    public Map<String, String> pushTokens() {
        synchronized (state) {
            return new LinkedHashMap<>(pushTokens);
        }
    }

    /**
     * Test hook: the FastPass camera at the zone's gate reads a plate. Entering, a vehicle of that plate enrolled in
     * FastPass whose owner has a wallet starts a fastpass session, open up to the zone's maximum; leaving ends it, the
     * time parked charged to the owner's first wallet. Returns the session's entry id, or 0 when none starts or ends.
     */
    public int fastPassGate(String zoneNumber, String lpn, boolean entering) {
        synchronized (state) {
            Map<String, Object> zone = zones.zoneByNumber(zoneNumber);
            for (Parked s : sessions)
                if (!entering && s.fastPass && running(s) && s.zone == zone && s.lpn.equalsIgnoreCase(lpn)) {
                    s.exit = state.now();
                    s.rate = price(zone, s.seconds());
                    s.fee = fee(zone, s.rate, s.seconds());
                    Payments.Paid paid = payments.charge(s.owner, Json.obj("billingtypeid", "2", "zonecashid", s.owner.wallets.get(0).id),
                            s.total(), (String) zone.get("id"), lpn);
                    if (paid.error == 0)
                        s.payments.add(paid);
                    update(s);
                    BackendServer.log("fastpass parking " + s.id + " ended in zone " + zoneNumber);
                    return s.id;
                }
            State.Account a = entering && zone != null ? state.fastPassOwner(lpn) : null;
            if (a == null)
                return 0;
            Parked s = new Parked(Integer.parseInt(state.newId()), a, zone, null, lpn.toUpperCase(Locale.US), null, baseUrl);
            s.fastPass = true;
            s.entry = state.now();
            s.exit = new Date(s.entry.getTime() + ZoneApi.rate(zone, "maxminutes") * 60_000L);
            sessions.add(s);
            a.sessions.add(s.json);
            update(s);
            BackendServer.log("fastpass parking " + s.id + " started in zone " + zoneNumber + " for " + lpn);
            return s.id;
        }
    }
}
