// Stand-in for the app's backend: one method per path the app calls, each computing its answer from the
// request and the State. A handler returns a Map (sent as JSON) or a String (sent as HTML).
package com.veldavik.standin.server;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

final class Api {
    static final int SUCCESS = 200;
    static final int NO_CHANGE = 204;
    static final int NO_ACTIVE_PARKING = 302;
    static final int BAD_REQUEST = 400;
    static final int UNAUTHORIZED = 403;
    static final int NOT_FOUND = 404;
    static final int INVALID_CARD = 103;
    private static final File RES_DIR = new File("src/main/res");
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final State state;

    Api(State state) {
        this.state = state;
    }

    /** The dispatch table: full path (no leading slash) to handler. */
    void register(Map<String, Function<Request, Object>> paths) {
        paths.put("api/getstrings", this::getStrings);
        paths.put("api/getwhitelabelappsettings", this::getWhitelabelAppSettings);
        paths.put("api/getoperatorsettings", this::getOperatorSettings);
        paths.put("api/getcountries", this::getCountries);
        paths.put("api/servertime", this::serverTime);
        // Sign-up, login, PIN and terms
        paths.put("api/requestverificationcode3", this::requestVerificationCode);
        paths.put("api/verifyphonenumber3", this::verifyCode);
        paths.put("api/verifyemail2", this::verifyCode);
        paths.put("api/saveparker", this::saveParker);
        paths.put("api/verifypin", this::verifyPin);
        paths.put("api/accepttermsandconditions", this::acceptTerms);
        paths.put("api/beginpinreset", this::beginPinReset);
        paths.put("web/terms", r -> termsPage(r, "menu_terms"));
        paths.put("web/privacy", r -> termsPage(r, "privacy_window_title"));
        paths.put("web/faq", this::faqPage);
        // Account, profile, settings and support
        paths.put("api/parkerstatus2", this::parkerStatus);
        paths.put("api/getaccountinfo", this::getAccountInfo);
        paths.put("api/updateaccountinfo", this::updateAccountInfo);
        paths.put("api/linkfbtoparker", this::linkFbToParker);
        paths.put("api/emailsupport", this::emailSupport);
        paths.put("logback/", this::logReport);
        // Cards (card store) and PayPal
        paths.put("api/getpcitokens", this::getPciTokens);
        paths.put("cardstore/savepaymentcard2", this::storeCard);
        paths.put("api/savepaymentcard3", this::saveCard);
        paths.put("api/updatedefaultcard", this::updateDefaultCard);
        paths.put("api/deleteparkercreditcard", this::deleteCard);
        paths.put("api/authorizepaypaluser", this::authorizePaypal);
        paths.put("api/deactivatepaypaluser", this::deactivatePaypal);
        paths.put("paypal/", this::paypalPage);
        // Vehicles
        paths.put("api/getstates", this::getStates);
        paths.put("api/saveparkervehicle", this::saveVehicle);
        paths.put("api/updateparkervehicle", this::updateVehicle);
        paths.put("api/deleteparkervehicle", this::deleteVehicle);
        // Wallets (zone cash)
        paths.put("api/getzonecashoffers", this::getZoneCashOffers);
        paths.put("api/acceptzonecashoffer", this::acceptZoneCashOffer);
        paths.put("api/changezonecashfundingsource", this::changeZoneCashFundingSource);
        paths.put("api/updatezonecashsettings", this::updateZoneCashSettings);
        paths.put("api/getzonecashdebitcredithistory", this::getZoneCashHistory);
        // Family accounts
        paths.put("api/createfamilyaccount", this::createFamily);
        paths.put("api/deletefamilyaccount", this::deleteFamily);
        paths.put("api/sendfamilyaccountinvite", this::sendFamilyInvite);
        paths.put("api/deletependingfamilyaccountinvite", this::deleteFamilyInvite);
        paths.put("api/getfamilyaccounts", this::getFamilies);
        paths.put("api/getfamilyaccountownerdetails", this::getFamilyOwner);
        paths.put("api/deletefamilyaccountmember", this::removeFamilyMember);
        paths.put("api/leavefamilyaccount", this::leaveFamily);
        paths.put("api/joinfamilyaccount", this::joinFamily);
        paths.put("api/setparkerfamilyalertshown", this::familyNoticeShown);
    }

    static Map<String, Object> ok(Object data) {
        return Json.obj("status", SUCCESS, "data", data);
    }

    static Map<String, Object> error(int status, int errorCode, String reason) {
        return Json.obj("status", status, "errorcode", errorCode, "reasonclient", reason);
    }

