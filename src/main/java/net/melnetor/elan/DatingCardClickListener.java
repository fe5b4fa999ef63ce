/*
 * Callback that receives a menu id and the Member of a card click.
 */
package net.melnetor.elan;

public interface DatingCardClickListener {
    void onDatingCardClick(final int menuId, final Member member);
}
