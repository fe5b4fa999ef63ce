/*
 * Callbacks for an accepted permission request and a back-key press.
 */
package net.melnetor.elan;

public interface PermissionListener
{
    void onPermissionRequestOk();

    void onPermissionBackKey();
}
