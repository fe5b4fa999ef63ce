/*
 * A plain holder for one phone contact: its name, number, person and photo ids, and a block flag.
 */
package net.melnetor.elan;

/*
* 폰 연락처 정보
*/
public class PhoneContact {

	/**
	 * Both ids start at 0 until they are set.
	 */
	private long photoId = 0;
	private long personId = 0;
	private String displayName = "";
	private String phoneNumber = "";
	/**
	 * Starts as true, so a new contact is blocked until setBlock(false) is called.
	 */
	private boolean block = true;
	
	public String getDisplayName() {
		return displayName;
	}

	public long getPersonId() {
		return personId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public long getPhotoId() {
		return photoId;
	}

	public boolean isBlock() {
		return block;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPersonId(long personId) {
		this.personId = personId;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}
	
}
