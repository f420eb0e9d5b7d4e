// Stand-in for the app's backend: its in-memory state. Seeded from the data files in stubs/server/data/;
// tests change it through the public methods. Requests are handled one at a time under this object's lock.
package com.veldavik.standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class State {
    private final Map<String, Object> operatorSettings;
    private final Map<String, Object> whitelabelAppSettings;
    private final List<Object> countries;
    private final Map<String, String> verificationCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long clockOffsetMillis;

    @SuppressWarnings("unchecked")
    State(File dataDir) throws IOException {
        operatorSettings = (Map<String, Object>) read(new File(dataDir, "operator_settings.json"));
        whitelabelAppSettings = (Map<String, Object>) read(new File(dataDir, "whitelabel_app_settings.json"));
        countries = (List<Object>) read(new File(dataDir, "countries.json"));
        states = (Map<String, Object>) read(new File(dataDir, "states.json"));
        offers = (List<Map<String, Object>>) read(new File(dataDir, "zonecash_offers.json"));
        for (Map<String, Object> seed : (List<Map<String, Object>>) read(new File(dataDir, "accounts.json"))) {
            Account a = addAccount(tel((String) seed.get("prefix"), (String) seed.get("phone")));
            a.email = (String) seed.get("email");
            a.pin = (String) seed.get("pin");
            a.firstName = (String) seed.get("firstname");
            a.lastName = (String) seed.get("lastname");
            for (Map<String, Object> c : (List<Map<String, Object>>) seed.get("cards"))
                a.cards.add(newCard(a, (String) c.get("number"), (String) c.get("expmonth"), (String) c.get("expyear")));
            for (Map<String, Object> v : (List<Map<String, Object>>) seed.get("vehicles"))
                a.vehicles.add(vehicle(newId(), (String) v.get("lpn"), (String) v.get("state"), (String) v.get("name"), "0"));
        }
    }

    private static Object read(File file) throws IOException {
        return Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Sets one operator setting (values are strings, "1" = on), e.g. "android_minversion"; null removes it. */
    public synchronized void setOperatorSetting(String key, String value) {
        if (value == null)
            operatorSettings.remove(key);
        else
            operatorSettings.put(key, value);
    }

    /** A copy of the operator settings, "{host}" in any text replaced by the stand-in's own base URL. */
    synchronized Map<String, Object> operatorSettings(String baseUrl) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : operatorSettings.entrySet())
            copy.put(e.getKey(), e.getValue() instanceof String
                    ? ((String) e.getValue()).replace("{host}", baseUrl) : e.getValue());
        return copy;
    }

    synchronized Map<String, Object> whitelabelAppSettings() {
        return new LinkedHashMap<>(whitelabelAppSettings);
    }

    /** Test hook: a link the side menu lists (the whitelabel app settings' sideMenuLinks). */
    @SuppressWarnings("unchecked")
    public synchronized void addSideMenuLink(String label, String url) {
        ((List<Object>) whitelabelAppSettings.get("sideMenuLinks")).add(Json.obj("label", label, "url", url));
    }

    synchronized List<Object> countries() {
        return new ArrayList<>(countries);
    }

    /** The server clock: the real time moved by advanceClock. */
    public synchronized Date now() {
        return new Date(new Date().getTime() + clockOffsetMillis);
    }

    public synchronized void advanceClock(long seconds) {
        clockOffsetMillis += seconds * 1000;
    }

    /** "yyyy-MM-dd HH:mm:ss" in GMT, the form of the *_utc fields the app parses. */
    static String gmt(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** A new 3-digit code for a phone number or e-mail address; printed to the log, readable by tests. */
    synchronized String newVerificationCode(String phoneOrEmail) {
        String code = String.format("%03d", random.nextInt(1000));
        verificationCodes.put(phoneOrEmail, code);
        BackendServer.log("verification code for " + phoneOrEmail + ": " + code);
        return code;
    }

    /** The last code sent to this phone number (digits as the app sent them) or e-mail address, or null. */
    public synchronized String lastVerificationCode(String phoneOrEmail) {
        return verificationCodes.get(phoneOrEmail);
    }

    /** True when code is the one last sent there; a matched code is used up. */
    boolean useVerificationCode(String phoneOrEmail, String code) {
        return code != null && verificationCodes.remove(phoneOrEmail, code);
    }

    // ---- Accounts, verification keys (ppverifiedparker), session keys (ppsessiondata), PINs and terms ----

    /** A parker account. Its lists hold the JSON objects the app reads, newest last. */
    static final class Account {
        final String id;
        String prefix = "", phone, email, facebookId, pin, firstName, lastName, partnerValidationUserId, pinResetBypassId;
        boolean pinLocked, pinResetByCard, sendReminder, reminderSound, emailReceipts, smsOffers, paypalApproved;
        int termsVersion;
        final List<Card> cards = new ArrayList<>();
        final List<Wallet> wallets = new ArrayList<>();
        final List<Map<String, Object>> vehicles = new ArrayList<>();
        /** Parking sessions (PSession JSON), transit sessions (PTransitSession JSON), recent zones {zonenumber, zonename}. */
        final List<Map<String, Object>> sessions = new ArrayList<>(), transitSessions = new ArrayList<>(), recentZones = new ArrayList<>();

        Account(String id) {
            this.id = id;
        }

        /** A contact is "tel:PREFIX:DIGITS" (an empty prefix matches any), "mail:ADDRESS" or "fb:ID". */
        boolean has(String contact) {
            if (contact.startsWith("mail:"))
                return contact.substring(5).equalsIgnoreCase(email);
            if (contact.startsWith("fb:"))
                return contact.substring(3).equals(facebookId);
            String[] tel = contact.split(":", 3);
            return tel[2].equals(phone) && (tel[1].isEmpty() || prefix.isEmpty() || tel[1].equals(prefix));
        }

        /** The first saved card is the default one. */
        Card defaultCard() {
            for (Card c : cards)
                if (!c.useOnce)
                    return c;
            return null;
        }

        Card card(String id) {
            for (Card c : cards)
                if (c.id.equals(id))
                    return c;
            return null;
        }

        Wallet wallet(String id) {
            for (Wallet w : wallets)
                if (w.id.equals(id))
                    return w;
            return null;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> verifiedKeys = new HashMap<>();
    private final Map<String, Account> sessionKeys = new HashMap<>();
    private int termsVersion = 1;
    private int lastId = 1000;

    static String tel(String prefix, String digits) {
        return "tel:" + (prefix == null ? "" : prefix) + ":" + (digits == null ? "" : digits.replaceAll("[^0-9]", ""));
    }

    static String mail(String address) {
        return "mail:" + address.trim();
    }

    /** Ids of every kind (accounts, cards, vehicles, wallets, families) from one counter. */
    String newId() {
        return String.valueOf(++lastId);
    }

    /** A random key of letters and digits. */
    String newKey(int length) {
        String symbols = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789abcdefghijkmnopqrstuvwxyz";
        StringBuilder key = new StringBuilder();
        while (key.length() < length)
            key.append(symbols.charAt(random.nextInt(symbols.length())));
        return key.toString();
    }

    Account accountById(String parkerId) {
        return accounts.get(parkerId);
    }

    Account account(String contact) {
        for (Account a : accounts.values())
            if (a.has(contact))
                return a;
        return null;
    }

    /** A new account for a verified contact; it has accepted the current terms (the app asks before sign-up). */
    Account addAccount(String contact) {
        Account a = new Account(newId());
        if (contact.startsWith("mail:")) {
            a.email = contact.substring(5);
        } else if (contact.startsWith("fb:")) {
            a.facebookId = contact.substring(3);
        } else {
            a.prefix = contact.split(":", 3)[1];
            a.phone = contact.split(":", 3)[2];
        }
        a.termsVersion = termsVersion;
        accounts.put(a.id, a);
        BackendServer.log("account " + a.id + " created for " + contact);
        return a;
    }

    /** A new ppverifiedparker key proving the contact, given after a code check or a Facebook sign-in. */
    String verifiedKey(String contact) {
        String key = newKey(32);
        verifiedKeys.put(key, contact);
        return key;
    }

    String verifiedContact(String key) {
        return key == null ? null : verifiedKeys.get(key);
    }

    /** A new ppsessiondata key: the account is logged in. */
    String sessionKey(Account a) {
        String key = newKey(40);
        sessionKeys.put(key, a);
        return key;
    }

    Account sessionAccount(String key) {
        return key == null ? null : sessionKeys.get(key);
    }

    Account byId(String parkerId) {
        return accounts.get(parkerId);
    }

    int termsVersion() {
        return termsVersion;
    }

    /** Test hook: an account with a phone number (digits) and/or e-mail address and a PIN; returns its parker id. */
    public synchronized String createAccount(String prefix, String phone, String email, String pin) {
        Account a = addAccount(phone != null ? tel(prefix, phone) : mail(email));
        a.email = email;
        a.pin = pin;
        return a.id;
    }

    /** Test hook: the parker id of the account with this phone number (digits), e-mail address or Facebook id, or null. */
    public synchronized String parkerId(String phoneEmailOrFacebookId) {
        for (String contact : new String[]{tel("", phoneEmailOrFacebookId), mail(phoneEmailOrFacebookId), "fb:" + phoneEmailOrFacebookId}) {
            Account a = account(contact);
            if (a != null)
                return a.id;
        }
        return null;
    }

    /** Test hook: what parkerstatus2 tells the app about the account, plus its phone, PIN lock and Facebook id. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> accountData(String parkerId) {
        Account a = accounts.get(parkerId);
        Map<String, Object> data = (Map<String, Object>) Json.parse(Json.write(statusData(a)));
        data.put("phonenumber", a.phone);
        data.put("pinlocked", a.pinLocked);
        data.put("fb_id", a.facebookId);
        data.put("termsversion", a.termsVersion);
        return data;
    }

    /** Test hook: new terms, which every account must accept at its next PIN login. */
    public synchronized void publishNewTerms() {
        termsVersion++;
    }

    /** Test hook: a zone the account parked in before, as startparking records it (newest first). */
    public synchronized void addRecentZone(String parkerId, String zoneNumber, String zoneName) {
        List<Map<String, Object>> recent = accounts.get(parkerId).recentZones;
        recent.removeIf(z -> zoneNumber.equals(z.get("zonenumber")));
        recent.add(0, Json.obj("zonenumber", zoneNumber, "zonename", zoneName));
    }

    /** The data of parkerstatus2 (and of the account test hook). */
    Map<String, Object> statusData(Account a) {
        return Json.obj("paymentmethods", paymentMethods(a, false), "vehicles", a.vehicles, "recent_zones", a.recentZones,
                "sessions", ParkingApi.refreshed(active(a.sessions, "exittime_utc"), now()), "transit", active(a.transitSessions, "endtime_utc"),
                "paypalapproved", a.paypalApproved, "hasphonenumber", a.phone != null, "sendreminder", a.sendReminder,
                "enablereceipt", a.emailReceipts, "smsoffersenabled", a.smsOffers,
                "emailaddress", a.email, "firstname", a.firstName, "lastname", a.lastName, "familyaccounts", familyAccounts(a));
    }

    /** Active parking sessions: those whose exit time (GMT) has not passed. */
    List<Map<String, Object>> activeSessions(Account a) {
        return active(a.sessions, "exittime_utc");
    }

    private List<Map<String, Object>> active(List<Map<String, Object>> sessions, String endKey) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> s : sessions) {
            try {
                if (s.get(endKey) == null || format.parse((String) s.get(endKey)).after(now()))
                    list.add(s);
            } catch (ParseException e) {
                list.add(s);
            }
        }
        return list;
    }

    // ---- Cards (card store) and PayPal ----

    /** A payment card. The number stays here: the app only ever gets the tail and type. */
    static final class Card {
        final String id, number, type;
        final Account owner;
        String expMonth, expYear, name;
        boolean useOnce;

        Card(String id, Account owner, String number, String type, String expMonth, String expYear) {
            this.id = id;
            this.owner = owner;
            this.number = number;
            this.type = type;
            this.expMonth = expMonth;
            this.expYear = expYear;
        }

        String tail() {
            return number.substring(number.length() - 4);
        }

        /** Valid through the end of its expiry month. */
        boolean expired(Date now) {
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            return Integer.parseInt(expYear) * 12 + Integer.parseInt(expMonth) < c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) + 1;
        }

        Map<String, Object> json(int rank) {
            return Json.obj("cardid", id, "rank", String.valueOf(rank), "tail", tail(), "cardtype", type,
                    "expmonth", expMonth, "expyear", expYear, "name", name);
        }
    }

    private final Map<String, Account> pciTokens = new HashMap<>();
    private final Map<String, Card> cardStore = new HashMap<>();
    private final Map<String, Account> paypalTokens = new HashMap<>();
    private boolean paypalApproves;

    /** The brand of a card number by its leading digits and length, with a valid Luhn check digit; null otherwise. */
    static String cardType(String n) {
        if (n == null || !n.matches("\\d{13,19}"))
            return null;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d > 4 ? 2 * d - 9 : 2 * d;
        }
        if (sum % 10 != 0)
            return null;
        return n.matches("4(\\d{12}|\\d{15}|\\d{18})") ? "Visa" : n.matches("(5[1-5]|2[2-7])\\d{14}") ? "Mastercard"
                : n.matches("3[47]\\d{13}") ? "AmericanExpress" : n.matches("(6011|65|64[4-9]|622)\\d+") && (n.length() == 16 || n.length() == 19)
                ? "Discover" : null;
    }

    /** A card not yet on file, or null when the number or expiry date is malformed. */
    Card newCard(Account owner, String number, String expMonth, String expYear) {
        String type = cardType(number);
        if (type == null || expMonth == null || !expMonth.matches("0?[1-9]|1[0-2]") || expYear == null || !expYear.matches("\\d{4}"))
            return null;
        return new Card(newId(), owner, number, type, String.valueOf(Integer.parseInt(expMonth)), expYear);
    }

    String newPciToken(Account a) {
        String token = newKey(24);
        pciTokens.put(token, a);
        return token;
    }

    /** The account a PCI token was given to; each token works once. */
    Account usePciToken(String token) {
        return token == null ? null : pciTokens.remove(token);
    }

    /** Keeps the card in the card store; returns its hash. */
    String storeCard(Card card) {
        String hash = newKey(40);
        cardStore.put(hash, card);
        return hash;
    }

    Card storedCard(String hash) {
        return hash == null ? null : cardStore.get(hash);
    }

    /** paymentmethods: the cards (rank 1 = default; use-once cards only when asked) and the wallets. */
    Map<String, Object> paymentMethods(Account a, boolean withUseOnce) {
        List<Object> cards = new ArrayList<>();
        List<Object> wallets = new ArrayList<>();
        for (Card c : a.cards)
            if (withUseOnce || !c.useOnce)
                cards.add(c.json(cards.size() + 1));
        for (Wallet w : a.wallets)
            wallets.add(w.json(a));
        return Json.obj("cards", cards, "zonecash", wallets);
    }

    /** Test hook: a saved card (number, expiry month and 4-digit year) for the account; returns its card id. */
    public synchronized String addCard(String parkerId, String number, String expMonth, String expYear) {
        Account a = accounts.get(parkerId);
        Card card = newCard(a, number, expMonth, expYear);
        a.cards.add(card);
        return card.id;
    }

    String newPaypalToken(Account a) {
        String token = newKey(20);
        paypalTokens.put(token, a);
        return token;
    }

    Account usePaypalToken(String token) {
        return token == null ? null : paypalTokens.remove(token);
    }

    boolean paypalApproves() {
        return paypalApproves;
    }

    /** Test hook: whether the PayPal approval page approves (it answers "not approved" unless a test sets this). */
    public synchronized void setPaypalApproves(boolean approves) {
        paypalApproves = approves;
    }

    /** Test hook: marks the account's PayPal as approved (or not) without the approval page. */
    public synchronized void setPaypalApproved(String parkerId, boolean approved) {
        accounts.get(parkerId).paypalApproved = approved;
    }

    // ---- Vehicles and states ----

    private final Map<String, Object> states;

    static Map<String, Object> vehicle(String id, String lpn, String state, String name, String fastPass) {
        return Json.obj("id", id, "lpn", lpn, "name", name, "state", Json.obj("abbreviation", state), "fastpass_enabled", fastPass);
    }

    /** The account with a vehicle of this plate enrolled in FastPass and a wallet to pay by, or null. */
    Account fastPassOwner(String lpn) {
        for (Account a : accounts.values())
            for (Map<String, Object> v : a.vehicles)
                if (lpn.equalsIgnoreCase((String) v.get("lpn")) && "1".equals(v.get("fastpass_enabled")) && !a.wallets.isEmpty())
                    return a;
        return null;
    }

    /** The state abbreviations of a country (ISO code), or null when it has none. */
    @SuppressWarnings("unchecked")
    List<Object> states(String isoCode) {
        return isoCode == null ? null : (List<Object>) states.get(isoCode.toUpperCase(Locale.US));
    }

    // ---- Wallets (zone cash) ----

    private final List<Map<String, Object>> offers;

    /** A parker's wallet, bought from an offer; funded by a card or by PayPal. */
    static final class Wallet {
        final String id;
        final Map<String, Object> offer;
        int balance, refillAmount;
        boolean autoRefill, paypal;
        Card card;
        final List<Map<String, Object>> history = new ArrayList<>();

        Wallet(String id, Map<String, Object> offer) {
            this.id = id;
            this.offer = offer;
        }

        /** The paymentmethods.zonecash[] item; the offer's forcedautorecharge goes as a boolean there. */
        Map<String, Object> json(Account owner) {
            Map<String, Object> offerJson = new LinkedHashMap<>(offer);
            offerJson.put("forcedautorecharge", forced());
            return Json.obj("id", id, "card", card == null ? null : card.json(1), "parkerpaypal_id", paypal ? owner.id : null,
                    "balanceincents", balance, "autorefill", autoRefill, "refillamountincents", refillAmount,
                    "offer_description", offer.get("description"), "offer", offerJson);
        }

        boolean forced() {
            return Integer.valueOf(1).equals(intOf(offer.get("forcedautorecharge")));
        }

        /** A purchase: the balance grows by credit, the funding source pays charge. */
        void purchase(int charge, int credit, Date when) {
            balance += credit;
            history.add(0, Json.obj("lpn", null, "type", "purchase", "chargeamountincents", charge, "creditamountincents", credit,
                    "newbalance", balance, "transactiondate", gmt(when), "tail", card == null ? null : card.tail(),
                    "cardtype", card == null ? null : card.type, "used_by", null));
        }
    }

    static Integer intOf(Object value) {
        try {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    List<Map<String, Object>> offers() {
        return offers;
    }

    Map<String, Object> offer(String id) {
        for (Map<String, Object> o : offers)
            if (String.valueOf(o.get("id")).equals(id))
                return o;
        return null;
    }

    /** True when amount is one of the offer's buy amounts (min to max in increments). */
    static boolean offerAmount(Map<String, Object> offer, int amount) {
        int min = intOf(offer.get("minamountincents")), max = intOf(offer.get("maxamountincents"));
        int step = intOf(offer.get("incrementamountincents"));
        return amount >= min && amount <= max && (step <= 0 ? amount == min : (amount - min) % step == 0);
    }

    /** A new wallet bought for buy cents; credited buy scaled by the offer's value to its price. */
    Wallet buyWallet(Account a, Map<String, Object> offer, int buy, Card card, boolean paypal, int refillAmount) {
        Wallet w = new Wallet(newId(), offer);
        w.card = card;
        w.paypal = paypal;
        w.autoRefill = w.forced() || refillAmount > 0;
        w.refillAmount = refillAmount > 0 ? refillAmount : w.autoRefill ? buy : 0;
        w.purchase(buy, (int) ((long) buy * intOf(offer.get("valueincents")) / intOf(offer.get("buyamountincents"))), now());
        a.wallets.add(w);
        return w;
    }

    /** Test hook: a wallet of the offer bought for buyAmountInCents with the account's default card; returns its id. */
    public synchronized String addWallet(String parkerId, String offerId, int buyAmountInCents) {
        Account a = accounts.get(parkerId);
        return buyWallet(a, offer(offerId), buyAmountInCents, a.defaultCard(), false, 0).id;
    }

    /** The wallet, if the account owns it or belongs to the family it pays for. */
    Wallet walletFor(Account a, String id) {
        for (Family f : families)
            if (!f.deleted && f.walletId.equals(id) && (f.owner == a || f.member(a) != null))
                return f.owner.wallet(id);
        return a.wallet(id);
    }

    // ---- Family accounts ----

    static final class Family {
        final String id, walletId;
        final Account owner;
        String name, contactEmail;
        boolean deleted;
        final List<Member> members = new ArrayList<>();
        final List<Invite> invites = new ArrayList<>();

        Family(String id, Account owner, String name, String walletId, String contactEmail) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.walletId = walletId;
            this.contactEmail = contactEmail;
        }

        /** The account's membership that the owner has not removed, or null. */
        Member member(Account a) {
            for (Member m : members)
                if (m.account == a && !m.removed)
                    return m;
            return null;
        }

        Map<String, Object> json() {
            List<Object> active = new ArrayList<>();
            List<Object> pending = new ArrayList<>();
            for (Member m : members)
                if (!m.removed)
                    active.add(Json.obj("id", m.id, "name", m.name, "emailaddress", m.account.email, "phonenumber", m.account.phone));
            for (Invite i : invites)
                pending.add(Json.obj("id", i.id, "name", i.name, "contact_info", i.contact));
            return Json.obj("id", id, "name", name, "owner_id", owner.id, "wallet_id", walletId,
                    "members", Json.obj("active", active), "invites", Json.obj("pending", pending));
        }
    }

    static final class Member {
        final String id;
        final Account account;
        final String name;
        /** removed: by the owner; noticeShown: the parker has seen the notice of removal or of the family's deletion. */
        boolean removed, noticeShown;

        Member(String id, Account account, String name) {
            this.id = id;
            this.account = account;
            this.name = name;
        }
    }

    static final class Invite {
        final String id, name, contact, code;

        Invite(String id, String name, String contact, String code) {
            this.id = id;
            this.name = name;
            this.contact = contact;
            this.code = code;
        }
    }

    private final List<Family> families = new ArrayList<>();

    List<Family> families() {
        return families;
    }

    Family family(String id) {
        for (Family f : families)
            if (f.id.equals(id))
                return f;
        return null;
    }

    /** The families as getfamilyaccounts and parkerstatus2 list them for the account. */
    Map<String, Object> familyAccounts(Account a) {
        List<Object> owned = new ArrayList<>(), active = new ArrayList<>(), deleted = new ArrayList<>(), removed = new ArrayList<>();
        for (Family f : families) {
            if (f.owner == a && !f.deleted)
                owned.add(f.json());
            for (Member m : f.members) {
                if (m.account != a)
                    continue;
                if (m.removed ? !m.noticeShown : !f.deleted)
                    (m.removed ? removed : active).add(f.json());
                else if (!m.removed && !m.noticeShown)
                    deleted.add(f.json());
            }
        }
        return Json.obj("owned", owned, "member", Json.obj("active", active, "deleted", deleted, "removed", removed));
    }

    /** A new family paid by the owner's wallet, or null when the owner already has one of that name. */
    Family createFamily(Account owner, String name, String walletId, String contactEmail) {
        for (Family f : families)
            if (f.owner == owner && !f.deleted && f.name.equalsIgnoreCase(name.trim()))
                return null;
        Family f = new Family(newId(), owner, name.trim(), walletId, contactEmail);
        families.add(f);
        return f;
    }

    /**
     * Invites a phone number (10 digits) or e-mail address; the 10-character code is printed to the log. Returns 0, or
     * the error code: 858 already a member, 859 already invited, 860 malformed contact, 861 the owner's own contact.
     */
    int invite(Family f, String name, String contact) {
        boolean email = contact.contains("@");
        if (email ? !contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : !contact.matches("\\d{10}"))
            return 860;
        String key = email ? mail(contact) : tel("", contact);
        if (f.owner.has(key))
            return 861;
        for (Member m : f.members)
            if (!m.removed && m.account.has(key))
                return 858;
        for (Invite i : f.invites)
            if (i.contact.equalsIgnoreCase(contact))
                return 859;
        Invite invite = new Invite(newId(), name, contact, newKey(10).toUpperCase(Locale.US));
        f.invites.add(invite);
        BackendServer.log("family invite code for " + contact + ": " + invite.code);
        return 0;
    }

    /** Test hook: the code of the last pending family invite to this phone number (digits) or e-mail address, or null. */
    public synchronized String lastFamilyInviteCode(String contact) {
        String code = null;
        for (Family f : families)
            for (Invite i : f.invites)
                if (i.contact.equalsIgnoreCase(contact))
                    code = i.code;
        return code;
    }

    /** Test hook: a family of the account paid by its wallet; returns the family id. */
    public synchronized String createFamily(String parkerId, String name, String walletId, String contactEmail) {
        return createFamily(accounts.get(parkerId), name, walletId, contactEmail).id;
    }

    /** Test hook: invites a phone number (10 digits) or e-mail address to the family; returns the invite code. */
    public synchronized String inviteToFamily(String familyId, String name, String contact) {
        int error = invite(family(familyId), name, contact);
        if (error != 0)
            throw new IllegalArgumentException("invite refused: " + error);
        return lastFamilyInviteCode(contact);
    }

    /** Test hook: the account joins the family as an active member (as by an invite code). */
    public synchronized void addFamilyMember(String familyId, String parkerId) {
        Account a = accounts.get(parkerId);
        family(familyId).members.add(new Member(newId(), a, a.firstName == null ? "" : a.firstName));
    }

    /** Test hook: the owner removes the account from the family, as deletefamilyaccountmember does. */
    public synchronized void removeFromFamily(String familyId, String parkerId) {
        family(familyId).member(accounts.get(parkerId)).removed = true;
    }

    /** Test hook: the owner deletes the family, as deletefamilyaccount does. */
    public synchronized void deleteFamily(String familyId) {
        family(familyId).deleted = true;
        family(familyId).invites.clear();
    }

    // ---- Support e-mails and log reports ----

    private final List<Map<String, Object>> supportEmails = new ArrayList<>();
    private final List<Map<String, Object>> logReports = new ArrayList<>();

    void addSupportEmail(Map<String, Object> email) {
        supportEmails.add(email);
        BackendServer.log("support e-mail from parker " + email.get("parkerid") + ": " + email.get("msg"));
    }

    void addLogReport(Map<String, Object> report) {
        logReports.add(report);
        BackendServer.log("log report from parker " + report.get("parkerid") + ": " + report.get("description")
                + " (" + ((String) report.get("log")).length() + " chars of log)");
    }

    /** Test hook: the support e-mails received (parkerid, msg). */
    public synchronized List<Map<String, Object>> supportEmails() {
        return new ArrayList<>(supportEmails);
    }

    /** Test hook: the log reports received (parkerid, description, phonedetailjson, log). */
    public synchronized List<Map<String, Object>> logReports() {
        return new ArrayList<>(logReports);
    }

    /** Test hook: a ppverifiedparker key for the account's phone number or e-mail address, as a code check gives one. */
    public synchronized String verificationKey(String parkerId) {
        Account a = accounts.get(parkerId);
        return verifiedKey(a.phone != null ? tel(a.prefix, a.phone) : mail(a.email));
    }

    /** Test hook: a vehicle of the account (state abbreviation or null, fastPass "1" enrolled); returns its id. */
    public synchronized String addVehicle(String parkerId, String lpn, String state, String name, String fastPass) {
        Map<String, Object> v = vehicle(newId(), lpn, state, name, fastPass);
        accounts.get(parkerId).vehicles.add(v);
        return (String) v.get("id");
    }
}
