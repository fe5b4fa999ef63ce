/*
 * Callback reporting a picture menu choice with type, indexes, intent and tag.
 */
package net.melnetor.elan;

import android.content.Intent;

public interface PictureMenuListener
{
    void onPictureMenuClick(int menuType, int which, Intent intent, int selectedIndex, String pictureTag);
}
