/*
 * Holds one member's profile as string fields, plus a list of PhotoInfo entries and a selection
 * flag. It is Serializable so it can be passed between components. Every string starts empty
 * except latitude and longitude, which start as "0", so the getters return null only if a setter
 * stored null.
 */
package net.melnetor.elan;

import java.io.Serializable;
import java.util.ArrayList;

public class Member implements Serializable {

    private String idx = "";
    private String uid = "";
    private String profileUrl = "";
    private String nickname = "";
    private String birthDay = "";
    private String age = "";
    private String gender = "";
    private String description = "";
    private String label = "";
    private String latitude = "0";
    private String longitude = "0";
    private String date = "";
    private String interview = "";
    private String state = "";
    /**
     * Selection flag that CardAdapter2 reads in edit mode to choose the checked or unchecked
     * delete icon.
     */
    private boolean check = false;

    public static final String GENDER_MAN = "M";
    public static final String GENDER_WOMAN = "F";
    public static final String INTERVIEW_ING = "I";         // 인터뷰 중
    public static final String INTERVIEW_OK = "Y";          // 인터뷰 완료
    public static final String INTERVIEW_FAIL = "N";        // 인터뷰 탈락
    public static final String USER_ALL = "USER_ALL";
    public static final String STATE_OK = "Y";
    public static final String STATE_STOP = "S";
    public static final String STATE_BAN = "W";

    /**
     * Created in the constructor, so the photo methods never see a null list. getPhoto and
     * removePhoto(int) throw IndexOutOfBoundsException for any position outside 0 to
     * getPhotoCount() - 1.
     */
    private ArrayList<PhotoInfo> photos = null;

    public Member() {
        photos = new ArrayList<>();
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getIdx() {
        return idx;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getInterview() {
        return interview;
    }

    public void setInterview(String interview) {
        this.interview = interview;
    }

    public void addPhoto(PhotoInfo photo) {
        photos.add(photo);
    }

    public int getPhotoCount() {
        return photos.size();
    }

    public PhotoInfo getPhoto(int position) {
        return photos.get(position);
    }

    public void clearPhoto() {
        photos.clear();
    }

    /**
     * Removes the first entry equal to photo by equals. The int overload below removes by position
     * instead, and a call with an int argument picks that overload.
     */
    public void removePhoto(PhotoInfo photo) {
        photos.remove(photo);
    }

    public void removePhoto(int position) {
        photos.remove(position);
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