    /** The app's own text for key in the caller's language (see AppStrings), or null when it has none. */
    private static String text(Request r, String key) {
        try {
            return AppStrings.load(RES_DIR, r.param("locale")).get(key);
        } catch (IOException e) {
            return null;
        }
    }

    /** The logged-in account: the one the session key (ppsessiondata) belongs to, or null. */
    private State.Account current(Request r) {
        return state.sessionAccount(r.param("ppsessiondata"));
    }

    /** The logged-in account, else the one whose contact the verification key (ppverifiedparker) proves, or null. */
    private State.Account verified(Request r) {
        String contact = state.verifiedContact(r.param("ppverifiedparker"));
        return current(r) != null ? current(r) : contact == null ? null : state.account(contact);
    }

    private static Map<String, Object> unauthorized() {
        return error(UNAUTHORIZED, UNAUTHORIZED, null);
    }

    private static String or(String value, String otherwise) {
        return value != null ? value : otherwise;
    }

    /** "1" or "true" is on; no value keeps the old one. */
    private static boolean flag(String value, boolean otherwise) {
        return value == null ? otherwise : "1".equals(value) || "true".equals(value);
    }

    private static int cents(String value, int otherwise) {
        Integer cents = value == null ? null : State.intOf(value);
        return cents != null ? cents : otherwise;
    }

    /** The app's strings in its language (base param locale); 204 when the app already holds that version. */
    private Object getStrings(Request r) {
        Map<String, String> strings;
        try {
            strings = AppStrings.load(RES_DIR, r.param("locale"));
        } catch (IOException e) {
            return error(500, 500, "strings unavailable: " + e.getMessage());
        }
        if (strings.get(AppStrings.VERSION_KEY).equals(r.param("version")))
            return Json.obj("status", NO_CHANGE);
        return ok(strings);
    }

    private Object getWhitelabelAppSettings(Request r) {
        return ok(state.whitelabelAppSettings());
    }

    /** The pubnub keys go only to a caller that asks for them with get_pubnub_keys=1. */
    private Object getOperatorSettings(Request r) {
        Map<String, Object> settings = state.operatorSettings(r.baseUrl());
        if (!"1".equals(r.param("get_pubnub_keys"))) {
            settings.remove("pubnub_publishkey");
            settings.remove("pubnub_subscribekey");
        }
        return ok(settings);
    }

    private Object getCountries(Request r) {
        return ok(state.countries());
    }

