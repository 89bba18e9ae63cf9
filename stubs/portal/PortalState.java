/*
 * Stand-in for the society portal (the app's server), which can't be had here: its state, loaded
 * from /portal/seed.json and kept in memory, and its calls, one case a form field "method".
 * Reads come from the state and every write changes it.
 */
package portal;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PortalState {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final String[] FLAGS = {"add_guest", "invite_guest", "group_invite", "guest_approval", "approval_call", "add_helper_to_flat"};

    // Pictures by file name, served under /uploads/original/.
    final Map<String, byte[]> pictures = new HashMap<>();
    private final JSONObject relations;
    private final JSONArray societies, towers, flats, users, family, helpers, savedGuests, visits, outRequests, logs;
    private int pictureCount = 0;

    PortalState() throws IOException, JSONException {
        JSONObject seed;
        try (InputStream in = PortalState.class.getResourceAsStream("/portal/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        relations = seed.getJSONObject("relations");
        societies = seed.getJSONArray("societies");
        towers = seed.getJSONArray("towers");
        flats = seed.getJSONArray("flats");
        users = seed.getJSONArray("users");
        family = seed.getJSONArray("family");
        helpers = seed.getJSONArray("helpers");
        savedGuests = seed.getJSONArray("saved_guests");
        visits = seed.getJSONArray("visits");
        outRequests = seed.getJSONArray("out_requests");
        logs = seed.getJSONArray("logs");

        // Day offsets become dates counted from today.
        LocalDate today = LocalDate.now();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject v = visits.getJSONObject(i);
            v.put("from", today.plusDays(v.getInt("from_day")).format(DAY));
            v.put("to", today.plusDays(v.getInt("to_day")).format(DAY));
            v.put("post_date", today.plusDays(v.getInt("post_day")).format(DAY) + " " + v.getString("time"));
        }
        for (int i = 0; i < logs.length(); i++) {
            JSONObject l = logs.getJSONObject(i);
            l.put("log_datetime", today.plusDays(l.getInt("day")).format(DAY) + " " + l.getString("time"));
        }

        // Seeded pictures are solid squares of the colour given.
        JSONObject seedPictures = seed.getJSONObject("pictures");
        Iterator<String> names = seedPictures.keys();
        while (names.hasNext()) {
            String name = names.next();
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(seedPictures.getString(name).substring(1), 16);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", out);
            pictures.put(name, out.toByteArray());
        }
    }

    // The whole answer; a case answers its "results" object, or the whole answer where the
    // caller reads keys beside "results".
    synchronized JSONObject call(Map<String, String> p) {
        try {
            JSONObject answer = answer(p);
            return answer.has("results") ? answer : wrap(answer);
        } catch (JSONException | RuntimeException e) {
            return wrap(fail(e.toString()));
        }
    }

    private JSONObject answer(Map<String, String> p) throws JSONException {
        switch (p.getOrDefault("method", "")) {
            case "login": return login(p);
            case "update_profile": return updateProfile(p);
            case "change_password": return changePassword(p);
            case "family_list": return ok("Family members").put("family_list", familyOf(p.get("user_id")));
            case "helper_list": return ok("Helpers").put("helper_list", helpersOf(p.get("user_id")));
            case "ask_permission": return askPermission(p);
            case "resident_dashboard": return dashboard(p.get("resident_id"));
            case "in_ppl_view": return peopleIn(p.get("resident_id"));
            case "guest_notification":
            case "family_arrival_guest": return guestNotification(p.get("resident_id"), false);
            case "multiple_guest_notification": return guestNotification(p.get("resident_id"), true);
            case "change_permissions":
            case "family_guest_permissions": return changePermissions(p);
            case "view_guest_out_permission_request": return outRequestList(p.get("resident_id"));
            case "approve_guest_out_permission": return approveOut(p);
            case "visited_ppl": return visited(p);
            case "resident_homes":
            case "family_member_homes": return homes(p.get("resident_id"));
            case "get_didnumber": return didNumber(p.get("society_id"));
            case "get_guard_numbers": return guards(p.get("society_id"), p.getOrDefault("tower_id", ""));
            case "relation_dropdown": return ok("Relations").put("relations", relations);
            case "combine_flat_info": return flatOptions(p.get("resident_id"));
            case "search_family_users": return searchFamily(p.get("resident_id"), p.getOrDefault("search_text", ""));
            case "register_family": return registerFamily(p);
            case "assign_flat_Toresident": return assignFlat(p);
            case "assign_another_flat": return assignAnotherFlat(p);
            case "family_single_member_view": return memberView(p.get("family_member_id"));
            case "edit_family_resident_access": return editMember(p);
            case "invite_guest_search": return inviteSearch(p.getOrDefault("mobile_no", ""));
            case "users_info": return usersInfo(p.getOrDefault("mobile_no", ""));
            case "create_invite_guest":
            case "family_create_invite_guest": return createInvite(p);
            case "old_user_invite_as_guest": return oldUserInvite(p);
            case "view_Resident_Guest": return savedGuestsOf(p.get("resident_id"));
            case "group_invite": return groupInvite(p);
            default: return fail("Unknown method");
        }
    }

    // Answers: {"results":{"status":...,"message":...}}; most callers read only "results".

    static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", "true").put("message", message);
    }

    static JSONObject fail(String message) {
        try {
            return new JSONObject().put("status", "false").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Family screens read an "error" key on failure.
    static JSONObject error(String message) throws JSONException {
        return fail(message).put("error", message);
    }

    static JSONObject wrap(JSONObject results) {
        try {
            return new JSONObject().put("results", results);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Look-ups

    static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString(key).equals(value))
                return a.getJSONObject(i);
        return null;
    }

    static List<JSONObject> findAll(JSONArray a, String key, String value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString(key).equals(value))
                found.add(a.getJSONObject(i));
        return found;
    }

    static String nextId(JSONArray a, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < a.length(); i++)
            max = Math.max(max, Integer.parseInt(a.getJSONObject(i).getString(key)));
        return String.valueOf(max + 1);
    }

    static String digits(String mobile) {
        return mobile == null ? "" : mobile.replace(" ", "").trim();
    }

    JSONObject user(String id) throws JSONException {
        return find(users, "user_id", id);
    }

    JSONObject userByMobile(String mobile) throws JSONException {
        String m = digits(mobile);
        return m.isEmpty() ? null : find(users, "mobile_no", m);
    }

    // Flats a user owns (residents) or is linked to (family), in that order.
    List<String> flatsOf(String userId) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONObject u = user(userId);
        if (u == null)
            return ids;
        JSONArray own = u.optJSONArray("flats");
        for (int i = 0; own != null && i < own.length(); i++)
            ids.add(own.getString(i));
        for (JSONObject link : findAll(family, "user_id", userId))
            if (!ids.contains(link.getString("flat_id")))
                ids.add(link.getString("flat_id"));
        return ids;
    }

    JSONObject flatInfo(String flatId) throws JSONException {
        JSONObject f = find(flats, "flat_id", flatId);
        JSONObject t = find(towers, "tower_id", f.getString("tower_id"));
        JSONObject s = find(societies, "society_id", t.getString("society_id"));
        return new JSONObject().put("society_id", s.getString("society_id")).put("tower_id", t.getString("tower_id"))
                .put("flat_id", flatId).put("society_name", s.getString("society_name"))
                .put("tower_name", t.getString("tower_name")).put("flat_name", f.getString("flat_no"))
                .put("flat_no", f.getString("flat_no")).put("city_name", s.getString("city_name"))
                .put("state_name", s.getString("state_name")).put("country_name", s.getString("country_name"));
    }

    static JSONObject person(JSONObject u) throws JSONException {
        return new JSONObject().put("user_id", u.getString("user_id")).put("person_name", u.getString("person_name"))
                .put("mobile_no", u.getString("mobile_no")).put("picture_path", u.optString("picture_path"));
    }

    JSONObject newUser(String type, String name, String mobile) throws JSONException {
        JSONObject u = new JSONObject().put("user_id", nextId(users, "user_id")).put("type", type)
                .put("person_name", name).put("mobile_no", digits(mobile)).put("picture_path", "").put("email_id", "");
        users.put(u);
        return u;
    }

    // Flat ids from "flatsids"/"flat_ids" (one or more, comma separated), only flats that exist.
    List<String> flatIds(String value) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (String id : (value == null ? "" : value).split(","))
            if (find(flats, "flat_id", id.trim()) != null && !ids.contains(id.trim()))
                ids.add(id.trim());
        return ids;
    }

    // Dates come as yyyy-MM-dd (pickers), possibly unpadded or followed by a time.
    static LocalDate parseDate(String s) {
        if (s == null || s.trim().isEmpty())
            return null;
        String d = s.trim().split(" ")[0];
        for (String pattern : new String[]{"uuuu-M-d", "d-M-uuuu", "d/M/uuuu"}) {
            try {
                return LocalDate.parse(d, DateTimeFormatter.ofPattern(pattern));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // Times come as "hh:mm a" (pickers); 24-hour text is taken too. Anything else is midnight.
    static String parseTime(String s) {
        String t = s == null ? "" : s.trim();
        for (String pattern : new String[]{"h:mm a", "H:mm:ss", "H:mm"}) {
            try {
                DateTimeFormatter f = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.ENGLISH);
                return LocalTime.parse(t, f).format(TIME);
            } catch (Exception ignored) {
            }
        }
        return "00:00:00";
    }

    String storePicture(String prefix, String base64) {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        String name = prefix + "_" + (++pictureCount) + (png ? ".png" : ".jpg");
        pictures.put(name, bytes);
        return name;
    }

    JSONObject visitRow(JSONObject v) throws JSONException {
        JSONObject row = person(user(v.getString("guest_id")));
        for (String key : new String[]{"visit_id", "permission_status", "single_multi", "remarks", "vehicle_no", "post_date"})
            row.put(key, v.getString(key));
        JSONObject flat = flatInfo(v.getString("flat_id"));
        for (String key : new String[]{"society_id", "tower_id", "flat_id", "society_name", "tower_name", "flat_no"})
            row.put(key, flat.getString(key));
        return row.put("date_from", v.getString("from") + " " + v.getString("time"))
                .put("date_to", v.getString("to") + " " + v.getString("time"));
    }

    // Sign in, profile, password

    JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject u = userByMobile(p.get("mobile_no"));
        if (u == null || !u.has("password") || !u.getString("password").equals(p.get("password")))
            return fail("Invalid mobile number or password");
        JSONObject info = new JSONObject();
        for (String key : new String[]{"user_id", "type", "person_name", "mobile_no", "passcode", "picture_path", "email_id"})
            info.put(key, u.optString(key));
        JSONArray residentFlats = new JSONArray();
        for (String flatId : flatsOf(u.getString("user_id"))) {
            JSONObject f = flatInfo(flatId);
            residentFlats.put(new JSONObject().put("society_id", f.getString("society_id")).put("tower_id", f.getString("tower_id"))
                    .put("flat_id", flatId).put("society_name", f.getString("society_name"))
                    .put("tower_name", f.getString("tower_name")).put("flat_name", f.getString("flat_name")));
        }
        info.put("residents_flats", residentFlats);
        List<JSONObject> links = findAll(family, "user_id", u.getString("user_id"));
        if (u.getString("type").equals("family") && !links.isEmpty()) {
            JSONObject link = links.get(0);
            JSONObject f = flatInfo(link.getString("flat_id"));
            info.put("society_id", f.getString("society_id")).put("tower_id", f.getString("tower_id")).put("flat_id", f.getString("flat_id"));
            for (String flag : FLAGS)
                info.put(flag, link.getString(flag));
        }
        return ok("Login Successful").put("user_info", info);
    }

    JSONObject updateProfile(Map<String, String> p) throws JSONException {
        JSONObject u = user(p.get("user_id"));
        if (u == null)
            return fail("User not found");
        if (p.getOrDefault("image", "").isEmpty())
            return fail("No picture given");
        try {
            u.put("picture_path", storePicture("profile_" + u.getString("user_id"), p.get("image")));
        } catch (IllegalArgumentException e) {
            return fail("The picture could not be read");
        }
        return ok("Profile Updated Successfully").put("picture_path", u.getString("picture_path"));
    }

    JSONObject changePassword(Map<String, String> p) throws JSONException {
        JSONObject u = user(p.get("user_id"));
        if (u == null || !u.optString("password").equals(p.get("old_password")))
            return fail("Old Password is incorrect");
        if (p.getOrDefault("new_password", "").isEmpty())
            return fail("New password is required");
        u.put("password", p.get("new_password"));
        return ok("Password Changed Successfully");
    }

    // Home screen and lists

    JSONArray familyOf(String userId) throws JSONException {
        List<String> flatIds = flatsOf(userId);
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (int i = 0; i < family.length(); i++) {
            JSONObject link = family.getJSONObject(i);
            String memberId = link.getString("user_id");
            if (flatIds.contains(link.getString("flat_id")) && !memberId.equals(userId) && !rows.containsKey(memberId))
                rows.put(memberId, person(user(memberId))
                        .put("relation", relations.optString(link.getString("relation"), link.getString("relation"))));
        }
        return new JSONArray(rows.values());
    }

    JSONArray helpersOf(String userId) throws JSONException {
        List<String> flatIds = flatsOf(userId);
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (int i = 0; i < helpers.length(); i++) {
            JSONObject link = helpers.getJSONObject(i);
            String helperId = link.getString("user_id");
            if (flatIds.contains(link.getString("flat_id")) && !rows.containsKey(helperId)) {
                JSONObject h = user(helperId);
                rows.put(helperId, person(h).put("relation", link.getString("relation")).put("email_id", h.optString("email_id"))
                        .put("picture_path_final", h.optString("picture_path")));
            }
        }
        return new JSONArray(rows.values());
    }

    JSONObject dashboard(String userId) throws JSONException {
        List<String> flatIds = flatsOf(userId);
        int pending = 0, inside = 0;
        for (int i = 0; i < visits.length(); i++) {
            JSONObject v = visits.getJSONObject(i);
            if (flatIds.contains(v.getString("flat_id"))) {
                if (v.getString("permission_status").equals("p"))
                    pending++;
                if (v.getBoolean("inside"))
                    inside++;
            }
        }
        return ok("Dashboard").put("guest_notification_count", String.valueOf(pending))
                .put("family_count", String.valueOf(familyOf(userId).length()))
                .put("out_permission_request_count", String.valueOf(pendingOut(userId).size())).put("in_ppl_count", String.valueOf(inside));
    }

    // Read at the top level: {"in_user_information":[...]}.
    JSONObject peopleIn(String userId) throws JSONException {
        List<String> flatIds = flatsOf(userId);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject v = visits.getJSONObject(i);
            if (flatIds.contains(v.getString("flat_id")) && v.getBoolean("inside"))
                rows.put(visitRow(v));
        }
        return wrap(ok("People in")).put("in_user_information", rows);
    }

    // Pending and approved visits of the user's flats; the multiple one only multiple-entry visits.
    JSONObject guestNotification(String userId, boolean multipleOnly) throws JSONException {
        List<String> flatIds = flatsOf(userId);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject v = visits.getJSONObject(i);
            String status = v.getString("permission_status");
            if (flatIds.contains(v.getString("flat_id")) && (status.equals("p") || status.equals("a"))
                    && (!multipleOnly || v.getString("single_multi").equals("m")))
                rows.put(visitRow(v));
        }
        return ok("Guest notifications").put("guest_notification", rows);
    }

    // guest_status "a" approves with entry type, dates and time; "x" revokes or declines.
    JSONObject changePermissions(Map<String, String> p) throws JSONException {
        JSONObject v = find(visits, "visit_id", p.getOrDefault("visit_id", ""));
        if (v == null || !flatsOf(p.get("resident_id")).contains(v.getString("flat_id")))
            return fail("Visit not found");
        String status = p.getOrDefault("guest_status", "");
        if (status.equals("x")) {
            boolean pending = v.getString("permission_status").equals("p");
            v.put("permission_status", "x").put("inside", false);
            return ok(pending ? "Guest Request Declined" : "Permission Revoked Successfully");
        }
        if (!status.equals("a"))
            return fail("Unknown guest status");
        String type = p.getOrDefault("entry_type", "");
        LocalDate from = parseDate(p.get("from_date"));
        LocalDate to = p.getOrDefault("to_date", "").isEmpty() ? from : parseDate(p.get("to_date"));
        if (!type.matches("[smi]"))
            return fail("Select Entry Type");
        if (from == null || to == null || to.isBefore(from))
            return fail("Select valid dates");
        List<String> flatIds = flatIds(p.get("flatsids"));
        if (!flatIds.isEmpty() && flatsOf(p.get("resident_id")).contains(flatIds.get(0)))
            v.put("flat_id", flatIds.get(0));
        v.put("permission_status", "a").put("single_multi", type).put("from", from.format(DAY)).put("to", to.format(DAY))
                .put("time", parseTime(p.get("time")));
        return ok("Guest Approved Successfully");
    }

    // Pending out requests of guests inside the user's flats.
    List<JSONObject> pendingOut(String userId) throws JSONException {
        List<String> flatIds = flatsOf(userId);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : findAll(outRequests, "status", "p")) {
            JSONObject v = find(visits, "visit_id", r.getString("visit_id"));
            if (v.getBoolean("inside") && flatIds.contains(v.getString("flat_id")))
                found.add(r);
        }
        return found;
    }

    JSONObject outRequestList(String userId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject r : pendingOut(userId)) {
            JSONObject v = find(visits, "visit_id", r.getString("visit_id"));
            JSONObject row = visitRow(v);
            rows.put(new JSONObject().put("only_in_id", r.getString("only_in_id")).put("visit_id", v.getString("visit_id"))
                    .put("guest_id", v.getString("guest_id")).put("guest_name", row.getString("person_name"))
                    .put("guest_phone", row.getString("mobile_no")).put("picture_path", row.getString("picture_path"))
                    .put("remarks", v.getString("remarks")).put("date_from", row.getString("date_from"))
                    .put("date_to", row.getString("date_to")));
        }
        return ok("Out requests").put("request_data", rows);
    }

    // An accepted request leaves the list and the guest is no longer inside.
    JSONObject approveOut(Map<String, String> p) throws JSONException {
        JSONObject r = find(outRequests, "only_in_id", p.getOrDefault("only_in_id", ""));
        if (r == null || !pendingOut(p.get("resident_id")).contains(r))
            return fail("No pending out request found");
        JSONObject v = find(visits, "visit_id", r.getString("visit_id"));
        r.put("status", "a");
        v.put("inside", false);
        return ok("Out permission granted to " + user(v.getString("guest_id")).getString("person_name"));
    }

    // Logs of a flat between fromdate and todate (yyyy-MM-dd), newest first, 20 a page.
    // Read at the top level: {"user_information":[...]}, absent when none.
    JSONObject visited(Map<String, String> p) throws JSONException {
        LocalDate from = parseDate(p.get("fromdate"));
        LocalDate to = parseDate(p.get("todate"));
        if (from == null || to == null)
            return wrap(fail("Select valid dates"));
        String flatId = p.getOrDefault("flat_id", "");
        List<String> flatIds = flatId.isEmpty() ? flatsOf(p.get("resident_id")) : List.of(flatId);
        String type = p.getOrDefault("entry_type", "");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < logs.length(); i++) {
            JSONObject l = logs.getJSONObject(i);
            LocalDate day = parseDate(l.getString("log_datetime"));
            if (flatIds.contains(l.getString("flat_id")) && !day.isBefore(from) && !day.isAfter(to)
                    && (type.isEmpty() || type.equals(l.getString("entry_type"))))
                rows.add(person(user(l.getString("guest_id"))).put("log_datetime", l.getString("log_datetime"))
                        .put("entry_type", l.getString("entry_type")).put("flat_id", l.getString("flat_id")));
        }
        rows.sort((a, b) -> b.optString("log_datetime").compareTo(a.optString("log_datetime")));
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
        }
        List<JSONObject> shown = rows.subList(Math.min(rows.size(), (page - 1) * 20), Math.min(rows.size(), page * 20));
        if (shown.isEmpty())
            return wrap(fail("No Data Available"));
        return wrap(ok("Visited people")).put("user_information", new JSONArray(shown));
    }

    JSONObject homes(String userId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String flatId : flatsOf(userId))
            rows.put(flatInfo(flatId));
        return ok("Homes").put("userdata", new JSONObject().put("myhomes", rows));
    }

    JSONObject didNumber(String societyId) throws JSONException {
        JSONObject s = find(societies, "society_id", societyId == null ? "" : societyId);
        if (s == null)
            return fail("Society not found").put("did_number", "");
        return ok("DID number").put("did_number", s.getString("did_number"));
    }

    JSONObject guards(String societyId, String towerId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject t : findAll(towers, "society_id", societyId == null ? "" : societyId)) {
            if (!towerId.isEmpty() && !towerId.equals(t.getString("tower_id")))
                continue;
            JSONArray g = t.getJSONArray("guards");
            String societyName = find(societies, "society_id", societyId).getString("society_name");
            for (int i = 0; i < g.length(); i++)
                rows.put(new JSONObject().put("society_name", societyName).put("tower_name", t.getString("tower_name"))
                        .put("guard_name", g.getJSONObject(i).getString("guard_name"))
                        .put("guard_mobile", g.getJSONObject(i).getString("guard_mobile")));
        }
        return (rows.length() == 0 ? fail("No guards found") : ok("Guards")).put("guard_number_info", rows);
    }

    // option_value is the flat id, sent back as "flatsids".
    JSONObject flatOptions(String userId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String flatId : flatsOf(userId)) {
            JSONObject f = flatInfo(flatId);
            String name = f.getString("society_name") + " - " + f.getString("tower_name") + " - " + f.getString("flat_no");
            rows.put(new JSONObject().put("option_name", name).put("option_value", flatId).put("society_id", f.getString("society_id"))
                    .put("tower_id", f.getString("tower_id")).put("flat_id", flatId));
        }
        return (rows.length() == 0 ? fail("No flats found") : ok("Flats")).put("flats_data", rows);
    }

    // Family members

    JSONObject searchFamily(String residentId, String mobile) throws JSONException {
        JSONObject u = userByMobile(mobile);
        JSONArray rows = new JSONArray();
        if (u != null && !u.getString("user_id").equals(residentId)) {
            List<String> flatIds = flatsOf(residentId);
            int links = 0;
            for (JSONObject link : findAll(family, "user_id", u.getString("user_id")))
                if (flatIds.contains(link.getString("flat_id")))
                    links++;
            rows.put(person(u).put("is_family_member", links));
        }
        return (rows.length() == 0 ? fail("No user found") : ok("User found")).put("family_search", rows);
    }

    boolean hasFlat(String userId, String flatId) throws JSONException {
        return flatsOf(userId).contains(flatId);
    }

    void link(String userId, String addedBy, String flatId, String relation, Map<String, String> p) throws JSONException {
        JSONObject link = new JSONObject().put("flat_user_id", nextId(family, "flat_user_id")).put("user_id", userId)
                .put("added_by", addedBy).put("flat_id", flatId).put("relation", relation).put("flat_access", "f")
                .put("treat_as_hof", p.getOrDefault("treat_as_hof", "0"));
        for (String flag : FLAGS)
            link.put(flag, p.getOrDefault(flag, "0"));
        family.put(link);
    }

    // A new family user (password: the mobile number) linked to the flats in flatsids.
    JSONObject registerFamily(Map<String, String> p) throws JSONException {
        String name = p.getOrDefault("name", "").trim();
        String mobile = digits(p.get("mobile"));
        List<String> flatIds = flatIds(p.get("flatsids"));
        flatIds.retainAll(flatsOf(p.get("resident_id")));
        if (name.isEmpty() || mobile.isEmpty())
            return error("Name and mobile number are required");
        if (userByMobile(mobile) != null)
            return error("Mobile number already registered");
        if (flatIds.isEmpty())
            return error("Select a flat");
        JSONObject u = newUser("family", name, mobile).put("password", mobile)
                .put("passcode", String.format("%06d", new Random().nextInt(1000000)))
                .put("gender", p.getOrDefault("gender", "")).put("DOB", p.getOrDefault("dob", ""));
        if (!p.getOrDefault("image", "").isEmpty())
            u.put("picture_path", storePicture("family_" + u.getString("user_id"), p.get("image")));
        for (String flatId : flatIds)
            link(u.getString("user_id"), p.get("resident_id"), flatId, p.getOrDefault("relation", ""), p);
        return ok("Family member added successfully").put("success", "1").put("user_id", u.getString("user_id"));
    }

    // Links a found user, not yet of the family, to the flats in flat_ids.
    JSONObject assignFlat(Map<String, String> p) throws JSONException {
        JSONObject u = user(p.getOrDefault("resident_id_who_going_to_add", ""));
        List<String> flatIds = flatIds(p.get("flat_ids"));
        flatIds.retainAll(flatsOf(p.get("resident_id")));
        if (u == null)
            return error("User not found");
        if (flatIds.isEmpty())
            return error("Select a flat");
        for (String flatId : flatIds)
            if (hasFlat(u.getString("user_id"), flatId))
                return error("Already a member of this flat");
        for (String flatId : flatIds)
            link(u.getString("user_id"), p.get("resident_id"), flatId, p.getOrDefault("relation", ""), p);
        if (u.getString("type").equals("guest"))
            u.put("type", "family");
        return ok("Family member added successfully");
    }

    // Gives a family member another flat; here resident_id is the member.
    JSONObject assignAnotherFlat(Map<String, String> p) throws JSONException {
        String memberId = p.getOrDefault("resident_id", "");
        List<JSONObject> links = findAll(family, "user_id", memberId);
        List<String> flatIds = flatIds(p.get("flat_ids"));
        if (links.isEmpty())
            return error("Not a family member");
        if (flatIds.isEmpty())
            return error("Select a flat");
        for (String flatId : flatIds)
            if (hasFlat(memberId, flatId))
                return error("Member already has this flat");
        for (String flatId : flatIds)
            link(memberId, links.get(0).getString("added_by"), flatId, links.get(0).getString("relation"), p);
        return ok("Flat assigned successfully");
    }

    JSONObject memberView(String memberId) throws JSONException {
        JSONObject u = user(memberId == null ? "" : memberId);
        JSONArray rows = new JSONArray();
        for (JSONObject link : findAll(family, "user_id", memberId == null ? "" : memberId)) {
            JSONObject row = flatInfo(link.getString("flat_id")).put("flat_user_id", link.getString("flat_user_id"))
                    .put("relation", link.getString("relation")).put("treat_as_hof", link.getString("treat_as_hof"))
                    .put("person_name", u.getString("person_name")).put("mobile_no", u.getString("mobile_no"))
                    .put("DOB", u.optString("DOB")).put("gender", u.optString("gender"))
                    .put("picture_path", u.optString("picture_path"));
            for (String flag : FLAGS)
                row.put(flag, link.getString(flag));
            rows.put(row);
        }
        return (rows.length() == 0 ? fail("No member found") : ok("Member")).put("location_info", rows);
    }

    JSONObject editMember(Map<String, String> p) throws JSONException {
        JSONObject link = find(family, "flat_user_id", p.getOrDefault("flat_user_id", ""));
        if (link == null)
            return error("Member not found");
        JSONObject u = user(link.getString("user_id"));
        String mobile = digits(p.get("mobile"));
        JSONObject other = userByMobile(mobile);
        if (other != null && other != u)
            return error("Mobile number already registered");
        if (!p.getOrDefault("name", "").trim().isEmpty())
            u.put("person_name", p.get("name").trim());
        if (!mobile.isEmpty())
            u.put("mobile_no", mobile);
        for (String[] key : new String[][]{{"gender", "gender"}, {"dob", "DOB"}})
            if (!p.getOrDefault(key[0], "").isEmpty())
                u.put(key[1], p.get(key[0]));
        for (String key : FLAGS)
            if (!p.getOrDefault(key, "").isEmpty())
                link.put(key, p.get(key));
        for (String key : new String[]{"relation", "treat_as_hof"})
            if (!p.getOrDefault(key, "").isEmpty())
                link.put(key, p.get(key));
        return ok("Family member updated successfully");
    }

    // Guests and invites

    JSONObject inviteSearch(String mobile) throws JSONException {
        JSONObject u = userByMobile(mobile);
        if (u == null)
            return fail("User not found").put("user_info", new JSONArray());
        return ok("User found").put("user_info", person(u));
    }

    JSONObject usersInfo(String mobile) throws JSONException {
        JSONObject u = userByMobile(mobile);
        if (u == null)
            return fail("User not found").put("verified", "false").put("user_info", new JSONArray());
        return ok("User found").put("verified", "true").put("userdata", person(u));
    }

    JSONObject savedGuestsOf(String userId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject s : findAll(savedGuests, "resident_id", userId == null ? "" : userId)) {
            JSONObject g = person(user(s.getString("guest_id")));
            rows.put(g.put("phone_number", g.getString("mobile_no")));
        }
        return ok("Saved guests").put("resident_guest", rows);
    }

    // One approved visit a guest and flat; each guest becomes one of the inviter's saved guests.
    // A guest without user_id is new and is made a user once the invite is valid.
    JSONObject invite(String inviterId, List<JSONObject> guests, Map<String, String> p, String remarks) throws JSONException {
        List<String> flatIds = flatIds(p.get("flatsids"));
        flatIds.retainAll(flatsOf(inviterId));
        String type = p.getOrDefault("entry_type", "");
        LocalDate from = parseDate(p.get("from_date"));
        LocalDate to = p.getOrDefault("to_date", "").isEmpty() ? from : parseDate(p.get("to_date"));
        if (flatIds.isEmpty())
            return fail("Select a flat");
        if (!type.matches("[smi]"))
            return fail("Select Entry Type");
        if (from == null || to == null || to.isBefore(from))
            return fail("Select valid dates");
        String time = parseTime(p.get("time"));
        String posted = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String lastVisit = "";
        for (JSONObject g : guests) {
            if (!g.has("user_id"))
                g = newUser("guest", g.getString("person_name"), g.getString("mobile_no"));
            for (String flatId : flatIds) {
                lastVisit = nextId(visits, "visit_id");
                visits.put(new JSONObject().put("visit_id", lastVisit).put("guest_id", g.getString("user_id"))
                        .put("flat_id", flatId).put("permission_status", "a").put("single_multi", type)
                        .put("from", from.format(DAY)).put("to", to.format(DAY)).put("time", time).put("post_date", posted)
                        .put("remarks", remarks).put("vehicle_no", "").put("inside", false).put("invited_by", inviterId));
            }
            boolean saved = false;
            for (JSONObject s : findAll(savedGuests, "resident_id", inviterId))
                saved |= s.getString("guest_id").equals(g.getString("user_id"));
            if (!saved)
                savedGuests.put(new JSONObject().put("resident_id", inviterId).put("guest_id", g.getString("user_id")));
        }
        return ok("Guest Invited Successfully").put("visit_id", lastVisit);
    }

    // A guest by number, or a new one when the number is unknown.
    JSONObject guestFor(String name, String mobile) throws JSONException {
        JSONObject g = userByMobile(mobile);
        return g != null ? g : new JSONObject().put("person_name", name.trim()).put("mobile_no", digits(mobile));
    }

    JSONObject createInvite(Map<String, String> p) throws JSONException {
        String mobile = digits(p.get("mobile_no"));
        if (mobile.isEmpty())
            return fail("Mobile number is required");
        JSONObject g = guestFor(p.getOrDefault("name", ""), mobile);
        if (!g.has("user_id") && g.getString("person_name").isEmpty())
            return fail("Guest name is required");
        return invite(p.get("resident_id"), List.of(g), p, "Invited");
    }

    JSONObject oldUserInvite(Map<String, String> p) throws JSONException {
        JSONObject g = user(p.getOrDefault("guest_id", ""));
        if (g == null)
            g = userByMobile(p.get("guest_number"));
        if (g == null)
            return fail("Guest not found");
        return invite(p.get("resident_id"), List.of(g), p, "Invited");
    }

    // Guests typed in (guest_data, a JSON array of {Name, Phone}) and saved ones picked
    // (already_added_guest, numbers each after a comma), all for the event's day.
    JSONObject groupInvite(Map<String, String> p) throws JSONException {
        Map<String, JSONObject> guests = new LinkedHashMap<>();
        String typed = p.getOrDefault("guest_data", "").trim();
        JSONArray data = typed.startsWith("[") ? new JSONArray(typed) : new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject g = data.getJSONObject(i);
            if (!digits(g.optString("Phone")).isEmpty() && !g.optString("Name").trim().isEmpty())
                guests.putIfAbsent(digits(g.getString("Phone")), guestFor(g.getString("Name"), g.getString("Phone")));
        }
        for (String number : p.getOrDefault("already_added_guest", "").split(","))
            if (userByMobile(number) != null)
                guests.put(digits(number), userByMobile(number));
        if (guests.isEmpty())
            return fail("Please select Guests");
        String venue = p.getOrDefault("event_venue", "");
        String remarks = p.getOrDefault("event_name", "") + (venue.isEmpty() ? "" : " at " + venue);
        JSONObject result = invite(p.get("resident_id"), new ArrayList<>(guests.values()), p, remarks);
        return result.getString("status").equals("true") ? ok("Group invite sent to " + guests.size() + " guests") : result;
    }

    // The asker becomes the guest of a pending visit to the first flat of the resident with
    // that mobile number.
    JSONObject askPermission(Map<String, String> p) throws JSONException {
        JSONObject asker = user(p.getOrDefault("user_id", ""));
        JSONObject resident = userByMobile(p.get("mobile_no"));
        if (asker == null)
            return fail("User not found");
        if (resident == null || flatsOf(resident.getString("user_id")).isEmpty())
            return fail("No resident found with this mobile number");
        LocalDate day = parseDate(p.get("visit_date"));
        if (day == null)
            return fail("Select a visit date");
        String time = LocalTime.now().withSecond(0).withNano(0).format(TIME);
        visits.put(new JSONObject().put("visit_id", nextId(visits, "visit_id")).put("guest_id", asker.getString("user_id"))
                .put("flat_id", flatsOf(resident.getString("user_id")).get(0)).put("permission_status", "p")
                .put("single_multi", "s").put("from", day.format(DAY)).put("to", day.format(DAY)).put("time", time)
                .put("post_date", day.format(DAY) + " " + time).put("remarks", p.getOrDefault("remarks", ""))
                .put("vehicle_no", "").put("inside", false));
        return ok("Request Sent Successfully");
    }
}
