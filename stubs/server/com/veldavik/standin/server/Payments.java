// Stand-in for the app's backend: charging a parker by one of the app's payment options (billingtypeid 1 card,
// 2 wallet, 3 validation code, 5 PayPal) and refunding, for parking sessions and transit tickets.
package com.veldavik.standin.server;

import java.util.List;
import java.util.Map;

final class Payments {
    private final State state;
    /** The merchants' validation codes (zones.json), their "uses" counting down. */
    private final List<Map<String, Object>> codes;

    Payments(State state, List<Map<String, Object>> codes) {
        this.state = state;
        this.codes = codes;
    }

    /** What a charge took: the error code (0 = paid) and what paid, for receipts and refunds. */
    static final class Paid {
        int error, cents;
        String billingTypeId, label;
        Map<String, Object> option;
        State.Card card;
        State.Wallet wallet;
        Map<String, Object> code;
    }

    /** A validation code that still has uses and applies in the zone (null: anywhere), or null. */
    Map<String, Object> code(String code, String zoneId) {
        for (Map<String, Object> c : codes)
            if (((String) c.get("code")).equalsIgnoreCase(code == null ? "" : code.trim()) && State.intOf(c.get("uses")) > 0
                    && (zoneId == null || ((List<?>) c.get("zones")).isEmpty() || ((List<?>) c.get("zones")).contains(zoneId)))
                return c;
        return null;
    }

    /**
     * Charges cents by the payment option. Errors: 101 no such card, 104 card expired (declined), 105 no such wallet,
     * 106 a family wallet too low, 507 a wallet too low that does not refill, 863 a validation code that does not
     * cover it, 100 PayPal not approved or an unknown billing type. Nothing is charged for 0 cents.
     */
    Paid charge(State.Account a, Map<String, Object> option, int cents, String zoneId, String usedBy) {
        Paid p = new Paid();
        p.cents = cents;
        p.option = option;
        p.billingTypeId = option == null ? "1" : String.valueOf(option.get("billingtypeid"));
        String id = option == null ? null : (String) option.get("1".equals(p.billingTypeId) ? "cardid" : "zonecashid");
        if (cents == 0) {
            p.label = "Free";
        } else if ("1".equals(p.billingTypeId)) {
            p.card = id == null || id.isEmpty() ? a.defaultCard() : a.card(id);
            p.error = p.card == null ? 101 : p.card.expired(state.now()) ? 104 : 0;
            p.label = p.card == null ? null : p.card.type + " ending " + p.card.tail();
        } else if ("2".equals(p.billingTypeId)) {
            p.wallet = id == null ? null : state.walletFor(a, id);
            p.error = p.wallet == null ? 105 : refill(a, p.wallet, cents) ? 0 : "true".equals(option.get("familywallet")) ? 106 : 507;
            p.label = p.wallet == null ? null : String.valueOf(p.wallet.offer.get("name"));
            if (p.error == 0) {
                p.wallet.balance -= cents;
                p.wallet.history.add(0, Json.obj("lpn", usedBy, "type", "usage", "chargeamountincents", cents,
                        "creditamountincents", 0, "newbalance", p.wallet.balance, "transactiondate", State.gmt(state.now()),
                        "tail", null, "cardtype", null, "used_by", (a.firstName == null ? "" : a.firstName + " ") + (a.lastName == null ? "" : a.lastName)));
            }
        } else if ("3".equals(p.billingTypeId)) {
            p.code = code(option == null ? null : (String) option.get("validationcode"), zoneId);
            p.error = p.code == null || State.intOf(p.code.get("amountincents")) < cents ? 863 : 0;
            if (p.error == 0) {
                p.code.put("uses", State.intOf(p.code.get("uses")) - 1);
                p.label = "Validation " + p.code.get("code") + " (" + p.code.get("merchant") + ")";
            }
        } else {
            p.error = "5".equals(p.billingTypeId) && a.paypalApproved ? 0 : 100;
            p.label = "PayPal";
        }
        if (p.error == 0)
            BackendServer.log("charged " + cents + " cents to parker " + a.id + " by " + p.label);
        return p;
    }

    /** Tops the wallet up by its refill amount, charged to its funding source, until it holds cents; false if it cannot. */
    private boolean refill(State.Account a, State.Wallet w, int cents) {
        Integer buy = State.intOf(w.offer.get("buyamountincents")), value = State.intOf(w.offer.get("valueincents"));
        boolean funded = w.card != null && !w.card.expired(state.now()) || w.paypal && a.paypalApproved;
        for (int i = 0; i < 20 && w.balance < cents && w.autoRefill && funded && w.refillAmount > 0; i++)
            w.purchase(w.refillAmount, (int) ((long) w.refillAmount * value / buy), state.now());
        return w.balance >= cents;
    }

    /** Gives back cents of a payment: to the wallet it came from, or as a card or PayPal refund (logged). */
    void refund(Paid p, int cents) {
        if (cents <= 0)
            return;
        if (p.wallet != null) {
            p.wallet.balance += cents;
            p.wallet.history.add(0, Json.obj("lpn", null, "type", "purchase", "chargeamountincents", 0,
                    "creditamountincents", cents, "newbalance", p.wallet.balance, "transactiondate", State.gmt(state.now()),
                    "tail", null, "cardtype", null, "used_by", null));
        }
        BackendServer.log("refunded " + cents + " cents by " + p.label);
    }
}
