/*
 * Part of the bus app's server stand-in (see BusAppServer): the loyalty programme's server (the
 * tree-planting programme), under the app's API server (setting bus.api.base) at "loyalty/". Each
 * call names the member by the account's guid (parameter user) and needs the account's
 * Authorization header, else 401; the member's state is kept here:
 * - POST join: the member starts the first tree of the catalogue; a member who joined already
 *   gets 409 {"error": {"code": 409001, "message"}};
 * - POST doAction with {"metadata": "water"|"checkin"}: a watering always counts, a check-in once
 *   a day: {"completedChallengeCount": 1 or 0}; every 3 waterings raise the tree a level, at level
 *   30 the tree is grown: it goes to the collection and the next tree of the catalogue starts;
 * - GET challenges: the tree being grown as a challenge (waterings done and needed, its level and
 *   the level's badge with its greetings and descriptions);
 * - GET collection: each tree of the catalogue with how many the member has grown;
 * - GET points: {"systemTotal"}: the member's points (one per watering and per check-in);
 * - terms/GUID: the programme's terms page for that member (opened in the app's web view, so no
 *   header); posting its form agrees to the current terms and redirects to the page's ".done"
 *   address.
 * Not a member: 404 {"error": {"code": 404001, "message"}}. The setting bus.loyalty.terms is the
 * version of the terms that members must have agreed to (unset: none); a member who agreed to none
 * gets 403 {"error": {"code": 403001, "message"}} for the calls after joining, one who agreed to an
 * older version 403002.
 */
package transit.server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each member's state in one map keyed by the user parameter. handle, synchronized on the
 * single instance that register creates, serves every call under the loyalty prefix in this order:
 * terms pages are matched by path and skip the sign-in check, then the user and Authorization
 * header are checked, join is handled before the membership and terms checks, and the remaining
 * calls read or change the member's record. A member's progress is one count of waterings on the
 * current tree, from which challenge derives the level (waterings / 3 + 1, so 7 waterings give
 * level 3) and the badge id (tree × 100 + level). The count goes back to zero when it reaches 90,
 * and the tree index wraps round the catalogue.
 */
public final class LoyaltyHandlers {
    private static final String[] TREES = {"Camphor", "Taiwan Red Cypress", "Formosan Sweet Gum"};
    private static final int WATERINGS_PER_LEVEL = 3;
    private static final int MAX_LEVEL = 30;

    private static final class Member {
        int tree;
        int waterings;
        int points;
        int agreed;
        LocalDate checkedIn;
        final int[] grown = new int[TREES.length];
    }

    private final Map<String, Member> members = new HashMap<>();

    private LoyaltyHandlers() {
    }

    public static void register(TransitServer server) {
        LoyaltyHandlers loyalty = new LoyaltyHandlers();
        server.on("api.bus.example/loyalty/", loyalty::handle);
    }

    private synchronized TransitServer.Response handle(TransitServer.Request request) throws JSONException {
        if (request.path.startsWith("/loyalty/terms/")) {
            return terms(request, members.get(request.segments()[2]));
        }
        String user = request.params.get("user");
        if (user == null || request.headers.get("authorization") == null) {
            return error(401, 401001, "sign in first");
        }
        String call = request.path.substring("/loyalty/".length());
        Member member = members.get(user);
        if (call.equals("join") && request.method.equals("POST")) {
            if (member != null) {
                return error(409, 409001, "You have already joined the programme");
            }
            members.put(user, new Member());
            return json(new JSONObject().put("joined", true));
        }
        if (member == null) {
            return error(404, 404001, "Join the programme first");
        }
        int terms = Integer.getInteger("bus.loyalty.terms", 0);
        if (member.agreed < terms) {
            return member.agreed == 0 ? error(403, 403001, "Agree to the programme's terms first")
                    : error(403, 403002, "Agree to the new terms to go on growing your tree");
        }
        switch (call) {
            case "doAction":
                String action = new JSONObject(new String(request.body, StandardCharsets.UTF_8)).optString("metadata");
                return json(new JSONObject().put("completedChallengeCount", act(member, action)));
            case "challenges":
                return json(new JSONObject().put("challenges", new JSONArray().put(challenge(member))));
            case "collection":
                JSONArray trees = new JSONArray();
                for (int i = 0; i < TREES.length; i++) {
                    trees.put(new JSONObject().put("treeCount", member.grown[i]).put("treeIndex", i)
                            .put("shouldDisplayNewBadge", member.grown[i] > 0)
                            .put("tree", new JSONObject().put("name", TREES[i])
                                    .put("progress", new JSONObject().put("count", member.grown[i]))));
                }
                return json(new JSONObject().put("trees", trees));
            case "points":
                return json(new JSONObject().put("systemTotal", member.points));
            default:
                return null;
        }
    }

    /** The terms page, or its form posted: the member agrees to the current terms. */
    private static TransitServer.Response terms(TransitServer.Request request, Member member) {
        if (member == null) {
            return TransitServer.Response.error(404, "not a member");
        }
        int version = Integer.getInteger("bus.loyalty.terms", 0);
        if (!request.method.equals("POST")) {
            return TransitServer.Response.text("text/html; charset=utf-8", "<html><body><h1>Programme terms, version "
                    + version + "</h1><p>Water your tree to earn points.</p><form method=\"post\">"
                    + "<button name=\"agree\" value=\"yes\">I agree</button></form></body></html>");
        }
        member.agreed = version;
        return TransitServer.Response.redirect(request.params.getOrDefault(".done", ""));
    }

    /** The challenges done by the action: a watering always, a check-in once a day. */
    private static int act(Member member, String action) {
        if (action.equals("checkin")) {
            if (LocalDate.now().equals(member.checkedIn)) {
                return 0;
            }
            member.checkedIn = LocalDate.now();
        } else if (action.equals("water")) {
            member.waterings++;
            if (member.waterings == WATERINGS_PER_LEVEL * MAX_LEVEL) {
                member.grown[member.tree]++;
                member.tree = (member.tree + 1) % TREES.length;
                member.waterings = 0;
            }
        } else {
            return 0;
        }
        member.points++;
        return 1;
    }

    private static JSONObject challenge(Member member) throws JSONException {
        int level = member.waterings / WATERINGS_PER_LEVEL + 1;
        String name = TREES[member.tree];
        JSONObject description = new JSONObject()
                .put("greetings", new JSONArray().put("Thank you for watering " + name))
                .put("desc", name + " at level " + level)
                .put("shortDesc", new JSONArray().put(name).put("Level " + level));
        JSONObject badge = new JSONObject().put("id", member.tree * 100 + level).put("name", name)
                .put("description", description.toString())
                .put("icons", new JSONArray().put(new JSONObject().put("url", "tree_" + member.tree)));
        return new JSONObject().put("name", name).put("tag", "water").put("state", "ONGOING")
                .put("currentExecutionTimes", member.waterings)
                .put("maxExecutionTimes", WATERINGS_PER_LEVEL * MAX_LEVEL)
                .put("defaultChallengeLevelId", "tree-" + member.tree).put("degree", level)
                .put("challengeLevels", new JSONArray().put(new JSONObject().put("degree", level)
                        .put("rewardBadges", new JSONArray().put(badge))));
    }

    private static TransitServer.Response json(JSONObject json) {
        return TransitServer.Response.text("application/json; charset=utf-8", json.toString());
    }

    private static TransitServer.Response error(int status, int code, String message) throws JSONException {
        TransitServer.Response response = json(new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", message)));
        response.status = status;
        return response;
    }
}
