package net.melnetor.elan;

import android.content.Intent;

public interface PictureMenuListener
{
    void onPictureMenuClick(int requestCode, int resultCode, Intent data, int selected, String contentMd5);
}
