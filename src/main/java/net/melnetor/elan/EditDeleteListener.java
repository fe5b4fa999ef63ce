package net.melnetor.elan;

/**
 * Delete callback; idx and uid are passed as strings.
 */
public interface EditDeleteListener {
    void editClickDelete(String idx, String uid);
}
