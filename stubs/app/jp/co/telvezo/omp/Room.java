// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.telvezo.orcp1.common.RtcVideoFrame;

/**
 * The room server and SFU: rooms by id, their members (one endpoint per participant id), the
 * paint, sticker and remote-control sessions between members, and the routing of data messages
 * and video frames. A room exists while it has members.
 */
final class Room {
    /** Guards all room and endpoint bookkeeping. */
    static final Object LOCK = new Object();

    /** onFailedToEnter codes. */
    static final long ECODE_BAD_REQUEST = 400;
    static final long ECODE_NO_TOKEN = 401;
    static final long ECODE_DUPLICATE_PARTICIPANT = 409;

    private static final Map<String, Room> sRooms = new HashMap<>();
    private static int sNextSfuClient = 1;

    final String mId;
    private final Map<String, Omp> mMembers = new LinkedHashMap<>();
    /** Accepted sessions, as sessionKey(feature, from, to). */
    private final Set<String> mSessions = new HashSet<>();

    private Room(String id) {
        mId = id;
    }

    /** Runs on the target's callback thread; sets accept to take the session. */
    interface Ask {
        void ask(Omp target, Participant from, MutableBoolean accept);
    }

    /** Runs on the starter's callback thread. */
    interface Answer {
        void answer(Participant target, boolean accepted);
    }

    /** Runs on the target's callback thread. */
    interface Delivery {
        void deliver(Omp target, Participant from);
    }

    /**
     * Enters omp into roomId (made if absent).
     *
     * @return 0, or the code for onFailedToEnter
     */
    static long enter(Omp omp, String roomId, String participantId, String token) {
        synchronized (LOCK) {
            if (roomId == null || roomId.isEmpty() || participantId == null || participantId.isEmpty()) {
                return ECODE_BAD_REQUEST;
            }
            if (token == null || token.isEmpty()) {
                return ECODE_NO_TOKEN;
            }
            Room room = sRooms.get(roomId);
            if (room == null) {
                room = new Room(roomId);
                sRooms.put(roomId, room);
            } else if (room.mMembers.containsKey(participantId)) {
                return ECODE_DUPLICATE_PARTICIPANT;
            }
            final Capability[] capabilities = omp.capabilities();
            final Participant me = new Participant(participantId, "sfu-" + sNextSfuClient++, capabilities);
            final Participant[] others = room.others(omp);
            final RoomClient.Protocol[] protocols = new RoomClient.Protocol[capabilities.length];
            for (int i = 0; i < capabilities.length; i++) {
                protocols[i] = new RoomClient.Protocol(capabilities[i].name().toLowerCase(Locale.ROOT), 1);
            }
            room.mMembers.put(participantId, omp);
            omp.mRoom = room;
            omp.mMe = me;
            omp.post(() -> omp.mRoomClient.mCallback.onEntered(me, others, protocols));
            for (Omp other : room.mMembers.values()) {
                if (other != omp) {
                    other.post(() -> other.mRoomClient.mCallback.onIncoming(me));
                }
            }
            return 0;
        }
    }

    /**
     * Takes omp out of the room: the others lose its video track and its sessions (a controlled
     * member is told the remote control finished), then see it go. Caller holds LOCK.
     */
    void leave(Omp omp) {
        final Participant me = omp.mMe;
        mMembers.remove(me.getIdInRoom());
        omp.mRoom = null;
        final boolean publishing = omp.mVideoChat != null && omp.mVideoChat.isConnected();
        for (Omp other : mMembers.values()) {
            if (publishing && other.mVideoChat != null && other.mVideoChat.isConnected()) {
                other.mVideoChat.unsubscribe(VideoChat.trackId(me));
            }
            if (mSessions.contains(sessionKey(Capability.REMOTE_CONTROL, me, other.mMe))) {
                other.post(() -> other.mRemoteControl.mCallback.onFinished(me));
            }
            other.post(() -> other.mRoomClient.mCallback.onOutgoing(me));
        }
        final String id = me.getIdInRoom();
        mSessions.removeIf(key -> {
            String[] parts = key.split("\n");
            return parts[1].equals(id) || parts[2].equals(id);
        });
        if (mMembers.isEmpty()) {
            sRooms.remove(mId);
        }
    }

    /** The members other than omp, in order of entry. Caller holds LOCK. */
    Participant[] others(Omp omp) {
        List<Participant> list = new ArrayList<>();
        for (Omp member : mMembers.values()) {
            if (member != omp) {
                list.add(member.mMe);
            }
        }
        return list.toArray(new Participant[0]);
    }

    /** The members, in order of entry. Caller holds LOCK. */
    List<Omp> members() {
        return new ArrayList<>(mMembers.values());
    }

    /**
     * The endpoint of target when it is another member of from's room with feature enabled,
     * else null. Caller holds LOCK.
     */
    static Omp peer(Omp from, Participant target, Capability feature) {
        final Room room = from.mRoom;
        if (room == null || target == null) {
            return null;
        }
        final Omp member = room.mMembers.get(target.getIdInRoom());
        if (member == null || member == from || member.mMe != target || !target.has(feature)) {
            return null;
        }
        return member;
    }

    /**
     * Asks target to take a feature session from from. Its answer opens (or closes) the
     * session and goes back to from.
     */
    static Error startSession(Omp from, Capability feature, Participant target, Ask ask, Answer answer) {
        if (target == null) {
            return Error.INVALID_ARGUMENT;
        }
        final Omp to;
        final Participant me;
        synchronized (LOCK) {
            to = peer(from, target, feature);
            if (to == null) {
                return Error.NOT_FOUND;
            }
            me = from.mMe;
        }
        to.post(() -> {
            final MutableBoolean accept = new MutableBoolean(false);
            ask.ask(to, me, accept);
            final boolean accepted;
            synchronized (LOCK) {
                final Room room = to.mRoom;
                if (room != null && room == from.mRoom) {
                    final String key = sessionKey(feature, me, target);
                    if (accept.value) {
                        room.mSessions.add(key);
                    } else {
                        room.mSessions.remove(key);
                    }
                    accepted = accept.value;
                } else {
                    accepted = false;
                }
            }
            from.post(() -> answer.answer(target, accepted));
        });
        return Error.OK;
    }

    /** Delivers to target inside an accepted session of feature from from. */
    static Error sendInSession(Omp from, Capability feature, Participant target, Delivery delivery) {
        if (target == null) {
            return Error.INVALID_ARGUMENT;
        }
        synchronized (LOCK) {
            final Omp to = peer(from, target, feature);
            if (to == null) {
                return Error.NOT_FOUND;
            }
            if (!from.mRoom.mSessions.contains(sessionKey(feature, from.mMe, target))) {
                return Error.INVALID_STATE;
            }
            final Participant me = from.mMe;
            to.post(() -> delivery.deliver(to, me));
        }
        return Error.OK;
    }

    /** Hands a frame of from's video track to every other member receiving video. */
    static void publish(Omp from, RtcVideoFrame frame) {
        synchronized (LOCK) {
            final Room room = from.mRoom;
            if (room == null || !from.mVideoChat.isConnected()) {
                return;
            }
            final String track = VideoChat.trackId(from.mMe);
            for (Omp member : room.mMembers.values()) {
                if (member != from && member.mVideoChat != null && member.mVideoChat.isConnected()) {
                    member.mVideoChat.deliver(track, frame);
                }
            }
        }
    }

    private static String sessionKey(Capability feature, Participant from, Participant to) {
        return feature.name() + "\n" + from.getIdInRoom() + "\n" + to.getIdInRoom();
    }
}