    /** GMT, as the app parses it. */
    private Object serverTime(Request r) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return Json.obj("status", SUCCESS, "servertime", format.format(state.now()));
    }

    // ---- Sign-up, login, PIN and terms ----

    /** Sends (logs) a 3-digit code to the phone number (type SMS or VOICE) or e-mail address (type EMAIL). */
    private Object requestVerificationCode(Request r) {
        boolean byEmail = "EMAIL".equals(r.param("type"));
        String to = r.param(byEmail ? "email" : "phonenumber");
        if (byEmail ? to == null || !to.matches(EMAIL) : !Arrays.asList("SMS", "VOICE").contains(r.param("type")) || to == null || !to.matches("\\d{4,15}"))
            return error(BAD_REQUEST, BAD_REQUEST, text(r, byEmail ? "evw_invalid_format" : "mvw_invalid_format"));
        state.newVerificationCode(to);
        return ok(Json.obj("type", r.param("type")));
    }

    /** verifyphonenumber3 and verifyemail2: a right code gives the verification key; 404 for a wrong one. */
    private Object verifyCode(Request r) {
        String email = r.param("email");
        if (!state.useVerificationCode(email != null ? email : r.param("phonenumber"), r.param("code")))
            return error(NOT_FOUND, NOT_FOUND, text(r, "cvw_invalid_code_message"));
        String contact = email != null ? State.mail(email) : State.tel(r.param("prefix"), r.param("phonenumber"));
        State.Account a = state.account(contact);
        boolean hasPin = a != null && a.pin != null;
        return ok(Json.obj("ppverifiedparker", state.verifiedKey(contact), "haspin", hasPin, "parkerid", hasPin ? a.id : null));
    }

    /** A new account with a PIN for the verified phone or e-mail; with facebookid, the Facebook sign-in. */
    private Object saveParker(Request r) {
        if (r.param("facebookid") != null)
            return saveFacebookParker(r);
        String contact = state.verifiedContact(r.param("ppverifiedparker"));
        String pin = r.param("pincode");
        if (contact == null)
            return unauthorized();
        if (pin == null || !pin.matches("\\d{4}"))
            return error(BAD_REQUEST, BAD_REQUEST, text(r, "cpw_no_pin_message"));
        State.Account a = state.account(contact);
        if (a == null)
            a = state.addAccount(contact);
        else if (a.pin != null)
            return unauthorized();
        a.pin = pin;
        return ok(Json.obj("parkerid", a.id));
    }

    /** The Facebook identity's account (else the one of its e-mail address, else a new one), logged in. */
    private Object saveFacebookParker(Request r) {
        String contact = "fb:" + r.param("facebookid");
        String email = r.param("emailaddress");
        State.Account a = state.account(contact);
        if (a == null && email != null)
            a = state.account(State.mail(email));
        if (a == null)
            a = state.addAccount(contact);
        a.facebookId = r.param("facebookid");
        a.email = or(a.email, email);
        a.firstName = or(r.param("firstname"), a.firstName);
        a.lastName = or(r.param("lastname"), a.lastName);
        return ok(Json.obj("parkerid", a.id, "ppsessiondata", state.sessionKey(a), "ppverifiedparker", state.verifiedKey(contact)));
    }

    /** Logs in with the PIN; term lists the terms to accept first when newer ones were published. */
    private Object verifyPin(Request r) {
        State.Account a = verified(r);
        if (a == null || a.pin == null)
            return error(NOT_FOUND, NOT_FOUND, null);
        if (a.pinLocked)
            return error(UNAUTHORIZED, UNAUTHORIZED, text(r, "lw_locked_message"));
        if (!a.pin.equals(r.param("pincode")))
            return error(401, 401, text(r, "lw_error_message"));
        List<Object> terms = new ArrayList<>();
        if (a.termsVersion < state.termsVersion()) {
            Map<String, Object> settings = state.operatorSettings(r.baseUrl());
            String privacy = (String) settings.get("privacyurl");
            terms.add(Json.obj("term_url", settings.get("termsurl"),
                    "condition_url", privacy == null || privacy.isEmpty() ? r.baseUrl() + "/web/privacy" : privacy));
        }
        return ok(Json.obj("ppsessiondata", state.sessionKey(a), "parkerid", a.id, "term", terms));
    }

    private Object acceptTerms(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        a.termsVersion = state.termsVersion();
        return ok(null);
    }

    /** Without a card on file, a bypass id for a new PIN; else the card to confirm (a new one is fine once it expired). */
    private Object beginPinReset(Request r) {
        State.Account a = verified(r);
        if (a == null)
            return error(NOT_FOUND, NOT_FOUND, null);
        State.Card card = a.defaultCard();
        a.pinResetByCard = false;
        a.pinResetBypassId = card == null ? state.newKey(16) : null;
        if (card == null)
            return ok(Json.obj("bypassid", a.pinResetBypassId));
        return ok(Json.obj("newCardOk", card.expired(state.now()), "cardDetails", Json.obj("tail", card.tail(), "cardtype", card.type)));
    }

    /** Our domain's terms of service and privacy policy pages (operator termsurl, PrivacyActivity): the version in force. */
    private Object termsPage(Request r, String titleKey) {
        String title = or(text(r, titleKey), titleKey);
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>Version "
                + state.termsVersion() + "</p></body></html>";
    }

    /** Our domain's FAQ page (operator faqurl): the help screen's questions and answers from the app's strings. */
    private Object faqPage(Request r) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>" + or(text(r, "menu_faq"), "FAQ") + "</title></head><body>");
        for (String key : new String[]{"ha_dispute_process", "ha_fix_session_process"})
            page.append("<h2>").append(text(r, key + "_title")).append("</h2><p>").append(text(r, key + "_message")).append("</p>");
        return page.append("</body></html>").toString();
    }

    // ---- Account, profile, settings and support ----

    /** 200 with at least one active (parking or transit) session, else 302; data as Utils.parseParkerStatus reads it. */
    private Object parkerStatus(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        Map<String, Object> data = state.statusData(a);
        boolean active = !((List<?>) data.get("sessions")).isEmpty() || !((List<?>) data.get("transit")).isEmpty();
        return Json.obj("status", active ? SUCCESS : NO_ACTIVE_PARKING, "data", data);
    }

    private Object getAccountInfo(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        return ok(Json.obj("firstname", a.firstName, "lastname", a.lastName, "phonenumber", a.phone, "emailaddress", a.email,
                "fb_id", a.facebookId, "partnervalidationuserid", a.partnerValidationUserId));
    }

    /**
     * pincode: a new PIN (logged in, with the bypass id of beginpinreset, or after the card check of a PIN reset) or
     * LOCK; otherwise, logged in, the profile and settings fields sent.
     */
    private Object updateAccountInfo(Request r) {
        String pin = r.param("pincode");
        State.Account a = pin != null ? verified(r) : current(r);
        if (a == null)
            return unauthorized();
        if ("LOCK".equals(pin)) {
            a.pinLocked = true;
            BackendServer.log("PIN of parker " + a.id + " locked");
            return ok(null);
        }
        if (pin != null) {
            boolean bypass = a.pinResetBypassId != null && a.pinResetBypassId.equals(r.param("pinresetbypassid"));
            if (!bypass && !a.pinResetByCard && current(r) != a)
                return unauthorized();
            if (!pin.matches("\\d{4}"))
                return error(BAD_REQUEST, BAD_REQUEST, text(r, "cpw_no_pin_message"));
            a.pin = pin;
            a.pinLocked = a.pinResetByCard = false;
            a.pinResetBypassId = null;
            return ok(null);
        }
        String email = r.param("emailaddress");
        if (email != null && !email.matches(EMAIL))
            return error(BAD_REQUEST, BAD_REQUEST, text(r, "evw_invalid_format"));
        a.email = or(email, a.email);
        a.firstName = or(r.param("firstname"), a.firstName);
        a.lastName = or(r.param("lastname"), a.lastName);
        a.phone = r.param("phonenumber") != null ? r.param("phonenumber").replaceAll("[^0-9]", "") : a.phone;
        a.partnerValidationUserId = or(r.param("partnervalidationuserid"), a.partnerValidationUserId);
        a.sendReminder = flag(r.param("sendreminder"), a.sendReminder);
        a.reminderSound = flag(r.param("remindersound"), a.reminderSound);
        a.emailReceipts = flag(r.param("emailreceipts"), a.emailReceipts);
        a.smsOffers = flag(r.param("setsmsoffers"), a.smsOffers);
        return ok(null);
    }

    private Object linkFbToParker(Request r) {
        State.Account a = current(r);
        String fbId = r.param("facebookid");
        if (a == null)
            return unauthorized();
        State.Account other = fbId == null ? null : state.account("fb:" + fbId);
        if (fbId == null || other != null && other != a)
            return error(BAD_REQUEST, BAD_REQUEST, null);
        a.facebookId = fbId;
        a.firstName = or(r.param("firstname"), a.firstName);
        a.lastName = or(r.param("lastname"), a.lastName);
        a.email = or(r.param("emailaddress"), a.email);
        return ok(null);
    }

    /** The chat's fallback: the message goes to support (the log and State.supportEmails). */
    private Object emailSupport(Request r) {
        State.Account a = current(r);
        if (r.param("msg") == null || r.param("msg").trim().isEmpty())
            return error(BAD_REQUEST, BAD_REQUEST, null);
        state.addSupportEmail(Json.obj("parkerid", a == null ? r.param("parker_id") : a.id, "msg", r.param("msg")));
        return ok(null);
    }

    /** The log upload (PLOGBACK_URL): the parker's description, phone details and log. */
    private Object logReport(Request r) {
        State.Account a = current(r);
        state.addLogReport(Json.obj("parkerid", a == null ? r.param("parker_id") : a.id, "description", or(r.param("description"), ""),
                "phonedetailjson", or(r.param("phonedetailjson"), ""), "log", or(r.param("log"), "")));
        return ok(null);
    }

    // ---- Cards (card store) and PayPal ----

    /** One-use tokens for the card store (also during a PIN reset by card, before login). */
    private Object getPciTokens(Request r) {
        State.Account a = verified(r);
        if (a == null)
            return unauthorized();
        List<Object> tokens = new ArrayList<>();
        while (tokens.size() < Math.min(5, Math.max(1, cents(r.param("count"), 1))))
            tokens.add(state.newPciToken(a));
        return ok(Json.obj("tokens", tokens));
    }

    /** The card store (unencrypted): keeps the number, answers its hash and type as JSON text. */
    private Object storeCard(Request r) {
        State.Account a = state.usePciToken(r.param("accesstoken"));
        if (a == null || r.param("customerid") != null && !r.param("customerid").equals(a.id))
            return unauthorized();
        State.Card card = state.newCard(a, r.param("cardnumber"), r.param("expmonth"), r.param("expyear"));
        if (card == null || card.expired(state.now()))
            return error(BAD_REQUEST, INVALID_CARD, text(r, "pa_invalid_card_error"));
        return ok(Json.write(Json.obj("cardhash", state.storeCard(card), "cardtype", card.type)));
    }

    /**
     * Puts the stored card on file (a number already on file updates that card). Errors: 103 unknown or not accepted,
     * 104 American Express not accepted, 205 replacing the only card during a session. With resetpin=1 the card must
     * be the one on file (or any, once that expired); the PIN may then be changed.
     */
    private Object saveCard(Request r) {
        boolean reset = "1".equals(r.param("resetpin"));
        State.Account a = reset ? verified(r) : current(r);
        State.Card card = state.storedCard(r.param("cardhash"));
        if (a == null)
            return unauthorized();
        if (card == null || card.owner != a || !card.tail().equals(r.param("cardtail")))
            return error(BAD_REQUEST, INVALID_CARD, text(r, "pa_invalid_card_error"));
        Object accepted = state.operatorSettings(r.baseUrl()).get("acceptedcardtypes");
        if (accepted != null && !Arrays.asList(((String) accepted).split(",")).contains(card.type.toLowerCase(Locale.US)))
            return error(BAD_REQUEST, "AmericanExpress".equals(card.type) ? 104 : INVALID_CARD, null);
        State.Card onFile = null;
        for (State.Card c : a.cards)
            onFile = c.number.equals(card.number) ? c : onFile;
        State.Card current = a.defaultCard();
        if (reset && onFile == null && current != null && !current.expired(state.now()))
            return error(BAD_REQUEST, INVALID_CARD, text(r, "pa_invalid_card_error"));
        boolean single = "0".equals(r.param("multiplecardsupport"));
        if (single && onFile == null && !a.cards.isEmpty() && !state.activeSessions(a).isEmpty())
            return error(BAD_REQUEST, 205, text(r, "pa_active_session_error"));
        a.pinResetByCard = reset;
        if (onFile != null) {
            onFile.expMonth = card.expMonth;
            onFile.expYear = card.expYear;
            card = onFile;
        } else {
            if (single)
                removeCards(a, new ArrayList<>(a.cards));
            card.useOnce = "1".equals(r.param("useOnce"));
            a.cards.add(card);
        }
        if (r.param("cardName") != null && !r.param("cardName").trim().isEmpty())
            card.name = r.param("cardName").trim();
        if (!card.useOnce && ("1".equals(r.param("makeDefault")) || reset)) {
            a.cards.remove(card);
            a.cards.add(0, card);
        }
        return ok(Json.obj("cardid", card.id, "paymentmethods", state.paymentMethods(a, true)));
    }

    /** Takes the cards off file; wallets they funded are left without a funding source. */
    private static void removeCards(State.Account a, List<State.Card> cards) {
        a.cards.removeAll(cards);
        for (State.Wallet w : a.wallets)
            w.card = cards.contains(w.card) ? null : w.card;
    }

    private Object updateDefaultCard(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        State.Card card = a.card(r.param("cardid"));
        if (card == null)
            return error(NOT_FOUND, NOT_FOUND, null);
        a.cards.remove(card);
        a.cards.add(0, card);
        return ok(Json.obj("paymentmethods", state.paymentMethods(a, false)));
    }

    private Object deleteCard(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        State.Card card = a.card(r.param("cardid"));
        if (card == null)
            return error(NOT_FOUND, NOT_FOUND, null);
        removeCards(a, Arrays.asList(card));
        return ok(Json.obj("paymentmethods", state.paymentMethods(a, false)));
    }

    /** A token for the PayPal approval page. */
    private Object authorizePaypal(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        return ok(Json.obj("token", state.newPaypalToken(a)));
    }

    /** 404 when PayPal is not linked; 404 with errorcode 853 while a session paid by PayPal (billingtypeid 5) runs. */
    private Object deactivatePaypal(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        if (!a.paypalApproved)
            return error(NOT_FOUND, NOT_FOUND, null);
        for (Map<String, Object> session : state.activeSessions(a))
            if ("5".equals(String.valueOf(session.get("billingtypeid"))))
                return error(NOT_FOUND, 853, text(r, "paypal_ongoing_session_error"));
        a.paypalApproved = false;
        for (State.Wallet w : a.wallets)
            w.paypal = false;
        return ok(null);
    }

    /**
     * The PayPal approval page (billing stand-in, GET paypal/?token=): it sends the browser back to our domain
     * (web/paypal) with error=... ("not approved"), or with PayerID once a test set State.setPaypalApproves(true).
     */
    private Object paypalPage(Request r) {
        String token = r.param("token");
        State.Account a = state.usePaypalToken(token);
        String back = r.baseUrl() + "/web/paypal?token=" + encode(or(token, ""));
        if (a != null && state.paypalApproves()) {
            a.paypalApproved = true;
            back += "&PayerID=P" + a.id;
        } else {
            back += "&error=" + encode(or(text(r, "paypal_add_access_denied"), "not approved"));
        }
        BackendServer.log("PayPal page for token " + token + " -> " + back);
        String href = back.replace("&", "&amp;");
        return "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0;url=" + href + "\"></head><body><a href=\""
                + href + "\">" + or(text(r, "payment_method_paypal"), "PayPal") + "</a></body></html>";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Vehicles ----

    /** The state abbreviations of a country (data/states.json); 404 for a country without states. */
    private Object getStates(Request r) {
        List<Object> states = state.states(r.param("iso_code"));
        if (states == null)
            return error(NOT_FOUND, NOT_FOUND, text(r, "lpnw_states_error_message"));
        return ok(Json.obj("stateabbreviation", states));
    }

    /** Adds a vehicle; the answer lists all vehicles, the new one last. */
    private Object saveVehicle(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        String lpn = or(r.param("lpn"), "").trim();
        if (lpn.isEmpty())
            return error(BAD_REQUEST, BAD_REQUEST, text(r, "vehicle_enter_valid_lpn"));
        a.vehicles.add(State.vehicle(state.newId(), lpn, r.param("state"),
                or(r.param("friendlyname"), "").trim(), "1".equals(r.param("fastpass_enabled")) ? "1" : "0"));
        return ok(Json.obj("vehicles", a.vehicles));
    }

    private Object updateVehicle(Request r) {
        State.Account a = current(r);
        Map<String, Object> vehicle = vehicle(a, r.param("vehicleid"));
        if (a == null || vehicle == null)
            return a == null ? unauthorized() : error(NOT_FOUND, NOT_FOUND, null);
        vehicle.put("name", or(r.param("friendlyname"), (String) vehicle.get("name")).trim());
        vehicle.put("fastpass_enabled", or(r.param("fastpass_enabled"), (String) vehicle.get("fastpass_enabled")));
        return ok(Json.obj("vehicles", a.vehicles));
    }

    private Object deleteVehicle(Request r) {
        State.Account a = current(r);
        Map<String, Object> vehicle = vehicle(a, r.param("vehicleid"));
        if (a == null || vehicle == null)
            return a == null ? unauthorized() : error(NOT_FOUND, NOT_FOUND, null);
        a.vehicles.remove(vehicle);
        return ok(Json.obj("vehicles", a.vehicles));
    }

    private static Map<String, Object> vehicle(State.Account a, String id) {
        for (Map<String, Object> v : a == null ? new ArrayList<Map<String, Object>>() : a.vehicles)
            if (v.get("id").equals(id))
                return v;
        return null;
    }

    // ---- Wallets (zone cash) ----

    /** The operator's offers (data/zonecash_offers.json); an offer with zoneids or fareids is only for those. */
    private Object getZoneCashOffers(Request r) {
        List<Object> offers = new ArrayList<>();
        for (Map<String, Object> offer : state.offers())
            if (servedFor(offer.get("zoneids"), r.param("zoneId")) && servedFor(offer.get("fareids"), r.param("fareId")))
                offers.add(offer);
        return ok(offers);
    }

    private static boolean servedFor(Object ids, String id) {
        return ids == null || id == null || ((List<?>) ids).contains(id);
    }

    /**
     * Buys a new wallet of the offer (billingtypeid 1 with a card on file, 5 with approved PayPal): charged the buy
     * amount, credited the offer's value for it. duplicate=true when the parker already holds max_buyable of it.
     * Errors: 851 card type not accepted by the offer, 404 no such offer, card or PayPal, 400 a wrong amount.
     */
    private Object acceptZoneCashOffer(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        Map<String, Object> offer = state.offer(r.param("offerid"));
        boolean paypal = "5".equals(r.param("billingtypeid"));
        State.Card card = "1".equals(r.param("billingtypeid"))
                ? r.param("cardid") != null ? a.card(r.param("cardid")) : a.defaultCard() : null;
        if (offer == null || (paypal ? !a.paypalApproved : card == null))
            return error(NOT_FOUND, NOT_FOUND, text(r, "csa_sp_auth_error"));
        if (card != null && !acceptsCard(offer, card))
            return error(851, 851, text(r, "sa_card_type_not_accepted_message"));
        int buy = cents(r.param("buyamountincents"), State.intOf(offer.get("buyamountincents")));
        int refill = cents(r.param("rechargeamount"), 0);
        if (!State.offerAmount(offer, buy) || refill != 0 && !State.offerAmount(offer, refill))
            return error(BAD_REQUEST, BAD_REQUEST, null);
        int held = 0;
        for (State.Wallet w : a.wallets)
            held += w.offer == offer ? 1 : 0;
        int max = State.intOf(offer.get("max_buyable"));
        if (max > 0 && held >= max)
            return ok(Json.obj("duplicate", true, "paymentmethods", state.paymentMethods(a, false)));
        State.Wallet wallet = state.buyWallet(a, offer, buy, card, paypal, refill);
        BackendServer.log("parker " + a.id + " bought wallet " + wallet.id + " (offer " + offer.get("id") + "), balance " + wallet.balance);
        return ok(Json.obj("duplicate", false, "zonecashid", wallet.id, "paymentmethods", state.paymentMethods(a, false)));
    }

    private static boolean acceptsCard(Map<String, Object> offer, State.Card card) {
        Object types = offer.get("acceptedcardtypes");
        return types == null || Arrays.asList(((String) types).split(",")).contains(card.type.toLowerCase(Locale.US));
    }

    /** Funds the wallet by a card on file (billingtypeid 1, cardid) or by approved PayPal (5). */
    private Object changeZoneCashFundingSource(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        State.Wallet wallet = a.wallet(r.param("zonecashid"));
        boolean paypal = "5".equals(r.param("billingtypeid"));
        State.Card card = paypal ? null : a.card(r.param("cardid"));
        if (wallet == null || (paypal ? !a.paypalApproved : card == null))
            return error(NOT_FOUND, NOT_FOUND, null);
        if (card != null && !acceptsCard(wallet.offer, card))
            return error(851, 851, text(r, "sa_card_type_not_accepted_message"));
        wallet.card = card;
        wallet.paypal = paypal;
        return ok(Json.obj("paymentmethods", state.paymentMethods(a, false)));
    }

    /** Auto-refill on or off (a forced offer stays on) and its amount, one of the offer's amounts. */
    private Object updateZoneCashSettings(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        State.Wallet wallet = a.wallet(r.param("zonecashid"));
        if (wallet == null)
            return error(NOT_FOUND, NOT_FOUND, text(r, "zcd_not_found"));
        boolean autoRefill = flag(r.param("autorefill"), wallet.autoRefill);
        int amount = cents(r.param("refillamountincents"), wallet.refillAmount);
        if (wallet.forced() && !autoRefill || autoRefill && !State.offerAmount(wallet.offer, amount))
            return error(BAD_REQUEST, BAD_REQUEST, null);
        wallet.autoRefill = autoRefill;
        wallet.refillAmount = amount;
        return ok(wallet.json(a));
    }

    /** The wallet's purchases and uses, newest first (also a family wallet for its members). */
    private Object getZoneCashHistory(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        State.Wallet wallet = state.walletFor(a, r.param("zonecashid"));
        if (wallet == null)
            return error(NOT_FOUND, NOT_FOUND, text(r, "zcd_not_found"));
        return ok(wallet.history);
    }

    // ---- Family accounts ----

    /** A family paid by one of the parker's wallets; any error means a name the parker already uses. */
    private Object createFamily(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        String name = or(r.param("familyaccount_name"), "");
        String email = or(r.param("contactEmail"), "");
        if (name.trim().isEmpty() || !email.matches(EMAIL) || a.wallet(r.param("wallet_id")) == null)
            return error(BAD_REQUEST, BAD_REQUEST, null);
        State.Family family = state.createFamily(a, name, r.param("wallet_id"), email);
        if (family == null)
            return error(BAD_REQUEST, 409, text(r, "fac_invalid_group_name_duplicate_message"));
        return ok(family.json());
    }

    /** The family of the id the parker owns, or null. */
    private State.Family owned(State.Account a, String familyId) {
        State.Family family = state.family(familyId);
        return family != null && family.owner == a && !family.deleted ? family : null;
    }

    /** Deletes the family; its members see a notice once. */
    private Object deleteFamily(Request r) {
        State.Account a = current(r);
        State.Family family = owned(a, r.param("familyAccountId"));
        if (a == null || family == null)
            return a == null ? unauthorized() : error(NOT_FOUND, NOT_FOUND, null);
        family.deleted = true;
        family.invites.clear();
        return ok(state.familyAccounts(a));
    }

    /** Errors: 858 already a member, 859 already invited, 860 malformed contact, 861 the owner's own contact. */
    private Object sendFamilyInvite(Request r) {
        State.Account a = current(r);
        State.Family family = owned(a, r.param("familyaccount_id"));
        if (a == null || family == null)
            return a == null ? unauthorized() : error(NOT_FOUND, NOT_FOUND, null);
        String contact = or(r.param("invite_contact_info"), "").trim();
        int errorCode = state.invite(family, or(r.param("invite_name"), "").trim(), contact);
        if (errorCode != 0)
            return error(BAD_REQUEST, errorCode, text(r, errorCode == 858 ? "fai_error_member_already_exists"
                    : errorCode == 859 ? "fai_error_invite_already_exists" : errorCode == 860 ? "fai_error_invalid_contact_info"
                    : "fai_error_group_owner_invite_message"));
        return ok(family.json());
    }

    /** Cancels a pending invite of a family the parker owns; data lists the owned families directly. */
    private Object deleteFamilyInvite(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        for (State.Family family : state.families())
            for (Iterator<State.Invite> it = family.invites.iterator(); it.hasNext(); )
                if (it.next().id.equals(r.param("invite_id")) && family.owner == a) {
                    it.remove();
                    return ok(Json.obj("owned", state.familyAccounts(a).get("owned")));
                }
        return error(NOT_FOUND, NOT_FOUND, null);
    }

    /** 200 when the parker owns or belongs to a family, else 302. */
    private Object getFamilies(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        Map<String, Object> families = state.familyAccounts(a);
        boolean any = !((List<?>) families.get("owned")).isEmpty() || !((List<?>) ((Map<?, ?>) families.get("member")).get("active")).isEmpty();
        return Json.obj("status", any ? SUCCESS : NO_ACTIVE_PARKING, "data", families);
    }

    /** The owner of a family the parker belongs to: names and the family's contact e-mail (else the owner's contact). */
    private Object getFamilyOwner(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        for (State.Family family : state.families())
            if (family.owner.id.equals(r.param("ownerid")) && (family.member(a) != null || family.owner == a))
                return ok(Json.obj("first_name", family.owner.firstName, "last_name", family.owner.lastName,
                        "contact_info", or(family.contactEmail, or(family.owner.email, family.owner.phone))));
        return error(NOT_FOUND, NOT_FOUND, null);
    }

    /** The owner removes a member (by membership id); the member sees a notice once. */
    private Object removeFamilyMember(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        for (State.Family family : state.families())
            for (State.Member m : family.members)
                if (m.id.equals(r.param("memberid")) && family.owner == a && !m.removed) {
                    m.removed = true;
                    return ok(family.json());
                }
        return error(NOT_FOUND, NOT_FOUND, null);
    }

    private Object leaveFamily(Request r) {
        State.Account a = current(r);
        State.Family family = state.family(r.param("familyaccount_id"));
        State.Member member = family == null || a == null ? null : family.member(a);
        if (member == null)
            return a == null ? unauthorized() : error(NOT_FOUND, NOT_FOUND, null);
        family.members.remove(member);
        return ok(state.familyAccounts(a));
    }

    /** Joins the family of a pending invite code (any account may use it once). */
    private Object joinFamily(Request r) {
        State.Account a = current(r);
        if (a == null)
            return unauthorized();
        for (State.Family family : state.families())
            for (State.Invite invite : family.invites)
                if (invite.code.equalsIgnoreCase(or(r.param("invite_code"), "").trim()) && !family.deleted) {
                    if (family.owner == a)
                        return error(BAD_REQUEST, 861, text(r, "fai_error_group_owner_invite_message"));
                    if (family.member(a) != null)
                        return error(BAD_REQUEST, 858, text(r, "fai_error_member_already_exists"));
                    family.invites.remove(invite);
                    family.members.removeIf(m -> m.account == a);
                    family.members.add(new State.Member(state.newId(), a, invite.name.isEmpty() ? or(a.firstName, invite.contact) : invite.name));
                    return ok(family.json());
                }
        return error(NOT_FOUND, NOT_FOUND, text(r, "faj_invite_error_invalid_message"));
    }

    /** The parker has seen the notice of removal from, or deletion of, the family. */
    private Object familyNoticeShown(Request r) {
        State.Account a = current(r);
        State.Family family = state.family(r.param("family_id"));
        if (a == null || family == null)
            return a == null ? unauthorized() : error(NOT_FOUND, NOT_FOUND, null);
        for (State.Member m : family.members)
            m.noticeShown |= m.account == a;
        return ok(null);
    }
}
