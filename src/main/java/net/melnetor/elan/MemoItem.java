/*
 * A Member carrying one memo: its text, its index, a read flag and a type that is "M" for text or
 * "V" for voice.
 */
package net.melnetor.elan;

/*
* 메모 정보 아이템 클래스
*/
public class MemoItem extends Member {

	private String memo = "";
	/**
	 * Must hold a number for MemoAdapter.getItemId, which parses it.
	 */
	private String memoIdx = "";
	/**
	 * Starts as "N", so the new-memo marker shows until the flag is set to "Y".
	 */
	private String readFlag = "N";
	private String type = "M"; // M:문자, V:음성
	
	public String getMemo() {
		return memo;
	}

	public String getMemoIdx() {
		return memoIdx;
	}

	public String getReadFlag() {
		return readFlag;
	}

	public String getType() {
		return type;
	}

	public void setMemo(String pMemo) {
		this.memo = pMemo;
	}

	public void setMemoIdx(String pMemoIdx) {
		this.memoIdx = pMemoIdx;
	}

	public void setReadFlag(String pReadFlag) {
		this.readFlag = pReadFlag;
	}

	public void setType(String pType) {
		this.type = pType;
	}
}
