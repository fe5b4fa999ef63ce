/*
 * Serializable message entry that adds comment, message flag, unread and out strings to Member. It
 * keeps its own idx: getIdx and setIdx are overridden to use this class's field, which starts at
 * "0", while out starts at "N".
 */
package net.melnetor.elan;

import java.io.Serializable;

public class MessageItem extends Member implements Serializable {

    private String idx = "0";
    private String comment = "";
    private String msgFlag = "";
    private String unRead = "";
    private String out = "N";

    public String getComment() {
        return comment;
    }

    @Override
    public String getIdx() {
        return idx;
    }

    public String getMsgFlag() {
        return msgFlag;
    }

    public String getOut() {
        return out;
    }

    public String getUnRead() {
        return unRead;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void setIdx(String idx) {
        this.idx = idx;
    }

    public void setMsgFlag(String msgFlag) {
        this.msgFlag = msgFlag;
    }

    public void setOut(String out) {
        this.out = out;
    }

    public void setUnRead(String unRead) {
        this.unRead = unRead;
    }
}
