/*
 * Single no-argument callback, ChatReqClickOk, for an OK click.
 */
package net.melnetor.elan;

public interface ChatRequestListener {
    void ChatReqClickOk();
}
