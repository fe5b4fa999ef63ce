package net.melnetor.elan;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Takes the chat pushes. The data message's "type" is MSG_RECV (a partner's message), MSG_READ
 * (the partner read this side's messages) or MSG_OUT (the partner left the room); its other keys
 * are named as in the chat-log rows. Each is stored in the local chat database, then handed to an
 * open ChatActivity by a broadcast of the same name; with no chat screen open, a message or a
 * leave notice raises a notification instead. onNewToken only calls through.
 */
public class FirebaseInstanceIDService extends FirebaseMessagingService {
    /** 생성자. */
    public FirebaseInstanceIDService() {
    }

    /**
     * Firebase Registration Token 갱신 시 호출됨.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        boolean running = ElanApplication.getInstance().getChatActivityRunning();
        ChatDbHelper dbHelper = new ChatDbHelper(this);
        Intent intent = new Intent(type).setPackage(getPackageName());
        intent.putExtra("CHAT_TOPIC", remoteMessage.getFrom());

        if ("MSG_READ".equals(type)) {
            // 내가 보낸 메시지 읽음 처리
            ContentValues values = new ContentValues();
            values.put(ChatDbHelper.KEY_READ, ChatMessage.MSG_READ);
            dbHelper.update(values, ChatDbHelper.KEY_ROOMIDX + "=? AND " + ChatDbHelper.KEY_ALIGNTYPE + "=?",
                    new String[]{data.get("chat_idx"), String.valueOf(ChatMessage.ALIGN_Right)});
            if (running) {
                sendBroadcast(intent.putExtra("CHAT_MSG", data.get("chat_idx")));
            }
        } else if ("MSG_RECV".equals(type) || "MSG_OUT".equals(type)) {
            // A received message is a left row; a leave notice is a notice row with its text.
            ChatMessage item = new ChatMessage();
            item.setRoomIdx(Long.valueOf(data.get("chat_idx")));
            item.setMsgIdx(Long.valueOf(data.get("chat_log_idx")));
            item.setAlignType(type.equals("MSG_RECV") ? ChatMessage.ALIGN_Left : ChatMessage.ALIGN_Notice);
            item.setFromUid(data.get("sender"));
            item.setFromNick(data.get("nickname"));
            item.setFromAge(data.get("age"));
            item.setFromProfile(data.get("photo"));
            item.setContentType(data.get("msg_flag"));
            item.setContent(data.get("msg"));
            item.setSendFlag(ChatMessage.MSG_SEND_OK);
            String[] split = data.get("date").split(" ");
            item.setDateLine(split[0]);
            item.setTimeLine(split[1]);

            // The chat screen reloads from the local database, so the row is stored first.
            long stored = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), ChatDbHelper.TABLE_NAME,
                    ChatDbHelper.KEY_MSGIDX + "=?", new String[]{String.valueOf(item.getMsgIdx())});
            if (stored == 0) {
                item.setDbIdx(dbHelper.insertComment(item));
            }

            if (running) {
                sendBroadcast(intent.putExtra("CHAT_MSG", item));
            } else {
                ElanUtils.notifyUserTextChat(this, item.getFromNick(), item);
            }
        }
    }
}
