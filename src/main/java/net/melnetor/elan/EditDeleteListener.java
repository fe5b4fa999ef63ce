package net.melnetor.elan;

/**
 * Delete callback; idx and type are passed as strings.
 */
public interface EditDeleteListener {
    void editClickDelete(String idx, String type);
}
