/*
 * Builds the JSON request bodies the app sends to its server, with one static method per call.
 * Each method fills a fresh JSONObject from its arguments, and all but Login start with the
 * session token. Each returns the object's toString(). On a JSONException a method prints the
 * stack trace and returns the empty string, so callers should treat "" as a failed build. Most
 * values go out as JSON strings; the ones passed through Integer.valueOf, or given as int, long or
 * JSONArray, go out as numbers or arrays. A null passed for a plain value makes put drop that key
 * rather than write null.
 */
package net.melnetor.elan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequests {

    /**
     * account_type goes out as type, accountIdx as idx and accountEmail as email. The location,
     * phone and locale values pass through unchanged as strings.
     */
    public static String Login(String account_type, String accountIdx, String accountEmail, String nickname, String fcmToken, String gmt, String googleId, String language, String country, String latitude, String longitude, String phone) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", account_type);
            jsonObject.put("idx", accountIdx);
            jsonObject.put("email", accountEmail);
            jsonObject.put("nickname", nickname);
            jsonObject.put("fcm_token", fcmToken);
            jsonObject.put("googleId ", googleId);
            jsonObject.put("gmt", gmt);
            jsonObject.put("language", language);
            jsonObject.put("country", country);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("phone",phone);
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unlike the other fields, versionCode is an int and goes out as a JSON number: versionCode 12
     * with versionName "1.2" gives "version_code":12,"version_name":"1.2".
     */
    public static String loginCheck(String token, String fcmToken, String country, String language, String gmt, String latitude, String longitude,String phone,String googleId,int versionCode,String versionName) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("fcm_token", fcmToken);
            jsonObject.put("country", country);
            jsonObject.put("language", language);
            jsonObject.put("gmt", gmt);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("phone", phone);
            jsonObject.put("googleId", googleId);
            jsonObject.put("version_code",versionCode);
            jsonObject.put("version_name",versionName);

            result = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The free-text description is sent under info, the same key join uses for it.
     */
    public static String modifyProfile(String token, String nickname, String sex, String birth, String description) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("nickname", nickname);
            jsonObject.put("sex", sex);
            jsonObject.put("birth", birth);
            jsonObject.put("info", description);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * reviewIdx and point are parsed to JSON numbers, so "42" and "5" become "fuidx":42,"point":5.
     * A non-numeric or null value throws NumberFormatException, which this catch does not handle,
     * so the call fails instead of returning the empty string.
     */
    public static String estimateAction(String token, String reviewIdx, String point, String review) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("fuidx", Integer.valueOf(reviewIdx));
            jsonObject.put("point", Integer.valueOf(point));
            jsonObject.put("type", review);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * file goes under photo and fileName under data as nested arrays. subPhoto and join use the
     * same pair of keys; this method also adds the photo idx.
     */
    public static String modifyMainPhoto(String token, String idx, JSONArray file, JSONArray fileName) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("idx", idx);
            jsonObject.put("photo", file);
            jsonObject.put("data", fileName);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String subPhoto(String token, JSONArray file, JSONArray fileName) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("photo", file);
            jsonObject.put("data", fileName);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * idx stays a string here, while readMemo, readAlarm and delAlarm convert theirs to numbers.
     */
    public static String deletePhoto(String token, String idx) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("idx", idx);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The local is named sJson because the result parameter already uses that name. o_uidx is sent
     * as fuidx, and every value stays a string.
     */
    public static String memberNewOk(String token, String idx, String o_uidx, String result) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("idx", idx);
            jsonObject.put("fuidx", o_uidx);
            jsonObject.put("result", result);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * Same two-field body as deletePhoto: the token plus idx as a string.
     */
    public static String delBlock(String token, String idx) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("idx", idx);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * Catches Exception rather than JSONException, so any failure here returns the empty string.
     */
    public static String deleteMemo(String token, String idx, String type, String flag) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("idx", idx);
            jsonObject.put("type", type);
            jsonObject.put("flag", flag);

            sJson = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * receiver becomes the numeric fuidx and can throw NumberFormatException past the catch.
     * confirm is sent under reply.
     */
    public static String sendMemo(String token, String receiver, String memo, String confirm, String type) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("fuidx", Integer.valueOf(receiver));
            jsonObject.put("memo", memo);
            jsonObject.put("reply", confirm);
            jsonObject.put("type", type);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * idx must be numeric text: "7" becomes "idx":7, while a non-numeric value throws
     * NumberFormatException to the caller.
     */
    public static String readMemo(String token, String idx) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("idx", Integer.valueOf(idx));

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * Purchase details pass through as strings, renamed only where the keys differ: purchase_token
     * becomes purchaseToken and autoRenew becomes autoRenewing, while purchase_data keeps its
     * name.
     */
    public static String payInAppBilling(String token, String orderId, String productId, String purchaseTime, String purchaseState, String payload, String purchase_token, String autoRenew, String signature, String purchase_data) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("orderId", orderId);
            jsonObject.put("productId", productId);
            jsonObject.put("purchaseTime", purchaseTime);
            jsonObject.put("purchaseState", purchaseState);
            jsonObject.put("payload", payload);
            jsonObject.put("purchaseToken", purchase_token);
            jsonObject.put("autoRenewing", autoRenew);
            jsonObject.put("signature", signature);
            jsonObject.put("purchase_data", purchase_data);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }


    // 채팅 시작전 text 입장 및 교환
    public static String requestChat(String token, String fuidx) {
        // fuidx stays a string here, unlike in responseChat, and the broad catch turns any failure
        // into the empty string.
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("fuidx", fuidx);
            sJson = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sJson;
    }

    // 채팅 시작전 text 입장 값 response 날림
    public static String responseChat(String token, String fuidx, String offer_idx, String result) {
        // fuidx and offer_idx must both be numeric text, because they are parsed to JSON numbers
        // and a parse failure is not caught here.
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("fuidx", Integer.valueOf(fuidx));
            jsonObject.put("offer_idx", Integer.valueOf(offer_idx));
            jsonObject.put("result", result);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * Each agreement flag is forwarded under its own key: user_agree, personal_agree and
     * location_agree.
     */
    public static String contractAgree(String token, String contractAgree, String personalAgree, String gpsAgree) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("user_agree", contractAgree);
            jsonObject.put("personal_agree", personalAgree);
            jsonObject.put("location_agree", gpsAgree);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * readAlarm and delAlarm build identical bodies. idx is parsed to a number, so "3" becomes
     * "idx":3.
     */
    public static String readAlarm(String token, String idx) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("idx", Integer.valueOf(idx));

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    public static String delAlarm(String token, String idx) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("idx", Integer.valueOf(idx));

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * chatIdx is parsed to a number under chat_idx; non-numeric text throws NumberFormatException
     * to the caller.
     */
    public static String chatOut(String token, String chatIdx) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("chat_idx", Integer.valueOf(chatIdx));

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * chatIdx is already a long and goes out as a number; logList is nested under chat_log_idx as
     * a JSON array.
     */
    public static String readChatMessage(String token, long chatIdx, JSONArray logList) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("chat_idx", chatIdx);
            jsonObject.put("chat_log_idx", logList);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * chatIdx goes under chat_idx and tuidx under fuidx, both as strings; uuid is sent as
     * local_Key.
     */
    public static String sendContents(String token, String chatIdx, String tuidx, String type, String contents, String uuid) {
        // type is sent as msg_flag and contents as msg, and every value stays a string.
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("chat_idx", chatIdx);
            jsonObject.put("fuidx", tuidx);
            jsonObject.put("msg_flag", type);
            jsonObject.put("msg", contents);
            jsonObject.put("local_Key", uuid);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * Same one-field shape as nearPeople: the token plus uidx under fuidx, left as a string.
     */
    public static String addBlock(String token, String uidx) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("fuidx", uidx);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    public static String nearPeople(String token, String uidx) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("fuidx", uidx);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * The smallest body here, holding only the token.
     */
    public static String customParamsToken(String token) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * alarm goes under onoff and location under addr_onoff, both as strings.
     */
    public static String settingSave(String token, String alarm, String location) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("onoff", alarm);
            jsonObject.put("addr_onoff", location);

            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

    /**
     * Combines the profile keys of modifyProfile with the photo keys of subPhoto, then adds
     * language, gmt and country read from AudioPrefs at call time.
     */
    public static String join(String token, String nickname, String gender, String birth, String description, JSONArray file, JSONArray fileName) {
        String sJson = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", token);
            jsonObject.put("nickname", nickname);
            jsonObject.put("sex", gender);
            jsonObject.put("birth", birth);
            jsonObject.put("info", description);
            jsonObject.put("photo", file);
            jsonObject.put("data", fileName);

            jsonObject.put("language", AudioPrefs.getLanguage());
            jsonObject.put("gmt", AudioPrefs.getTimeZone());
            jsonObject.put("country", AudioPrefs.getCountry());
            sJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sJson;
    }

}
