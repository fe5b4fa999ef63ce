// Replacement of the app's backend (part of backend.ElanBackend): the logic of every JSON endpoint
// of the server contract, each answer computed from the in-memory state the requests build up.
package backend;

import backend.Model.Alarm;
import backend.Model.Block;
import backend.Model.ChatMsg;
import backend.Model.Memo;
import backend.Model.Offer;
import backend.Model.Photo;
import backend.Model.Pos;
import backend.Model.Rating;
import backend.Model.Room;
import backend.Model.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Endpoints {

    // Result codes. The client compares "76604" (chat room closed) and "10900" (skip a new-member
    // card); the others only come with a message.
    static final String OK = "0", FAIL = "1", NO_CHERRY = "400", BAD_TOKEN = "900";
    static final String ROOM_CLOSED = "76604", SKIP_CARD = "10900";

    // Cherry amounts.
    static final int START_CHERRY = 300, MEMO_COST = 10, CHAT_REQUEST_COST = 50;
    static final int NEW_MEMBER_REWARD = 10, AD_REWARD = 100;
    static final Map<String, Integer> PRODUCTS = new HashMap<String, Integer>();
    static {
        PRODUCTS.put("cherry_3000_inapp", 3000);
        PRODUCTS.put("cherry_5000_inapp", 5000);
        PRODUCTS.put("cherry_10000_sub", 10000);
        PRODUCTS.put("cherry_30000_inapp", 30000);
        PRODUCTS.put("cherry_50000_inapp", 50000);
    }

    // Times, distances and sizes.
    static final long SECOND = 1000L, MINUTE = 60 * SECOND, DAY = 24 * 60 * MINUTE;
    static final long CHAT_OFFER_TIME = DAY, ESTIMATE_WAIT = 30 * SECOND, ONLINE_TIME = 10 * MINUTE;
    static final long NEW_MEMBER_TIME = 7 * DAY, DATING_TIME = 7 * DAY, PASS_TIME = 60 * MINUTE;
    static final double AREA_KM = 10, PASS_KM = 1;
    static final int PAGE_SIZE = 20, NEW_MEMBER_BATCH = 10;

    private final Map<String, User> accounts = new HashMap<String, User>();
    private final Map<String, User> byToken = new HashMap<String, User>();
    private final Map<Integer, User> byUid = new LinkedHashMap<Integer, User>();
    private final List<Memo> memos = new ArrayList<Memo>();
    private final List<Offer> offers = new ArrayList<Offer>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    private final List<Alarm> alarms = new ArrayList<Alarm>();
    private final Map<String, Rating> ratings = new LinkedHashMap<String, Rating>();
    private final List<Block> blocks = new ArrayList<Block>();
    private final List<Pos> positions = new ArrayList<Pos>();
    private final Set<String> purchases = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();
    private int nextUid = 1, nextPhoto = 1, nextMemo = 1, nextOffer = 1, nextRoom = 1;
    private int nextAlarm = 1, nextBlock = 1, nextPos = 1;
    private long nextLog = 1;

    /** A refusal: the reply carries this code and the message. */
    static final class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Answers endpoint {@code name} (the resource name of its path). POST bodies come as JSON,
     * GET arguments as the path segments after the path.
     */
    synchronized JSONObject answer(String name, boolean post, JSONObject body, String[] args) {
        JSONObject r;
        try {
            r = dispatch(name, post, body, args);
        } catch (Refused e) {
            r = reply(e.code, e.getMessage());
        } catch (Exception e) {
            r = reply(FAIL, "잘못된 요청입니다: " + e);
        }
        try {
            // Fields these screens read before they check rsCode.
            if (name.startsWith("rank_") && !r.has("nextTime")) {
                r.put("nextTime", secondsToNextRank(name.equals("rank_week_url")));
            }
            if (name.equals("alarm_url") && !r.has("nextPage")) {
                r.put("nextPage", "1").put("lastPage", "1");
            }
        } catch (Exception ignored) {
        }
        return r;
    }

    private JSONObject dispatch(String name, boolean post, JSONObject body, String[] args) throws Exception {
        if (name.equals("user_url")) return login(body);
        if (name.equals("login_check_url")) return loginCheck(body);

        String token = post ? body.optString("token") : (args.length > 0 ? args[0] : "");
        User u = byToken.get(token);
        if (u == null) throw new Refused(BAD_TOKEN, "로그인 정보가 없습니다. 다시 로그인해 주세요.");
        u.lastSeen = now();
        String arg = args.length > 1 ? args[1] : "";

        if (name.equals("contract_agree_url")) return contractAgree(u, body);
        if (name.equals("userInfo_url")) return post ? join(u, body) : userInfo(u, arg);
        if (name.equals("userModify_url")) return profileModify(u, body);
        if (name.equals("photoModify_url")) return photoModify(u, body);
        if (name.equals("photoSub_url")) return photoSub(u, body);
        if (name.equals("photoSud_del")) return photoDelete(u, body);
        if (name.equals("userSettingInfo")) return ok().put("onoff", u.onoff).put("addr_onoff", u.addrOnoff);
        if (name.equals("userSettingSave")) return settingSave(u, body);
        if (name.equals("userAddrBlock")) return addrBlock(u, body);
        if (name.equals("userBlock_url")) return blockAdd(u, body);
        if (name.equals("userBlock_del")) return blockDelete(u, body);
        if (name.equals("block_url")) return blockList(u, arg);
        if (name.equals("dating_url")) return dating(u);
        if (name.equals("dating_pay_url")) return datingPay(u);
        if (name.equals("online_url")) return online(u, arg);
        if (name.equals("area_list_url")) return areaList(u, args);
        if (name.equals("near_people_list")) return nearPeople(u);
        if (name.equals("user_new_url")) return newMembers(u);
        if (name.equals("user_new_action")) return newMemberAction(u, body);
        if (name.equals("estimate_url")) return estimate(u);
        if (name.equals("estimate_action_url")) return estimateAction(u, body);
        if (name.equals("estimate_my_url")) return estimateList(u, true);
        if (name.equals("estimate_me_url")) return estimateList(u, false);
        if (name.equals("rank_day_url")) return rank(u, false);
        if (name.equals("rank_week_url")) return rank(u, true);
        if (name.equals("memo_url")) return memoList(u, arg, true);
        if (name.equals("memo_sent_url")) return memoList(u, arg, false);
        if (name.equals("memo_send_url")) return memoSend(u, body);
        if (name.equals("memo_read_url")) return memoRead(u, arg);
        if (name.equals("memo_del_url")) return memoDelete(u, body);
        if (name.equals("alarm_url")) return alarmList(u, arg);
        if (name.equals("alarm_read_url")) return alarmRead(u, body, false);
        if (name.equals("alarm_del_url")) return alarmRead(u, body, true);
        if (name.equals("chat_list_url")) return chatList(u, arg);
        if (name.equals("chat_request")) return chatRequest(u, body);
        if (name.equals("chat_response")) return chatResponse(u, body);
        if (name.equals("chat_out")) return chatOut(u, body);
        if (name.equals("chat_msg_list")) return chatMessages(u, arg);
        if (name.equals("chat_msg_send")) return chatSend(u, body);
        if (name.equals("chat_msg_read")) return chatRead(u, body);
        if (name.equals("billing_inapp")) return billing(u, body);
        if (name.equals("userAdReward")) return adReward(u, body);
        if (name.equals("userFaceDetect")) return faceDetect(u, body);
        if (name.equals("userLabelDetect")) return ok();
        throw new Refused(FAIL, "알 수 없는 요청입니다.");
    }

    // ---- account and profile ----------------------------------------------------------------

    private JSONObject login(JSONObject body) throws Exception {
        String type = body.optString("type"), idx = body.optString("idx");
        if (type.isEmpty() || idx.isEmpty()) throw new Refused(FAIL, "로그인 정보가 올바르지 않습니다.");
        User u = accounts.get(type + ":" + idx);
        if (u == null) {
            u = new User();
            u.uid = nextUid++;
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            u.token = sb.toString();
            accounts.put(type + ":" + idx, u);
            byToken.put(u.token, u);
            byUid.put(u.uid, u);
        }
        u.phone = body.optString("phone", u.phone);
        updateClient(u, body);
        return ok().put("token", u.token).put("nextGo", stage(u));
    }

    private JSONObject loginCheck(JSONObject body) throws Exception {
        User u = byToken.get(body.optString("token"));
        if (u == null) return ok().put("nextGo", "L001").put("token", "");
        updateClient(u, body);
        return ok().put("token", u.token).put("nextGo", stage(u));
    }

    private void updateClient(User u, JSONObject body) {
        u.lastSeen = now();
        u.gmt = body.optString("gmt", u.gmt);
        u.language = body.optString("language", u.language);
        u.country = body.optString("country", u.country);
        setPosition(u, body.optString("latitude"), body.optString("longitude"));
    }

    private static String stage(User u) {
        return !u.agreed ? "I001" : !u.joined ? "J002" : "D001";
    }

    private JSONObject contractAgree(User u, JSONObject body) throws Exception {
        if (!body.optString("user_agree").equals("Y") || !body.optString("personal_agree").equals("Y")
                || !body.optString("location_agree").equals("Y")) {
            throw new Refused(FAIL, "모든 약관에 동의해 주세요.");
        }
        u.agreed = true;
        return ok();
    }

    private JSONObject join(User u, JSONObject body) throws Exception {
        if (!u.agreed) throw new Refused(FAIL, "먼저 약관에 동의해 주세요.");
        if (u.joined) throw new Refused(FAIL, "이미 가입한 계정입니다.");
        checkProfile(body);
        JSONArray urls = body.optJSONArray("photo"), data = body.optJSONArray("data");
        List<Photo> photos = new ArrayList<Photo>();
        boolean main = false;
        for (int i = 0; urls != null && i < urls.length(); i++) {
            String url = urls.optString(i);
            if (url.isEmpty()) continue;
            JSONObject d = data == null ? null : data.optJSONObject(i);
            String type = d == null ? "S" : d.optString("type", "S");
            Photo p = photo(url, type.equals("F") && !main ? "F" : "S", d == null ? "O" : d.optString("flag", "O"));
            main |= p.type.equals("F");
            photos.add(p.type.equals("F") ? 0 : photos.size(), p);
        }
        if (!main) throw new Refused(FAIL, "대표 사진을 등록해 주세요.");
        setProfile(u, body);
        u.photos.addAll(photos);
        u.language = body.optString("language", u.language);
        u.gmt = body.optString("gmt", u.gmt);
        u.country = body.optString("country", u.country);
        u.joined = true;
        u.joinTime = now();
        u.cherry += START_CHERRY;
        return ok();
    }

    private JSONObject profileModify(User u, JSONObject body) throws Exception {
        if (!u.joined) throw new Refused(FAIL, "먼저 회원가입을 해 주세요.");
        checkProfile(body);
        setProfile(u, body);
        return ok();
    }

    private static void checkProfile(JSONObject body) throws Exception {
        if (body.optString("nickname").trim().isEmpty()) throw new Refused(FAIL, "닉네임을 입력해 주세요.");
        String sex = body.optString("sex");
        if (!sex.equals("M") && !sex.equals("F")) throw new Refused(FAIL, "성별을 선택해 주세요.");
        if (birthday(body.optString("birth")) == null) throw new Refused(FAIL, "생일을 yyyy-MM-dd 형식으로 입력해 주세요.");
    }

    private static void setProfile(User u, JSONObject body) {
        u.nickname = body.optString("nickname").trim();
        u.sex = body.optString("sex");
        u.birth = body.optString("birth");
        u.info = body.optString("info");
    }

    private JSONObject userInfo(User u, String uid) throws Exception {
        int id = uid.isEmpty() ? 0 : Integer.parseInt(uid);
        User t = id == 0 || id == u.uid ? u : byUid.get(id);
        if (t == null || !t.joined) throw new Refused(FAIL, "회원을 찾을 수 없습니다.");
        int count = 0, total = 0;
        for (Rating r : ratings.values()) {
            if (r.target == t.uid) {
                count++;
                total += r.point;
            }
        }
        JSONObject o = ok().put("sex", t.sex).put("age", age(t)).put("birth", t.birth)
                .put("nickname", t.nickname).put("latitude", String.valueOf(t.lat))
                .put("longitude", String.valueOf(t.lng)).put("language", t.language)
                .put("country", t.country).put("gmt", t.gmt).put("last_date", date(t.lastSeen))
                .put("info", t.info).put("interview", t.interview).put("state", t.state)
                .put("evaluation", count == 0 ? JSONObject.NULL : String.format(Locale.US, "%.1f", (double) total / count))
                .put("evaluation_flag", t == u || ratings.containsKey(u.uid + ":" + t.uid) ? "Y" : "N")
                .put("cherry", String.valueOf(u.cherry))
                .put("photo", photoArray(t.photos));
        if (t != u) o.put("chat", chatState(u, t));
        return o;
    }

    private JSONObject photoModify(User u, JSONObject body) throws Exception {
        String url = body.getJSONArray("photo").getString(0);
        if (url.isEmpty()) throw new Refused(FAIL, "사진이 업로드되지 않았습니다.");
        JSONObject d = body.optJSONArray("data") == null ? null : body.getJSONArray("data").optJSONObject(0);
        Photo p = photo(url, "F", d == null ? "O" : d.optString("flag", "O"));
        for (int i = 0; i < u.photos.size(); i++) {
            if (u.photos.get(i).type.equals("F")) u.photos.remove(i--);
        }
        u.photos.add(0, p);
        return ok().put("photo", photoArray(u.photos));
    }

    /** Flag T1 fills the first sub slot and T2 the second, replacing a photo already there. */
    private JSONObject photoSub(User u, JSONObject body) throws Exception {
        String url = body.getJSONArray("photo").getString(0);
        if (url.isEmpty()) throw new Refused(FAIL, "사진이 업로드되지 않았습니다.");
        String flag = body.getJSONArray("data").getJSONObject(0).optString("flag", "T1");
        Photo p = photo(url, "S", flag);
        int slot = flag.equals("T2") ? 2 : 1, seen = 0;
        boolean replaced = false;
        for (int i = 0; i < u.photos.size() && !replaced; i++) {
            if (!u.photos.get(i).type.equals("F") && ++seen == slot) {
                u.photos.set(i, p);
                replaced = true;
            }
        }
        if (!replaced) u.photos.add(p);
        List<Photo> added = new ArrayList<Photo>();
        added.add(p);
        return ok().put("photo", photoArray(added));
    }

    private JSONObject photoDelete(User u, JSONObject body) throws Exception {
        int idx = Integer.parseInt(body.getString("idx"));
        for (Photo p : u.photos) {
            if (p.idx == idx) {
                if (p.type.equals("F")) throw new Refused(FAIL, "대표 사진은 삭제할 수 없습니다.");
                u.photos.remove(p);
                return ok();
            }
        }
        throw new Refused(FAIL, "사진을 찾을 수 없습니다.");
    }

    private Photo photo(String url, String type, String flag) {
        Photo p = new Photo();
        p.idx = nextPhoto++;
        p.url = url;
        p.type = type;
        p.flag = flag;
        return p;
    }

    private static JSONArray photoArray(List<Photo> photos) throws Exception {
        JSONArray a = new JSONArray();
        for (Photo p : photos) {
            a.put(new JSONObject().put("idx", p.idx).put("url", p.url).put("type", p.type).put("flag", p.flag));
        }
        return a;
    }

    // ---- settings and blocks ----------------------------------------------------------------

    private JSONObject settingSave(User u, JSONObject body) throws Exception {
        String onoff = body.optString("onoff"), addr = body.optString("addr_onoff");
        if (!onoff.matches("[YN]") || !addr.matches("[YN]")) throw new Refused(FAIL, "설정 값이 올바르지 않습니다.");
        u.onoff = onoff;
        u.addrOnoff = addr;
        return ok();
    }

    /** Every contact comes each time, so the list replaces the one sent before. */
    private JSONObject addrBlock(User u, JSONObject body) throws Exception {
        JSONArray data = body.getJSONArray("data");
        u.addrBlocked.clear();
        for (int i = 0; i < data.length(); i++) {
            JSONObject c = data.getJSONObject(i);
            String number = digits(c.optString("number"));
            if (c.optString("block", "Y").equals("Y") && !number.isEmpty()) u.addrBlocked.add(number);
        }
        return ok();
    }

    private JSONObject blockAdd(User u, JSONObject body) throws Exception {
        User t = member(u, body.getInt("fuidx"));
        for (Block b : blocks) {
            if (b.owner == u.uid && b.target == t.uid) return ok();
        }
        Block b = new Block();
        b.idx = nextBlock++;
        b.owner = u.uid;
        b.target = t.uid;
        b.time = now();
        blocks.add(b);
        return ok();
    }

    private JSONObject blockDelete(User u, JSONObject body) throws Exception {
        int idx = body.getInt("idx");
        for (Block b : blocks) {
            if (b.idx == idx && b.owner == u.uid) {
                blocks.remove(b);
                return ok();
            }
        }
        throw new Refused(FAIL, "차단 내역을 찾을 수 없습니다.");
    }

    private JSONObject blockList(User u, String page) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Block b = blocks.get(i);
            if (b.owner != u.uid) continue;
            rows.add(card(byUid.get(b.target), "fuidx", "photo").put("idx", b.idx).put("date", date(b.time)));
        }
        return paged(rows, page, "lastPAge");
    }

    /** True when either user blocked the other, directly or through the address book. */
    private boolean blocked(User a, User b) {
        for (Block x : blocks) {
            if ((x.owner == a.uid && x.target == b.uid) || (x.owner == b.uid && x.target == a.uid)) return true;
        }
        return addrBlocks(a, b) || addrBlocks(b, a);
    }

    private static boolean addrBlocks(User owner, User other) {
        return owner.addrOnoff.equals("Y") && owner.addrBlocked.contains(digits(other.phone));
    }

    /** Another joined member that the viewer may see and reach. */
    private boolean visible(User viewer, User other) {
        return other != null && other != viewer && other.joined && !blocked(viewer, other);
    }

    private User member(User u, int uid) throws Refused {
        User t = byUid.get(uid);
        if (t == null || !t.joined || t == u) throw new Refused(FAIL, "회원을 찾을 수 없습니다.");
        return t;
    }

    private User reachable(User u, int uid) throws Refused {
        User t = member(u, uid);
        if (blocked(u, t)) throw new Refused(FAIL, "차단된 회원입니다.");
        return t;
    }

    // ---- dating and lists -------------------------------------------------------------------

    /** Members grouped by the day they were last active, newest day first. */
    private JSONObject dating(User u) throws Exception {
        List<User> users = others(u);
        sortBy(users, "lastSeen");
        Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
        for (User t : users) {
            if (t.lastSeen < now() - DATING_TIME) continue;
            String day = day(t.lastSeen);
            if (!groups.containsKey(day)) groups.put(day, new JSONArray());
            groups.get(day).put(card(t, "fuidx", "url"));
        }
        String today = day(now()), yesterday = day(now() - DAY);
        JSONArray a = new JSONArray();
        for (Map.Entry<String, JSONArray> g : groups.entrySet()) {
            String title = g.getKey().equals(today) ? "오늘" : g.getKey().equals(yesterday) ? "어제" : g.getKey();
            a.put(new JSONObject().put("title", title).put("date", g.getKey()).put("Users", g.getValue()));
        }
        return ok().put("aLists", a);
    }

    /** The best-rated member, then the most rated, then the most recently active. */
    private JSONObject datingPay(User u) throws Exception {
        User best = null;
        int[] bestScore = null;
        for (User t : others(u)) {
            int[] s = received(t.uid, 0);
            if (best == null || compareScore(s, bestScore) < 0
                    || (compareScore(s, bestScore) == 0 && t.lastSeen > best.lastSeen)) {
                best = t;
                bestScore = s;
            }
        }
        if (best == null) throw new Refused(FAIL, "추천할 회원이 없습니다.");
        JSONObject c = card(best, "fuidx", "photo");
        JSONObject o = ok();
        for (String k : new String[] {"fuidx", "nickname", "age", "sex", "info", "photo"}) o.put(k, c.get(k));
        return o;
    }

    private JSONObject online(User u, String page) throws Exception {
        List<User> users = others(u);
        sortBy(users, "lastSeen");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (User t : users) {
            if (t.lastSeen >= now() - ONLINE_TIME) rows.add(card(t, "uidx", "url"));
        }
        return paged(rows, page, "lastPage");
    }

    private JSONObject areaList(User u, String[] args) throws Exception {
        double lat = coordinate(args[1]), lng = coordinate(args[2]);
        setPosition(u, args[1], args[2]);
        JSONArray a = new JSONArray();
        for (User t : others(u)) {
            if ((t.lat != 0 || t.lng != 0) && km(lat, lng, t.lat, t.lng) <= AREA_KM) {
                a.put(card(t, "fuidx", "url").put("latitude", String.valueOf(t.lat)).put("longitude", String.valueOf(t.lng)));
            }
        }
        return ok().put("aLists", a);
    }

    /** Members whose reported position came near one of the user's within the pass time. */
    private JSONObject nearPeople(User u) throws Exception {
        Map<Integer, Pos> met = new HashMap<Integer, Pos>();
        for (Pos mine : positions) {
            if (mine.uid != u.uid) continue;
            for (Pos q : positions) {
                if (q.uid == u.uid || Math.abs(q.time - mine.time) > PASS_TIME
                        || km(mine.lat, mine.lng, q.lat, q.lng) > PASS_KM || !visible(u, byUid.get(q.uid))) continue;
                if (!met.containsKey(q.uid) || met.get(q.uid).time < q.time) met.put(q.uid, q);
            }
        }
        List<Pos> list = new ArrayList<Pos>(met.values());
        Collections.sort(list, new Comparator<Pos>() {
            public int compare(Pos a, Pos b) {
                return Long.compare(b.time, a.time);
            }
        });
        JSONArray a = new JSONArray();
        String lastDay = "";
        for (Pos q : list) {
            if (!day(q.time).equals(lastDay)) {
                lastDay = day(q.time);
                a.put(new JSONObject().put("type", "date").put("to_date", lastDay));
            }
            a.put(card(byUid.get(q.uid), "fuidx", "photo").put("type", "user").put("idx", q.idx)
                    .put("date", date(q.time)).put("latitude", String.valueOf(q.lat)).put("longitude", String.valueOf(q.lng)));
        }
        return ok().put("aLists", a);
    }

    private JSONObject newMembers(User u) throws Exception {
        List<User> users = others(u);
        sortBy(users, "joinTime");
        JSONArray a = new JSONArray();
        for (User t : users) {
            if (a.length() < NEW_MEMBER_BATCH && t.joinTime >= now() - NEW_MEMBER_TIME && !u.newActed.contains(t.uid)) {
                a.put(card(t, "fuidx", "photo").put("idx", t.uid));
            }
        }
        return ok().put("aLists", a);
    }

    private JSONObject newMemberAction(User u, JSONObject body) throws Exception {
        String result = body.optString("result");
        if (!result.equals("Y") && !result.equals("N")) throw new Refused(FAIL, "요청 값이 올바르지 않습니다.");
        User t = byUid.get(body.getInt("fuidx"));
        if (!visible(u, t) || u.newActed.contains(t.uid)) return reply(SKIP_CARD, "이미 지나간 카드입니다.");
        u.newActed.add(t.uid);
        u.cherry += NEW_MEMBER_REWARD;
        if (result.equals("Y")) alarm(t, u, "L", "U001", u.nickname + "님이 회원님을 좋아합니다.", 0);
        return ok().put("cherry", u.cherry);
    }

    private List<User> others(User u) {
        List<User> list = new ArrayList<User>();
        for (User t : byUid.values()) {
            if (visible(u, t)) list.add(t);
        }
        return list;
    }

    /** Sorts newest first on lastSeen or joinTime. */
    private static void sortBy(List<User> users, final String field) {
        Collections.sort(users, new Comparator<User>() {
            public int compare(User a, User b) {
                return field.equals("lastSeen") ? Long.compare(b.lastSeen, a.lastSeen) : Long.compare(b.joinTime, a.joinTime);
            }
        });
    }

    // ---- ratings and rankings ---------------------------------------------------------------

    /** The next member the user has not rated, after the wait that follows each rating. */
    private JSONObject estimate(User u) throws Exception {
        long wait = u.estimateNext - now();
        if (wait > 0) return ok().put("aNextTime", String.valueOf((wait + SECOND - 1) / SECOND));
        for (User t : byUid.values()) {
            if (!visible(u, t) || ratings.containsKey(u.uid + ":" + t.uid)) continue;
            JSONArray photos = new JSONArray();
            for (Photo p : t.photos) photos.put(new JSONObject().put("url", p.url));
            return ok().put("fuidx", t.uid).put("nickname", t.nickname).put("sex", t.sex)
                    .put("age", age(t)).put("info", t.info).put("aPhotoLists", photos);
        }
        return ok().put("aNextTime", "");
    }

    private JSONObject estimateAction(User u, JSONObject body) throws Exception {
        User t = reachable(u, body.getInt("fuidx"));
        int point = body.getInt("point");
        if (point < 1 || point > 5) throw new Refused(FAIL, "평가는 1점에서 5점까지입니다.");
        String key = u.uid + ":" + t.uid;
        Rating r = ratings.remove(key);
        if (r == null) {
            r = new Rating();
            r.rater = u.uid;
            r.target = t.uid;
            alarm(t, u, "E", "U001", u.nickname + "님이 회원님을 평가했습니다.", 0);
        }
        r.point = point;
        r.time = now();
        ratings.put(key, r);
        if (body.optString("type").equals("main")) {
            u.estimateNext = now() + ESTIMATE_WAIT;
            return estimate(u);
        }
        return ok().put("evaluation", String.valueOf(point));
    }

    /** Members the user rated (mine) or who rated the user, newest rating first. */
    private JSONObject estimateList(User u, boolean mine) throws Exception {
        List<Rating> list = new ArrayList<Rating>(ratings.values());
        Collections.reverse(list);
        JSONArray a = new JSONArray();
        for (Rating r : list) {
            if ((mine ? r.rater : r.target) != u.uid) continue;
            User t = byUid.get(mine ? r.target : r.rater);
            if (visible(u, t)) a.put(card(t, "fuidx", "photo"));
        }
        return ok().put("aLists", a);
    }

    /** Ratings received since the start of today or of this week (Monday). */
    private JSONObject rank(User u, boolean week) throws Exception {
        long since = rankStart(week);
        List<User> ranked = new ArrayList<User>();
        final Map<Integer, int[]> scores = new HashMap<Integer, int[]>();
        for (User t : byUid.values()) {
            int[] s = received(t.uid, since);
            if (s[0] > 0 && (t == u || visible(u, t))) {
                ranked.add(t);
                scores.put(t.uid, s);
            }
        }
        Collections.sort(ranked, new Comparator<User>() {
            public int compare(User a, User b) {
                int c = compareScore(scores.get(a.uid), scores.get(b.uid));
                return c != 0 ? c : a.uid - b.uid;
            }
        });
        JSONArray a = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            User t = ranked.get(i);
            int[] s = scores.get(t.uid);
            a.put(card(t, "uidx", "photo").put("rank", String.valueOf(i + 1))
                    .put("point_avg", String.format(Locale.US, "%.1f", (double) s[1] / s[0]))
                    .put("total_count", String.valueOf(s[0])).put("total_point", String.valueOf(s[1])));
        }
        return ok().put("nextTime", secondsToNextRank(week)).put("aLists", a);
    }

    /** {count, total points} of the ratings a user received since a time. */
    private int[] received(int uid, long since) {
        int[] s = new int[2];
        for (Rating r : ratings.values()) {
            if (r.target == uid && r.time >= since) {
                s[0]++;
                s[1] += r.point;
            }
        }
        return s;
    }

    /** Orders higher averages first, then more ratings. */
    private static int compareScore(int[] a, int[] b) {
        long c = (long) b[1] * a[0] - (long) a[1] * b[0];
        if (a[0] == 0 || b[0] == 0) c = 0;
        return c != 0 ? (c > 0 ? 1 : -1) : b[0] - a[0];
    }

    private static long rankStart(boolean week) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (week && c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DATE, -1);
        return c.getTimeInMillis();
    }

    private static int secondsToNextRank(boolean week) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(rankStart(week));
        c.add(Calendar.DATE, week ? 7 : 1);
        return (int) ((c.getTimeInMillis() - now() + SECOND - 1) / SECOND);
    }

    // ---- memos ------------------------------------------------------------------------------

    private JSONObject memoList(User u, String page, boolean received) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        int unread = 0;
        for (int i = memos.size() - 1; i >= 0; i--) {
            Memo m = memos.get(i);
            boolean mine = received ? m.to == u.uid && !m.delTo : m.from == u.uid && !m.delFrom;
            User t = byUid.get(received ? m.from : m.to);
            if (!mine || !visible(u, t)) continue;
            if (received && !m.read) unread++;
            rows.add(card(t, "fuidx", "photo").put("idx", m.idx).put("date", date(m.time)).put("memo", m.text)
                    .put("read_flag", m.read ? "Y" : "N").put("type", m.type));
        }
        JSONObject o = paged(rows, page, "lastPage");
        return received ? o.put("noReadCount", String.valueOf(unread)) : o;
    }

    private JSONObject memoSend(User u, JSONObject body) throws Exception {
        User t = reachable(u, body.getInt("fuidx"));
        String text = body.optString("memo"), type = body.optString("type", "M");
        if (text.trim().isEmpty()) throw new Refused(FAIL, "쪽지 내용을 입력해 주세요.");
        if (!type.equals("M") && !type.equals("V")) throw new Refused(FAIL, "쪽지 종류가 올바르지 않습니다.");
        spend(u, MEMO_COST);
        Memo m = new Memo();
        m.idx = nextMemo++;
        m.from = u.uid;
        m.to = t.uid;
        m.text = text;
        m.type = type;
        m.reply = body.optString("reply", "N");
        m.time = now();
        memos.add(m);
        alarm(t, u, "M", "U001", u.nickname + (m.reply.equals("Y") ? "님이 쪽지에 답장했습니다." : "님이 쪽지를 보냈습니다."), 0);
        return ok().put("cherry", String.valueOf(u.cherry));
    }

    private JSONObject memoRead(User u, String idx) throws Exception {
        Memo m = memo(Integer.parseInt(idx));
        if (m.to != u.uid) throw new Refused(FAIL, "쪽지를 찾을 수 없습니다.");
        m.read = true;
        return ok();
    }

    private JSONObject memoDelete(User u, JSONObject body) throws Exception {
        Memo m = memo(body.getInt("idx"));
        String flag = body.optString("flag");
        if (flag.equals("recv") && m.to == u.uid) m.delTo = true;
        else if (flag.equals("send") && m.from == u.uid) m.delFrom = true;
        else throw new Refused(FAIL, "쪽지를 찾을 수 없습니다.");
        return ok();
    }

    private Memo memo(int idx) throws Refused {
        for (Memo m : memos) {
            if (m.idx == idx) return m;
        }
        throw new Refused(FAIL, "쪽지를 찾을 수 없습니다.");
    }

    // ---- alarms -----------------------------------------------------------------------------

    private void alarm(User owner, User actor, String type, String nextGo, String msg, int chatIdx) {
        Alarm a = new Alarm();
        a.idx = nextAlarm++;
        a.owner = owner.uid;
        a.actor = actor.uid;
        a.type = type;
        a.nextGo = nextGo;
        a.msg = msg;
        a.chatIdx = chatIdx;
        a.time = now();
        alarms.add(a);
    }

    private JSONObject alarmList(User u, String page) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = alarms.size() - 1; i >= 0; i--) {
            Alarm a = alarms.get(i);
            User t = byUid.get(a.actor);
            if (a.owner != u.uid || !visible(u, t)) continue;
            JSONObject row = new JSONObject().put("idx", a.idx).put("fuidx", a.actor).put("msg", a.msg)
                    .put("date", date(a.time)).put("nextGo", a.nextGo).put("type", a.type)
                    .put("read_flag", a.read ? "Y" : "N").put("nickname", t.nickname).put("age", age(t));
            if (a.nextGo.equals("C002")) row.put("chat_idx", a.chatIdx);
            rows.add(row);
        }
        return paged(rows, page, "lastPage");
    }

    private JSONObject alarmRead(User u, JSONObject body, boolean delete) throws Exception {
        int idx = body.getInt("idx");
        for (Alarm a : alarms) {
            if (a.idx == idx && a.owner == u.uid) {
                if (delete) alarms.remove(a);
                else a.read = true;
                return ok();
            }
        }
        throw new Refused(FAIL, "알림을 찾을 수 없습니다.");
    }

    // ---- chat -------------------------------------------------------------------------------

    /** The profile's chat panel, seen from u's side. */
    private JSONObject chatState(User u, User t) throws Exception {
        Room room = openRoom(u, t);
        if (room != null) return new JSONObject().put("state", "5").put("chat_idx", room.idx);
        Offer o = lastOffer(u, t);
        if (o != null && o.time + CHAT_OFFER_TIME > now()) {
            if (o.state.equals("P") && o.from == u.uid) {
                return new JSONObject().put("state", "2").put("endTime", (int) ((o.time + CHAT_OFFER_TIME - now()) / SECOND));
            }
            if (o.state.equals("P")) return new JSONObject().put("state", "3").put("offer_idx", o.idx);
            if (o.state.equals("N") && o.from == u.uid) return new JSONObject().put("state", "4");
        }
        return new JSONObject().put("state", "1");
    }

    private Room openRoom(User u, User t) {
        for (Room r : rooms.values()) {
            if (!r.leftA && !r.leftB && ((r.a == u.uid && r.b == t.uid) || (r.a == t.uid && r.b == u.uid))) return r;
        }
        return null;
    }

    private Offer lastOffer(User u, User t) {
        for (int i = offers.size() - 1; i >= 0; i--) {
            Offer o = offers.get(i);
            if ((o.from == u.uid && o.to == t.uid) || (o.from == t.uid && o.to == u.uid)) return o;
        }
        return null;
    }

    private JSONObject chatRequest(User u, JSONObject body) throws Exception {
        User t = reachable(u, body.getInt("fuidx"));
        if (openRoom(u, t) != null) throw new Refused(FAIL, t.nickname + "님과 이미 대화 중입니다.");
        Offer last = lastOffer(u, t);
        if (last != null && last.state.equals("P") && last.time + CHAT_OFFER_TIME > now()) {
            throw new Refused(FAIL, "이미 대화 신청이 진행 중입니다.");
        }
        spend(u, CHAT_REQUEST_COST);
        Offer o = new Offer();
        o.idx = nextOffer++;
        o.from = u.uid;
        o.to = t.uid;
        o.time = now();
        offers.add(o);
        alarm(t, u, "C", "U001", u.nickname + "님이 대화를 신청했습니다.", 0);
        return ok().put("cherry", String.valueOf(u.cherry));
    }

    private JSONObject chatResponse(User u, JSONObject body) throws Exception {
        int offerIdx = body.getInt("offer_idx"), from = body.getInt("fuidx");
        String result = body.optString("result");
        Offer o = null;
        for (Offer x : offers) {
            if (x.idx == offerIdx) o = x;
        }
        if (o == null || o.to != u.uid || o.from != from || !o.state.equals("P") || o.time + CHAT_OFFER_TIME <= now()) {
            throw new Refused(FAIL, "이미 끝난 대화 신청입니다.");
        }
        if (!result.equals("Y") && !result.equals("N")) throw new Refused(FAIL, "요청 값이 올바르지 않습니다.");
        User t = reachable(u, from);
        o.state = result;
        if (result.equals("N")) {
            alarm(t, u, "C", "U001", u.nickname + "님이 대화를 거절했습니다.", 0);
            return ok();
        }
        Room r = new Room();
        r.idx = nextRoom++;
        r.a = o.from;
        r.b = o.to;
        r.time = now();
        rooms.put(r.idx, r);
        alarm(t, u, "C", "C002", u.nickname + "님이 대화를 수락했습니다.", r.idx);
        return ok().put("chat_idx", r.idx);
    }

    private JSONObject chatList(User u, String page) throws Exception {
        List<Room> list = new ArrayList<Room>();
        for (Room r : rooms.values()) {
            if ((r.a == u.uid && !r.leftA) || (r.b == u.uid && !r.leftB)) list.add(r);
        }
        Collections.sort(list, new Comparator<Room>() {
            public int compare(Room a, Room b) {
                return Long.compare(lastTime(b), lastTime(a));
            }
        });
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Room r : list) {
            User t = byUid.get(r.a == u.uid ? r.b : r.a);
            if (!visible(u, t)) continue;
            ChatMsg last = r.msgs.isEmpty() ? null : r.msgs.get(r.msgs.size() - 1);
            int unread = 0;
            for (ChatMsg m : r.msgs) {
                if (m.sender != u.uid && !m.read) unread++;
            }
            rows.add(card(t, "fuidx", "photo").put("idx", r.idx).put("date", date(lastTime(r)))
                    .put("msg", last == null ? "" : last.text).put("msg_flag", last == null ? "T" : last.flag)
                    .put("unread_cnt", String.valueOf(unread)));
        }
        return paged(rows, page, "lastPage");
    }

    private static long lastTime(Room r) {
        return r.msgs.isEmpty() ? r.time : r.msgs.get(r.msgs.size() - 1).time;
    }

    /** The room if u is in it and may still talk there; otherwise the client closes the room. */
    private Room room(User u, int idx) throws Refused {
        Room r = rooms.get(idx);
        if (r == null || (r.a != u.uid && r.b != u.uid) || (r.a == u.uid ? r.leftA : r.leftB)) {
            throw new Refused(ROOM_CLOSED, "대화방이 닫혔습니다.");
        }
        User t = byUid.get(r.a == u.uid ? r.b : r.a);
        if (r.leftA || r.leftB) throw new Refused(ROOM_CLOSED, t.nickname + "님이 대화방을 나갔습니다.");
        if (blocked(u, t)) throw new Refused(ROOM_CLOSED, "대화방이 닫혔습니다.");
        return r;
    }

    private JSONObject chatOut(User u, JSONObject body) throws Exception {
        Room r = rooms.get(body.getInt("chat_idx"));
        if (r == null || (r.a != u.uid && r.b != u.uid)) throw new Refused(FAIL, "대화방이 없습니다.");
        if (r.a == u.uid) r.leftA = true;
        else r.leftB = true;
        if (r.leftA && r.leftB) rooms.remove(r.idx);
        return ok();
    }

    private JSONObject chatMessages(User u, String idx) throws Exception {
        Room r = room(u, Integer.parseInt(idx));
        JSONArray a = new JSONArray();
        String lastDay = "";
        for (ChatMsg m : r.msgs) {
            if (!day(m.time).equals(lastDay)) {
                lastDay = day(m.time);
                a.put(new JSONObject().put("type", "date").put("to_date", lastDay));
            }
            a.put(new JSONObject().put("type", "msg").put("chat_log_idx", m.idx)
                    .put("sender", m.sender == u.uid ? "0" : String.valueOf(m.sender)).put("msg_flag", m.flag)
                    .put("msg", m.text).put("read_flag", m.read ? "Y" : "N")
                    .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(m.time))));
        }
        return ok().put("aLists", a);
    }

    private JSONObject chatSend(User u, JSONObject body) throws Exception {
        Room r = room(u, body.getInt("chat_idx"));
        int partner = r.a == u.uid ? r.b : r.a;
        if (body.has("fuidx") && body.getInt("fuidx") != partner) throw new Refused(FAIL, "대화 상대가 올바르지 않습니다.");
        String flag = body.optString("msg_flag"), text = body.optString("msg");
        if (flag.isEmpty() || text.isEmpty()) throw new Refused(FAIL, "메시지를 입력해 주세요.");
        ChatMsg m = new ChatMsg();
        m.idx = nextLog++;
        m.sender = u.uid;
        m.flag = flag;
        m.text = text;
        m.time = now();
        r.msgs.add(m);
        return ok().put("chat_log_idx", m.idx).put("local_Key", body.optString("local_Key"));
    }

    /** Marks the partner's messages read up to the given message. */
    private JSONObject chatRead(User u, JSONObject body) throws Exception {
        Room r = room(u, body.getInt("chat_idx"));
        JSONArray ids = body.getJSONArray("chat_log_idx");
        long upTo = 0;
        for (int i = 0; i < ids.length(); i++) upTo = Math.max(upTo, ids.getLong(i));
        for (ChatMsg m : r.msgs) {
            if (m.sender != u.uid && m.idx <= upTo) m.read = true;
        }
        return ok();
    }

    // ---- shop -------------------------------------------------------------------------------

    private JSONObject billing(User u, JSONObject body) throws Exception {
        Integer amount = PRODUCTS.get(body.optString("productId"));
        if (amount == null) throw new Refused(FAIL, "알 수 없는 상품입니다.");
        if (!body.optString("purchaseState").equals("0")) throw new Refused(FAIL, "결제가 완료되지 않았습니다.");
        checkPayload(u, body.optString("payload"));
        JSONObject data = new JSONObject(body.getString("purchase_data"));
        String orderId = body.optString("orderId"), purchaseToken = body.optString("purchaseToken");
        if (orderId.isEmpty() || !data.optString("orderId").equals(orderId)
                || !data.optString("productId").equals(body.optString("productId"))
                || !data.optString("purchaseToken").equals(purchaseToken)) {
            throw new Refused(FAIL, "결제 정보가 일치하지 않습니다.");
        }
        if (purchases.contains("order:" + orderId) || purchases.contains("token:" + purchaseToken)) {
            throw new Refused(FAIL, "이미 처리된 결제입니다.");
        }
        purchases.add("order:" + orderId);
        purchases.add("token:" + purchaseToken);
        u.cherry += amount;
        return ok().put("cherry", String.valueOf(amount)).put("total_cherry", String.valueOf(u.cherry));
    }

    private JSONObject adReward(User u, JSONObject body) throws Exception {
        checkPayload(u, body.optString("payload"));
        u.cherry += AD_REWARD;
        return ok();
    }

    /** The payload is Base64 of "<app token>_<day>", so it must name the caller's token. */
    private static void checkPayload(User u, String payload) throws Refused {
        String text;
        try {
            text = new String(Base64.getDecoder().decode(payload.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            text = "";
        }
        if (!text.startsWith(u.token + "_")) throw new Refused(FAIL, "결제 정보가 이 계정과 맞지 않습니다.");
    }

    /** A face found on one of the user's own photos passes the photo interview. */
    private JSONObject faceDetect(User u, JSONObject body) throws Exception {
        String url = body.optString("photo");
        for (Photo p : u.photos) {
            if (p.url.equals(url)) u.interview = "Y";
        }
        return ok();
    }

    private static void spend(User u, int cherries) throws Refused {
        if (u.cherry < cherries) throw new Refused(NO_CHERRY, "체리가 부족합니다. (필요: " + cherries + "개)");
        u.cherry -= cherries;
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static JSONObject ok() {
        return reply(OK, null);
    }

    static JSONObject reply(String code, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("rsCode", code);
            if (message != null) o.put("message", message);
        } catch (Exception ignored) {
        }
        return o;
    }

    /** The fields every member row shares; the id and photo keys differ between lists. */
    private static JSONObject card(User t, String idKey, String photoKey) throws Exception {
        String url = "";
        for (Photo p : t.photos) {
            if (p.type.equals("F")) url = p.url;
        }
        return new JSONObject().put(idKey, t.uid).put("nickname", t.nickname).put("sex", t.sex)
                .put("age", age(t)).put(photoKey, url).put("info", t.info);
    }

    /**
     * One page of rows. The client asks for nextPage while it differs from lastPage, so lastPage
     * is one past the last page, and both read that once the last page has been served.
     */
    private static JSONObject paged(List<JSONObject> rows, String pageArg, String lastKey) throws Exception {
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(Math.max(1, pageArg.isEmpty() ? 1 : Integer.parseInt(pageArg)), pages);
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) a.put(rows.get(i));
        return ok().put("aLists", a).put("nextPage", String.valueOf(page + 1)).put(lastKey, String.valueOf(pages + 1));
    }

    private void setPosition(User u, String latText, String lngText) {
        double lat = coordinate(latText), lng = coordinate(lngText);
        if (Double.isNaN(lat) || Double.isNaN(lng) || (lat == 0 && lng == 0)) return;
        u.lat = lat;
        u.lng = lng;
        Pos p = new Pos();
        p.idx = nextPos++;
        p.uid = u.uid;
        p.lat = lat;
        p.lng = lng;
        p.time = now();
        positions.add(p);
    }

    /** A coordinate as sent; the device locale may put a comma for the decimal point. */
    private static double coordinate(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static String digits(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8).replaceAll("[^0-9]", "");
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static Date birthday(String text) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        try {
            return text.length() == 10 ? f.parse(text) : null;
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static String age(User t) {
        Date b = birthday(t.birth);
        if (b == null) return "0";
        Calendar born = Calendar.getInstance(), today = Calendar.getInstance();
        born.setTime(b);
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) age--;
        return String.valueOf(age);
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    private static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
