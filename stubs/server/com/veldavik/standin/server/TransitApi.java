// Stand-in for the app's backend: transit. Fares and eligibility deals from data/transit.json; tickets sold by the
// parker's payment option (Payments), ridden now or later for the fare's duration (server clock), bound to the install
// (app_uuid) that holds them, with a QR payload (unencryptedsession) signed by the stand-in (mac).
package com.veldavik.standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TransitApi {
    private final State state;
    private final ParkingApi parking;
    private final Payments payments;
    private final List<Map<String, Object>> fares;
    private final List<Map<String, Object>> deals;
    private final List<Ride> rides = new ArrayList<>();
    private final List<Enrolment> enrolments = new ArrayList<>();
    /** Logins seen (ppsessiondata): the install (app_uuid) and the order first seen, to tell which install is newest. */
    private final Map<String, Object[]> logins = new LinkedHashMap<>();
    private final byte[] macKey = new byte[32];

    @SuppressWarnings("unchecked")
    TransitApi(State state, ParkingApi parking, Payments payments, File dataDir) throws IOException {
        this.state = state;
        this.parking = parking;
        this.payments = payments;
        Map<String, Object> data = (Map<String, Object>) ZoneApi.read(new File(dataDir, "transit.json"));
        fares = (List<Map<String, Object>>) data.get("fares");
        deals = (List<Map<String, Object>>) data.get("deals");
        new SecureRandom().nextBytes(macKey);
        parking.transit = this;
    }

    void register(Map<String, Function<Request, Object>> paths) {
        paths.put("api/transit/getfares", this::getFares);
        paths.put("api/startriding", this::startRiding);
        paths.put("api/startdelayedriding", this::startDelayedRiding);
        paths.put("api/updatecurrentsessionstolastappinstall", this::moveToThisInstall);
        paths.put("api/sendridingreceipt", r -> parking.receipt(r, "transit"));
        paths.put("api/getidentifiers", this::getIdentifiers);
        paths.put("api/getallavailabledeals", this::getAllAvailableDeals);
        paths.put("api/getassociates", this::getAssociates);
        paths.put("api/setdefaultdeal", this::setDefaultDeal);
    }

    /** A purchase of tickets of one fare; json is the PTransitSession object, also kept in the owner's transit list. */
    static final class Ride {
        final String id;
        final State.Account owner;
        final Map<String, Object> fare;
        final List<Object> tickets = new ArrayList<>();
        final Date bought;
        Date start, end;
        String appUuid, paidBy;
        int cents, discount, transfers;
        final Map<String, Object> json = new LinkedHashMap<>();

        Ride(String id, State.Account owner, Map<String, Object> fare, Date bought) {
            this.id = id;
            this.owner = owner;
            this.fare = fare;
            this.bought = bought;
        }
    }

    private static final class Enrolment {
        final State.Account owner;
        final Map<String, Object> deal;
        String identifier;
        boolean active;

        Enrolment(State.Account owner, Map<String, Object> deal) {
            this.owner = owner;
            this.deal = deal;
        }
    }

    /** The account of the request's login, noting which install (app_uuid) the login was first seen from. */
    private State.Account current(Request r) {
        State.Account a = parking.current(r);
        if (a != null && !logins.containsKey(r.param("ppsessiondata")))
            logins.put(r.param("ppsessiondata"), new Object[]{a, r.param("app_uuid"), logins.size()});
        return a;
    }

    private static Map<String, Object> fail(int code) {
        return Json.obj("status", Api.BAD_REQUEST, "errorcode", code, "data", null);
    }

    private Object getFares(Request r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> fare : fares) {
            Map<String, Object> json = new LinkedHashMap<>(fare);
            json.remove("durationminutes");
            json.remove("transferable");
            List<Object> offers = new ArrayList<>();
            for (Map<String, Object> offer : state.offers())
                if (offer.get("fareids") == null || ((List<?>) offer.get("fareids")).contains(fare.get("id")))
                    offers.add(offer);
            json.put("zonecashoffers", offers);
            list.add(json);
        }
        return Api.ok(list);
    }

    private Enrolment activeDeal(State.Account a) {
        for (Enrolment e : enrolments)
            if (e.owner == a && e.active)
                return e;
        return null;
    }

    /** The fare's ticket type of the id, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> ticketType(Map<String, Object> fare, String id) {
        for (Map<String, Object> t : (List<Map<String, Object>>) fare.get("tickets"))
            if (t.get("id").equals(id))
                return t;
        return null;
    }

    private Map<String, Object> fareOfTicket(String ticketId) {
        for (Map<String, Object> fare : fares)
            if (ticketType(fare, ticketId) != null)
                return fare;
        return null;
    }

    /**
     * Sells the tickets of jsonParams (tickets [{id, number}] of one fare, delaySession, paymentoptions): charged the
     * fees less the parker's active deal, ridden from now unless delayed. Errors: 400 no tickets, 404 unknown or mixed
     * fares, then the payment's (101, 104, 105, 507, 863, 100).
     */
    @SuppressWarnings("unchecked")
    private Object startRiding(Request r) {
        State.Account a = current(r);
        if (a == null)
            return Api.error(Api.UNAUTHORIZED, Api.UNAUTHORIZED, null);
        Map<String, Object> params = (Map<String, Object>) Json.parse(r.param("jsonParams"));
        if (!(params.get("tickets") instanceof List))
            return fail(Api.BAD_REQUEST);
        Map<String, Object> fare = null;
        Ride ride = null;
        for (Map<String, Object> row : (List<Map<String, Object>>) params.get("tickets")) {
            int number = State.intOf(row.get("number"));
            Map<String, Object> rowFare = fareOfTicket(String.valueOf(row.get("id")));
            if (rowFare == null || fare != null && fare != rowFare)
                return fail(Api.NOT_FOUND);
            fare = rowFare;
            if (number <= 0)
                continue;
            ride = ride != null ? ride : new Ride(state.newId(), a, fare, state.now());
            Map<String, Object> ticket = new LinkedHashMap<>(ticketType(fare, String.valueOf(row.get("id"))));
            int cents = number * Integer.parseInt((String) ticket.get("totaltransitfeeincents"));
            ticket.put("numberoftickets", number);
            ticket.put("totaltransitfeeincents", String.valueOf(cents));
            ride.tickets.add(ticket);
            ride.cents += cents;
        }
        if (ride == null)
            return fail(Api.BAD_REQUEST);
        Enrolment deal = activeDeal(a);
        Map<String, Object> details = deal == null ? null : (Map<String, Object>) deal.deal.get("discount_details");
        if (details != null && "percentage".equals(details.get("type_name")))
            ride.discount = ride.cents * Integer.parseInt((String) details.get("rate")) / 100;
        List<Object> options = (List<Object>) params.get("paymentoptions");
        Payments.Paid paid = payments.charge(a, options == null || options.isEmpty() ? null : (Map<String, Object>) options.get(0),
                ride.cents - ride.discount, null, null);
        if (paid.error != 0)
            return fail(paid.error);
        ride.paidBy = paid.label;
        ride.appUuid = r.param("app_uuid");
        if (!"1".equals(params.get("delaySession")))
            start(ride);
        rides.add(ride);
        a.transitSessions.add(ride.json);
        update(ride);
        BackendServer.log("tickets " + ride.id + " sold to parker " + a.id + " for " + (ride.cents - ride.discount) + " cents");
        return Api.ok(ride.json);
    }

    private void start(Ride ride) {
        ride.start = state.now();
        ride.end = new Date(ride.start.getTime() + State.intOf(ride.fare.get("durationminutes")) * 60_000L);
    }

    private Ride owned(State.Account a, String id) {
        for (Ride ride : rides)
            if (ride.owner == a && ride.id.equals(id))
                return ride;
        return null;
    }

    boolean owns(State.Account a, String id) {
        return owned(a, id) != null;
    }

    /** Activates tickets bought for later (jsonParams tickets.ticketspurchase_id): 404 none such, 409 already used. */
    @SuppressWarnings("unchecked")
    private Object startDelayedRiding(Request r) {
        State.Account a = current(r);
        if (a == null)
            return Api.error(Api.UNAUTHORIZED, Api.UNAUTHORIZED, null);
        Map<String, Object> tickets = (Map<String, Object>) ((Map<String, Object>) Json.parse(r.param("jsonParams"))).get("tickets");
        Ride ride = owned(a, String.valueOf(tickets.get("ticketspurchase_id")));
        if (ride == null)
            return fail(Api.NOT_FOUND);
        if (ride.start != null)
            return fail(409);
        start(ride);
        update(ride);
        return Api.ok(ride.json);
    }

    /**
     * Binds the parker's tickets to the calling install. 1006 when the fare does not allow it or they moved once
     * already; 1005 when the parker has logged in on another install since this one.
     */
    private Object moveToThisInstall(Request r) {
        State.Account a = current(r);
        if (a == null)
            return Api.error(Api.UNAUTHORIZED, Api.UNAUTHORIZED, null);
        Ride ride = owned(a, r.param("tickets_purchase_ptticket_id"));
        if (ride == null)
            return fail(Api.NOT_FOUND);
        if (!Integer.valueOf(1).equals(State.intOf(ride.fare.get("transferable"))) || ride.transfers > 0)
            return fail(1006);
        int mine = (Integer) logins.get(r.param("ppsessiondata"))[2];
        for (Object[] login : logins.values())
            if (login[0] == a && (Integer) login[2] > mine && !String.valueOf(login[1]).equals(r.param("app_uuid")))
                return fail(1005);
        ride.appUuid = r.param("app_uuid");
        ride.transfers++;
        update(ride);
        BackendServer.log("tickets " + ride.id + " moved to install " + ride.appUuid);
        return Api.ok(ride.json);
    }

    /** The QR payload: ride, fare, tickets and times (UTC). */
    private static String payload(Ride ride) {
        StringBuilder tickets = new StringBuilder();
        for (Object t : ride.tickets)
            tickets.append(tickets.length() == 0 ? "" : "+").append(((Map<?, ?>) t).get("numberoftickets")).append(((Map<?, ?>) t).get("letter"));
        return "PT1|" + ride.id + "|" + ride.fare.get("id") + "|" + tickets + "|"
                + (ride.start == null ? "" : State.gmt(ride.start)) + "|" + (ride.end == null ? "" : State.gmt(ride.end));
    }

    /** The stand-in's signature of the payload for the install: HMAC-SHA256, first 16 hex digits. */
    private String mac(String appUuid, String payload) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(macKey, "HmacSHA256"));
            byte[] sum = hmac.doFinal((appUuid + "|" + payload).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++)
                hex.append(String.format("%02x", sum[i]));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void update(Ride ride) {
        SimpleDateFormat shown = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
        List<Object> items = new ArrayList<>();
        items.add(Json.obj("namelabel", "Fare", "namevalue", ride.fare.get("name")));
        for (Object t : ride.tickets)
            items.add(Json.obj("namelabel", ((Map<?, ?>) t).get("name"), "namevalue", ((Map<?, ?>) t).get("numberoftickets") + " x "
                    + parking.money(Integer.parseInt((String) ((Map<?, ?>) t).get("totaltransitfeeincents")) / State.intOf(((Map<?, ?>) t).get("numberoftickets")))));
        if (ride.discount > 0)
            items.add(Json.obj("namelabel", "Discount", "namevalue", "-" + parking.money(ride.discount)));
        items.add(Json.obj("namelabel", "Total", "namevalue", parking.money(ride.cents - ride.discount)));
        items.add(Json.obj("namelabel", "Payment", "namevalue", ride.paidBy));
        if (ride.end != null)
            items.add(Json.obj("namelabel", "Expires", "namevalue", shown.format(ride.end)));
        String payload = payload(ride);
        ride.json.clear();
        ride.json.putAll(Json.obj("fare_id", ride.fare.get("id"), "farename", ride.fare.get("name"), "ticketspurchase_id", ride.id,
                "starttime", ride.start == null ? "" : ParkingApi.local(ride.start), "endtime", ride.end == null ? "" : ParkingApi.local(ride.end),
                "starttime_utc", ride.start == null ? "" : State.gmt(ride.start), "endtime_utc", ride.end == null ? "" : State.gmt(ride.end),
                "encryptedsession", "", "unencryptedsession", payload, "mac", mac(ride.appUuid, payload), "app_uuid", ride.appUuid,
                "confirmationitems", items, "tickets", ride.tickets));
    }

    /** The parker's rides as getparkerhistory (istransit=1) lists them, newest first. */
    List<Map<String, Object>> history(State.Account a) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = rides.size() - 1; i >= 0; i--) {
            Ride ride = rides.get(i);
            if (ride.owner == a)
                rows.add(Json.obj("parkerentryid", ride.id, "zonename", ride.fare.get("name"), "zonenumber", ride.fare.get("id"),
                        "zonetype", "transit", "spacenumber", "", "formatted_entrytime", new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(ride.bought),
                        "formatted_totalfeeincents", parking.money(ride.cents - ride.discount), "exittime_utc", ride.json.get("endtime_utc"),
                        "record_type", "transit", "historydetailitems", ride.json.get("confirmationitems")));
        }
        return rows;
    }

    /**
     * Test hook, a ticket inspector: the ride id of a QR payload ("mac_payload", or the payload alone) that the
     * stand-in signed for the install holding the tickets and that is riding now; null otherwise.
     */
    public String verifyQr(String qr) {
        synchronized (state) {
            for (Ride ride : rides) {
                String payload = payload(ride);
                if ((qr.equals(payload) || qr.equals(mac(ride.appUuid, payload) + "_" + payload))
                        && ride.end != null && ride.end.after(state.now()))
                    return ride.id;
            }
            return null;
        }
    }

    // ---- Eligibility deals ----

    private static Map<String, Object> dealJson(Map<String, Object> deal) {
        Map<String, Object> json = new LinkedHashMap<>(deal);
        json.remove("associates");
        return json;
    }

    private Object getIdentifiers(Request r) {
        State.Account a = current(r);
        if (a == null)
            return Api.error(Api.UNAUTHORIZED, Api.UNAUTHORIZED, null);
        List<Object> list = new ArrayList<>();
        for (Enrolment e : enrolments)
            if (e.owner == a) {
                Map<String, Object> json = dealJson(e.deal);
                json.put("identifier", e.identifier);
                json.put("default", e.active ? "1" : "0");
                list.add(json);
            }
        return list.isEmpty() ? Api.error(Api.NOT_FOUND, Api.NOT_FOUND, null) : Api.ok(list);
    }

    private Object getAllAvailableDeals(Request r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> deal : deals)
            list.add(dealJson(deal));
        return list.isEmpty() ? Api.error(Api.NOT_FOUND, Api.NOT_FOUND, null) : Api.ok(list);
    }

    /** Enrols the parker in the deal (verification_type_id) with an ID the partner lists and no one else holds; else 404. */
    private Object getAssociates(Request r) {
        State.Account a = current(r);
        if (a == null)
            return Api.error(Api.UNAUTHORIZED, Api.UNAUTHORIZED, null);
        String id = r.param("eligibility_identifier") == null ? "" : r.param("eligibility_identifier").trim();
        Map<String, Object> deal = null;
        for (Map<String, Object> d : deals)
            if (d.get("verification_id").equals(r.param("verification_type_id")))
                deal = d;
        boolean listed = false;
        for (Object associate : deal == null ? new ArrayList<>() : (List<?>) deal.get("associates"))
            listed |= String.valueOf(associate).equalsIgnoreCase(id);
        Enrolment enrolment = null;
        for (Enrolment e : enrolments) {
            listed &= e.owner == a || e.deal != deal || !e.identifier.equalsIgnoreCase(id);
            enrolment = e.owner == a && e.deal == deal ? e : enrolment;
        }
        if (!listed)
            return Api.error(Api.NOT_FOUND, Api.NOT_FOUND, null);
        if (enrolment == null) {
            enrolment = new Enrolment(a, deal);
            enrolments.add(enrolment);
        }
        enrolment.identifier = id;
        Map<String, Object> json = dealJson(deal);
        json.put("identifier", id);
        json.put("default", enrolment.active ? "1" : "0");
        return Api.ok(json);
    }

    /** Makes the parker's deal enrolled with the identifier the active one. */
    private Object setDefaultDeal(Request r) {
        State.Account a = current(r);
        if (a == null)
            return Api.error(Api.UNAUTHORIZED, Api.UNAUTHORIZED, null);
        Enrolment chosen = null;
        for (Enrolment e : enrolments)
            if (e.owner == a && e.identifier.equalsIgnoreCase(String.valueOf(r.param("identifier")).trim()))
                chosen = e;
        if (chosen == null)
            return Api.error(Api.NOT_FOUND, Api.NOT_FOUND, null);
        for (Enrolment e : enrolments)
            if (e.owner == a)
                e.active = e == chosen;
        return Json.obj("status", Api.SUCCESS, "message", chosen.deal.get("partner_name") + " " + chosen.deal.get("verification_description")
                + " is now active.", "data", dealJson(chosen.deal));
    }
}
