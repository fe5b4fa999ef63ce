/*
 * Fixed string codes, one per app screen, for use across the app. The fields are public static but
 * not final, so any code can reassign them and every later reader sees the new value.
 */
package net.melnetor.elan;

public class ScreenNames {

    public static String SCREEN_NONE = "none";
    public static String SCREEN_LOGIN = "L001";
    public static String SCREEN_MAIN = "D001";
    public static String SCREEN_CHAT_LIST = "C001";
    public static String SCREEN_CHAT_ROOM = "C002";
    public static String SCREEN_PROFILE = "U001";
    public static String SCREEN_CONTRACT = "I001";
    public static String SCREEN_NEW_PEOPLE = "I002";
    public static String SCREEN_ESTIMATE = "E001";
    public static String SCREEN_MEMBERSHIP = "J002";
    public static String SCREEN_MEMO = "MEMO";
    public static String SCREEN_ALARM = "ALARM";
    public static String SCREEN_RANKING = "RANKING";
    public static String SCREEN_PAST_PEOPLE = "PAST_PEOPLE";
    public static String SCREEN_AREA = "AREA";

}
