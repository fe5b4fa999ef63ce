// Replacement of the app's backend (part of backend.ElanBackend): the in-memory records it keeps,
// one class per entity of the server contract.
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Model {

    private Model() {}

    /** One account: SNS login, app token, onboarding stage, profile, points and settings. */
    static final class User {
        int uid;
        String token;
        String gmt = "", language = "", country = "", phone = "";
        double lat, lng;
        long lastSeen;
        boolean agreed, joined;
        long joinTime;
        String nickname = "", sex = "", birth = "", info = "";
        String interview = "I", state = "Y";
        int cherry;
        final List<Photo> photos = new ArrayList<Photo>();
        String onoff = "Y", addrOnoff = "N";
        /** Decoded, digits-only numbers the user asked to block from the address book. */
        final Set<String> addrBlocked = new HashSet<String>();
        /** Time before which the first-impression screen makes the user wait. */
        long estimateNext;
        /** Uids of new members this user liked or passed. */
        final Set<Integer> newActed = new HashSet<Integer>();
    }

    static final class Photo {
        int idx;
        String url, type, flag;
    }

    static final class Memo {
        int idx, from, to;
        String text, type, reply;
        long time;
        boolean read, delFrom, delTo;
    }

    /** A chat request from one user to another; state P pending, Y accepted, N refused. */
    static final class Offer {
        int idx, from, to;
        long time;
        String state = "P";
    }

    static final class Room {
        int idx, a, b;
        long time;
        boolean leftA, leftB;
        final List<ChatMsg> msgs = new ArrayList<ChatMsg>();
    }

    static final class ChatMsg {
        long idx;
        int sender;
        String flag, text;
        long time;
        boolean read;
    }

    static final class Alarm {
        int idx, owner, actor, chatIdx;
        String type, nextGo, msg;
        long time;
        boolean read;
    }

    static final class Rating {
        int rater, target, point;
        long time;
    }

    static final class Block {
        int idx, owner, target;
        long time;
    }

    /** A position a user reported, kept to find the people they passed. */
    static final class Pos {
        int idx, uid;
        double lat, lng;
        long time;
    }
}
