/*
 * Callback that receives an int request code for an attach dialog.
 */
package net.melnetor.elan;

public interface AttachDialogListener
{
    void attachDialog(int request);

}
