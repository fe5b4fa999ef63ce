/*
 * A Member entry for the continuous-card list, marked as a label or a card and able to hold a YoYo
 * animation handle.
 */
package net.melnetor.elan;

import com.daimajia.androidanimations.library.YoYo;

/*
* 연속카드 아이템 정보
*/
public class ListEntry extends Member {

	public static final int TYPE_LABEL = 0;
	public static final int TYPE_CARD = 1;
	
	/**
	 * Defaults to a label until setType marks the entry as TYPE_CARD.
	 */
	private int type = TYPE_LABEL;
	/**
	 * Handle of the animation running on this entry's view, or null if none.
	 */
	private YoYo.YoYoString viewAnimation = null;
	
	public int getType() {
		return type;
	}
	
	public YoYo.YoYoString getViewAnimation() {
		return viewAnimation;
	}
	
	public void setType(int pType) {
		this.type = pType;
	}
	
	public void setViewAnimation(YoYo.YoYoString pAnimation) {
		this.viewAnimation = pAnimation;
	}
	
	/**
	 * Package-private, so only classes in net.melnetor.elan can create entries.
	 */
	ListEntry()
	{
		super();
	}
}
