// Stand-in for the operator's citation portal (served over HTTPS at prod_rmc_domain: its api/index.php and
// api/violation_index.php paths, its site root and results page) and for the app backend's ticket payment paths
// (api/queryticket, api/payticket). Citations, the portal's texts and state list come from data/citations.json.
package com.veldavik.standin.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class CitationPortal {
    private final State state;
    private final Payments payments;
    private final Map<String, Object> strings;
    private final List<Object> states;
    private final List<Map<String, Object>> citations;

    @SuppressWarnings("unchecked")
    CitationPortal(State state, Payments payments, File dataDir) throws IOException {
        this.state = state;
        this.payments = payments;
        Map<String, Object> data = (Map<String, Object>) ZoneApi.read(new File(dataDir, "citations.json"));
        strings = (Map<String, Object>) data.get("strings");
        states = (List<Object>) data.get("states");
        citations = (List<Map<String, Object>>) data.get("citations");
    }

    void register(Map<String, Function<Request, Object>> paths) {
        paths.put("api/index.php/getstrings", r -> Api.ok(strings));
        paths.put("api/index.php/getstates", r -> Api.ok(states));
        paths.put("api/violation_index.php/searchviolation", this::searchViolation);
        paths.put("", this::sitePage);
        paths.put("results", this::resultsPage);
        paths.put("api/queryticket", r -> ticket(r, false));
        paths.put("api/payticket", r -> ticket(r, true));
    }

    /** The citations matching any of the search's number (ticketnumber), plate with state id (lpn, stateid) or vin. */
    private List<Map<String, Object>> search(Request r) {
        String number = r.param("ticketnumber"), lpn = r.param("lpn"), vin = r.param("vin");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> c : citations)
            if (number != null && number.trim().equalsIgnoreCase((String) c.get("number"))
                    || lpn != null && lpn.replace(" ", "").equalsIgnoreCase((String) c.get("lpn")) && c.get("stateid").equals(r.param("stateid"))
                    || vin != null && vin.trim().equalsIgnoreCase((String) c.get("vin")))
                found.add(c);
        return found;
    }

    private Object searchViolation(Request r) {
        List<Map<String, Object>> found = search(r);
        return found.isEmpty() ? Json.obj("status", Api.NOT_FOUND, "errorcode", Api.NOT_FOUND) : Api.ok(found);
    }

    /** Why a citation cannot be paid: 1101 not found, 1104 paid, 1102 not payable, 1103 past its due date; 0 payable. */
    private int unpayable(Map<String, Object> c) {
        if (c == null)
            return 1101;
        if ("paid".equals(c.get("status")))
            return 1104;
        if (!"open".equals(c.get("status")))
            return 1102;
        return ((String) c.get("due")).compareTo(ParkingApi.local(state.now()).substring(0, 10)) < 0 ? 1103 : 0;
    }

    /**
     * queryticket / payticket (ticketnumber; payticket also cardid, else the default card): data is the citation as
     * JSON text (ticketnumber, amountincents, ...); errors 1101 to 1104, and payticket's card errors (101, 104).
     */
    private Object ticket(Request r, boolean pay) {
        Map<String, Object> citation = null;
        for (Map<String, Object> c : citations)
            if (r.param("ticketnumber") != null && r.param("ticketnumber").trim().equalsIgnoreCase((String) c.get("number")))
                citation = c;
        int error = unpayable(citation);
        State.Account a = state.sessionAccount(r.param("ppsessiondata"));
        if (error == 0 && pay) {
            if (a == null)
                return Api.error(Api.UNAUTHORIZED, Api.UNAUTHORIZED, null);
            Payments.Paid paid = payments.charge(a, Json.obj("billingtypeid", "1", "cardid", r.param("cardid")),
                    State.intOf(citation.get("amountincents")), null, null);
            error = paid.error;
            if (error == 0) {
                citation.put("status", "paid");
                citation.put("paidby", a.id);
                BackendServer.log("citation " + citation.get("number") + " paid by parker " + a.id);
            }
        }
        if (error != 0)
            return Json.obj("status", Api.BAD_REQUEST, "errorcode", error);
        return Api.ok(Json.write(Json.obj("ticketnumber", citation.get("number"), "amountincents", citation.get("amountincents"),
                "violation", citation.get("violation"), "location", citation.get("location"), "issued", citation.get("issued"),
                "due", citation.get("due"), "status", citation.get("status"))));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + ZoneApi.html(title)
                + "</title><script>function heading(t){if(window.PPInApp)PPInApp.setHeading(t);}"
                + "function done(){if(window.PPInApp)PPInApp.doneWithTicketing();}</script></head><body onload=\"heading('"
                + ZoneApi.html(title) + "')\">" + body + "</body></html>";
    }

    /** The site root: the app opens it with #results?query after a search; a browser gets the search form. */
    private Object sitePage(Request r) {
        return page("Citations", "<script>if(location.hash.indexOf('#results?')==0)location.replace('results?'+location.hash.substring(9));</script>"
                + "<form action=\"results\"><p>" + ZoneApi.html((String) strings.get("search_by_ticket_panel_label"))
                + " <input name=\"ticketnumber\"></p><p>" + ZoneApi.html((String) strings.get("search_by_vin_panel_label"))
                + " <input name=\"vin\"></p><button>" + ZoneApi.html((String) strings.get("search")) + "</button></form>");
    }

    /** The citations a search finds, with their amount and whether they can be paid. */
    private Object resultsPage(Request r) {
        StringBuilder rows = new StringBuilder();
        for (Map<String, Object> c : search(r)) {
            int error = unpayable(c);
            rows.append("<li><b>").append(ZoneApi.html((String) c.get("number"))).append("</b> ")
                    .append(ZoneApi.html((String) c.get("violation"))).append(", ").append(ZoneApi.html((String) c.get("location")))
                    .append("<br>Issued ").append(ZoneApi.html((String) c.get("issued"))).append(", due ").append(ZoneApi.html((String) c.get("due")))
                    .append("<br>Amount ").append(State.intOf(c.get("amountincents")) / 100).append('.')
                    .append(String.format("%02d", State.intOf(c.get("amountincents")) % 100)).append(" - ")
                    .append(error == 0 ? "payable" : error == 1104 ? "paid" : error == 1103 ? "past due" : "not payable online").append("</li>");
        }
        return page("Citations", (rows.length() == 0 ? "<p>" + ZoneApi.html((String) strings.get("novioloation_errormsg")) + "</p>"
                : "<ul>" + rows + "</ul>") + "<button onclick=\"done()\">Done</button>");
    }

    /** Test hook: the portal's state list (a test may empty it). */
    public List<Object> states() {
        return states;
    }

    /** Test hook: a citation's status (open, paid, notpayable), or null when there is none of that number. */
    public String citationStatus(String number) {
        synchronized (state) {
            for (Map<String, Object> c : citations)
                if (c.get("number").equals(number))
                    return (String) c.get("status");
            return null;
        }
    }
}
