/*
 * Three button callbacks, for OK, No and Yes, each given the menu id.
 */
package net.melnetor.elan;

public interface ElanDialogListener {
    void elanDialogClickOk(final int menuId);
    void elanDialogClickNo(final int menuId);
    void elanDialogClickYes(final int menuId);
}
