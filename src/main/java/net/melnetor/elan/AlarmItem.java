/*
 * Holds one alarm entry as strings with empty defaults, an unread "N" read flag and an optional
 * MessageItem; AlarmAdapter reads it to build each row.
 */
package net.melnetor.elan;

public class AlarmItem
{
	/**
	 * AlarmAdapter.getItemId parses this as a long, so a non-numeric value makes that call throw.
	 */
	private String idx = "";
	private String fuidx = "";
	private String msg = "";
	/**
	 * Expected as a yyyy-MM-dd date, a space, then a time part, which AlarmAdapter splits apart.
	 */
	private String date = "";
	private String nextGo = "";
  	private String type = "";
  	private String readFlag = "N";		// ReadFlag  Y: 읽은 상태       N:안읽은 상태
  	private MessageItem room = null;

  	public String getIdx() {
  		return idx;
  	}
	public void setIdx(String idx) {
		this.idx = idx;
	}

	public String getFuidx() {
		return fuidx;
	}
	public void setFuidx(String fuidx) {
		this.fuidx = fuidx;
	}

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	public String getNextGo() {
		return nextGo;
	}
	public void setNextGo(String nextGo) {
		this.nextGo = nextGo;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getReadFlag() {
		return readFlag;
	}
	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}

	public MessageItem getRoom() {
		return room;
	}
	public void setRoom(MessageItem room) {
		this.room = room;
	}

}
