/*
 * Holds one chat message as mutable fields: sender and recipient ids, content with its type code,
 * read and send status, upload progress and link preview text. It also passes the message between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor copy the fields in
 * one fixed order, and CREATOR lets the platform rebuild an instance through that constructor.
 * clear returns an instance to the values its field initializers give, except dbIdx, which becomes
 * 0.
 */
package net.melnetor.elan;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatMessage implements Parcelable {
    /**
     * These alignment codes are plain static ints, not final. They are therefore not compile-time
     * constants and cannot serve as switch case labels. alignType starts at ALIGN_Right.
     */
    public static int ALIGN_Right = 1;
    public static int ALIGN_Left = 0;
    public static int ALIGN_Timeline = 2;
    public static int ALIGN_Notice = 3;

    /**
     * Single-letter codes stored in contentType. All ten letters differ, so each code maps back to
     * exactly one type.
     */
    public static final String CONTENT_TYPE_TEXT = "T";
    public static final String CONTENT_TYPE_EMOJI = "E";
    public static final String CONTENT_TYPE_PHOTO = "P";
    public static final String CONTENT_TYPE_VIDEO = "L";
    public static final String CONTENT_TYPE_VOICE = "V";
    public static final String CONTENT_TYPE_MAP = "M";
    public static final String CONTENT_TYPE_LINK = "U";
    public static final String CONTENT_TYPE_OPEN_GRAPH = "O";
    public static final String CONTENT_TYPE_GIFT = "G";
    public static final String CONTENT_TYPE_SYSTEM = "S";

    /**
     * Read flags and send flags reuse the same letters. "Y" means read in readFlag but sent in
     * sendFlag, and "N" means unread in one and failed in the other, so a value only has meaning
     * together with the field it came from.
     */
    public static final String MSG_READ = "Y";
    public static final String MSG_UNREAD = "N";

    /**
     * The outgoing state is the default sendFlag, and clear restores it.
     */
    public static final String MSG_SENDING = "O";   // Outgoing
    public static final String MSG_SEND_OK = "Y";   // 전송완료
    public static final String MSG_SEND_FAIL = "N"; // 전송실패

    /**
     * The platform calls createFromParcel to rebuild a message on the receiving side. This only
     * works because the Parcel constructor reads the fields in the same order writeToParcel wrote
     * them.
     */
    public static final Parcelable.Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    /**
     * A new instance has -1 here; clear sets it to 0, not back to -1.
     */
    private long dbIdx = -1;        // local db index
    private long roomIdx = 0;
    private long msgIdx = 0;
    private int alignType = ALIGN_Right;

    private String fromNick = "";
    private String fromUid = "";
    private String fromProfile = "";
    private String fromAge = "";
    private String toUid = "";

    private String contentType = "";
    private String content = "";
    /**
     * A new or cleared message counts as unread and still being sent.
     */
    private String readFlag = MSG_UNREAD;
    private String sendFlag = MSG_SENDING;
    private String dateLine = "";
    private String timeLine = "";

    /**
     * uploadUrl and uploadSrc are neither written nor read by the parcel methods, so a message
     * rebuilt from a parcel has both as empty strings.
     */
    private String uploadUrl = "";
    private String uploadSrc = "";  // direct photo uri
    /**
     * Upload progress pair: maxSize defaults to 1 and currentSize to 0, and clear restores both.
     * Unlike the two upload strings above, both travel through the parcel.
     */
    private long maxSize = 1;
    private long currentSize = 0;
    private String transactionKey = "";

    // OpenGraph 정보
    private String webTitle = "";
    private String webImageUrl = "";
    private String webDescription = "";

    public ChatMessage() {
    }

    /**
     * Reads the fields in exactly writeToParcel's order: three longs and the int, the text fields,
     * the two sizes, the transaction key, then the three web fields. A new field needs its read
     * and its write at the same position, or every later value shifts into the wrong field. A
     * string written as null comes back as null, replacing the empty-string default.
     */
    public ChatMessage(Parcel in) {
        dbIdx = in.readLong();
        roomIdx = in.readLong();
        msgIdx = in.readLong();
        alignType = in.readInt();
        fromNick = in.readString();
        fromUid = in.readString();
        fromProfile = in.readString();
        fromAge = in.readString();
        toUid = in.readString();
        contentType = in.readString();
        content = in.readString();
        readFlag = in.readString();
        sendFlag = in.readString();
        dateLine = in.readString();
        timeLine = in.readString();
        maxSize = in.readLong();
        currentSize = in.readLong();
        transactionKey = in.readString();

        webTitle = in.readString();
        webImageUrl = in.readString();
        webDescription = in.readString();
    }

    /**
     * Resets every field, the upload and web fields included, so the instance can be reused for
     * another message.
     */
    public void clear() {
        dbIdx = 0;
        roomIdx = 0;
        msgIdx = 0;
        alignType = ALIGN_Right;
        fromNick = "";
        fromUid = "";
        fromProfile = "";
        fromAge = "";
        toUid = "";
        contentType = "";
        content = "";
        readFlag = MSG_UNREAD;
        sendFlag = MSG_SENDING;
        dateLine = "";
        timeLine = "";

        uploadUrl = "";
        uploadSrc = "";
        maxSize = 1;
        currentSize = 0;
        transactionKey = "";

        // OpenGraph 정보
        webTitle = "";
        webImageUrl = "";
        webDescription = "";
    }

    @Override
    public int describeContents() {
        // 0 tells the platform the parcel carries no file descriptors.
        return 0;
    }

    public int getAlignType() {
        return alignType;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public String getDateLine() {
        return dateLine;
    }

    public long getDbIdx() {
        return dbIdx;
    }

    public String getFromAge() {
        return fromAge;
    }

    public String getFromNick() {
        return fromNick;
    }

    public String getFromProfile() {
        return fromProfile;
    }

    public String getFromUid() {
        return fromUid;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public long getMsgIdx() {
        return msgIdx;
    }

    public String getReadFlag() {
        return readFlag;
    }

    public long getRoomIdx() {
        return roomIdx;
    }

    public String getSendFlag() {
        return sendFlag;
    }

    public String getTimeLine() {
        return timeLine;
    }

    public String getToUid() {
        return toUid;
    }

    public String getTransactionKey() {
        return transactionKey;
    }

    public String getUploadSrc() {
        return uploadSrc;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getWebDescription() {
        return webDescription;
    }

    public String getWebImageUrl() {
        return webImageUrl;
    }

    public String getWebTitle() {
        return webTitle;
    }

    /**
     * Accepts any int; nothing limits it to the four ALIGN codes, just as the string setters store
     * any value, null included.
     */
    public void setAlignType(int alignType) {
        this.alignType = alignType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public void setDateLine(String dateLine) {
        this.dateLine = dateLine;
    }

    public void setDbIdx(long dbIdx) {
        this.dbIdx = dbIdx;
    }

    public void setFromAge(String fromAge) {
        this.fromAge = fromAge;
    }

    public void setFromNick(String fromNick) {
        this.fromNick = fromNick;
    }

    public void setFromProfile(String fromProfile) {
        this.fromProfile = fromProfile;
    }

    public void setFromUid(String fromUid) {
        this.fromUid = fromUid;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public void setMsgIdx(long msgIdx) {
        this.msgIdx = msgIdx;
    }

    public void setReadFlag(String readFlag) {
        this.readFlag = readFlag;
    }

    public void setRoomIdx(long roomIdx) {
        this.roomIdx = roomIdx;
    }

    public void setSendFlag(String sendFlag) {
        this.sendFlag = sendFlag;
    }

    public void setTimeLine(String timeLine) {
        this.timeLine = timeLine;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public void setTransactionKey(String transactionKey) {
        this.transactionKey = transactionKey;
    }

    public void setUploadSrc(String uploadSrc) {
        this.uploadSrc = uploadSrc;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void setWebDescription(String webDescription) {
        this.webDescription = webDescription;
    }

    public void setWebImageUrl(String webImageUrl) {
        this.webImageUrl = webImageUrl;
    }

    public void setWebTitle(String webTitle) {
        this.webTitle = webTitle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract the Parcel constructor reads back.
        dest.writeLong(dbIdx);
        dest.writeLong(roomIdx);
        dest.writeLong(msgIdx);
        dest.writeInt(alignType);
        dest.writeString(fromNick);
        dest.writeString(fromUid);
        dest.writeString(fromProfile);
        dest.writeString(fromAge);
        dest.writeString(toUid);
        dest.writeString(contentType);
        dest.writeString(content);
        dest.writeString(readFlag);
        dest.writeString(sendFlag);
        dest.writeString(dateLine);
        dest.writeString(timeLine);
        dest.writeLong(maxSize);
        dest.writeLong(currentSize);
        dest.writeString(transactionKey);
        dest.writeString(webTitle);
        dest.writeString(webImageUrl);
        dest.writeString(webDescription);
    }
}
