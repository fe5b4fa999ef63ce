/*
 * Declares callbacks for chat events: cancel or resend a message, open an image or profile, time
 * out.
 */
package net.melnetor.elan;

public interface ChatEventListener
{
    void onClickCancelSend(ChatMessage message);

    void onClickImage(String imageUrl, int type);

    void onClickProfile(String uid);

    void onClickReSend(ChatMessage message);

    void onTimeOut(ChatMessage message);
}
