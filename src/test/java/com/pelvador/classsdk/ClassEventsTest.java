/*
 * Checks how room events reach the app: commands sent over the message socket, events fed straight
 * to messageCallback with the ClassInfo fields and flags they change, the hand and refuse
 * commands, how getMsgFromStr reads nested messages, and how MessageBridgeInternalImpl routes IM,
 * custom and private messages. join, deliver, sendCommand and the states and events lists come
 * from ClassTestBase.
 */
package com.pelvador.classsdk;

import com.pelvador.classsdk.service.IConnectService;
import com.pelvador.classsdk.service.MessageBridgeInternalImpl;
import com.pelvador.classsdk.service.MessageServer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Room events from the message socket, hand and mic invitations.
 */
public class ClassEventsTest extends ClassTestBase {

    /**
     * Builds an event with just the three fields the state checks read.
     */
    private static MessageServer.MsgInfo event(int event, String target, String status) {
        MessageServer.MsgInfo info = new MessageServer.MsgInfo();
        info.event = event;
        info.target_id = target;
        info.classStatus = status;
        return info;
    }

    @Test
    public void aCommandOnTheMessageSocketReachesCallbacksAfterUpdatingTheInfo() throws Exception {
        join("760001", "live760001");
        final String[] banchatSeen = new String[1];
        // Reading banchat inside the callback shows the info is already updated when callbacks
        // run.
        vhClass.addClassCallback(new com.pelvador.classsdk.interfaces.ClassCallback() {
            @Override
            public void onEvent(int what, String msg) {
            }

            @Override
            public void onMessageReceived(MessageServer.MsgInfo msg) {
                banchatSeen[0] = vhClass.getInfo().join.banchat;
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        // The command is only sent once state 65536 has been reported.
        await(() -> states.contains(65536));
        // The "*disablechat" command targeting this user arrives as event 3 and sets banchat to
        // "1".
        sendCommand(new JSONObject().put("type", "*disablechat").put("target_id", vhClass.getJoinId()));
        await(() -> events.size() == 1);
        assertEquals(3, events.get(0).event);
        assertEquals("1", banchatSeen[0]);
    }

    @Test
    public void aMessageSocketRefusedByTheServerReports65537() {
        join("760001", "live760001");
        // A fresh ClassInfo copies the real srv but carries token "wrong"; the constructor
        // connects at once.
        ClassInfo wrong = new ClassInfo();
        wrong.message.srv = vhClass.getInfo().message.srv;
        wrong.message.token = "wrong";
        // Shares messageCallback so the refusal shows up in the recorded states as 65537.
        new MessageServer(vhClass.messageCallback, wrong);
        await(() -> states.contains(65537));
    }

    @Test
    public void messageCallbackUpdatesStateAndDropsEventsForOtherUsers() {
        join("760001", "live760001");
        String me = vhClass.getJoinId();
        ClassInfo info = vhClass.getInfo();

        // Each line pairs deliver's result with the flag it expects: event 258 with status "1" for
        // another user is dropped and leaves the mic off, while the same for this user turns it
        // on.
        assertFalse(deliver(event(258, "other", "1")));
        assertFalse(vhClass.isAllowMic());
        assertTrue(deliver(event(258, me, "1")));
        assertTrue(vhClass.isAllowMic());
        // Event 278 for another user is dropped; for this user it turns the mic off again.
        assertFalse(deliver(event(278, "other", "")));
        assertTrue(vhClass.isAllowMic());
        assertTrue(deliver(event(278, me, "")));
        assertFalse(vhClass.isAllowMic());

        assertFalse(deliver(event(3, "other", "")));
        assertEquals("0", info.join.banchat);
        // Events 3 then 4 for this user both pass and leave banchat back at "0".
        assertTrue(deliver(event(3, me, "")));
        assertTrue(deliver(event(4, me, "")));
        assertEquals("0", info.join.banchat);

        // Events 2 and 276 for another user are dropped; 2 for this user passes.
        assertFalse(deliver(event(2, "other", "")));
        assertFalse(deliver(event(276, "other", "")));
        assertTrue(deliver(event(2, me, "")));

        // Event 274 passes for any target but changes webinar.type only for this user: it stays 1,
        // becomes 6 for this user's, and 258 with status "0" brings it back to 1.
        assertTrue(deliver(event(274, "other", "1")));
        assertEquals(1, info.webinar.type);
        assertTrue(deliver(event(274, me, "1")));
        assertEquals(6, info.webinar.type);
        assertTrue(deliver(event(258, me, "0")));
        assertEquals(1, info.webinar.type);
        // Event 256 with empty target and status passes and sets class status 5.
        assertTrue(deliver(event(256, "", "")));
        assertEquals(5, vhClass.getClassStatus());

        vhClass.leaveClass();
        // After leaveClass even this user's event is dropped.
        assertFalse(deliver(event(258, me, "1")));
    }

    @Test
    public void openHandIsTrackedOnlyForCourseType0() {
        join("760001", "live760001");
        // With course_type 0, event 272 with status "0" sets openhand "0", and hand is then
        // refused with 56.
        assertTrue(deliver(event(272, "", "0")));
        assertEquals("0", vhClass.getInfo().openhand);
        Answer hand = new Answer();
        vhClass.hand(hand);
        assertEquals(56, hand.await().code);

        // With course_type 2 event 272 is dropped and openhand stays "0".
        vhClass.getInfo().webinar.course_type = 2;
        assertFalse(deliver(event(272, "", "1")));
        assertEquals("0", vhClass.getInfo().openhand);
    }

    @Test
    public void handGoesOutOnTheMessageSocket() {
        join("760001", "live760001");
        await(() -> states.contains(65536));
        Answer hand = new Answer();
        vhClass.hand(hand);
        // The hand is answered 200 and then comes back over the socket as event 277 with this
        // user's join id and nickname.
        assertEquals(200, hand.await().code);
        await(() -> events.size() == 1);
        assertEquals(277, events.get(0).event);
        assertEquals(vhClass.getJoinId(), events.get(0).target_id);
        assertEquals("Student Zhang", events.get(0).nickName);

        Answer cancel = new Answer();
        // cancelBrush posts this user's join id to webinar/set-cancel-brush.
        vhClass.cancelBrush("device-1", cancel);
        assertEquals(200, cancel.await().code);
        assertEquals(vhClass.getJoinId(), server.requests("webinar/set-cancel-brush").get(0).get("join_id"));
    }

    @Test
    public void sendRefuseCmdNeedsAnInvitation() throws Exception {
        join("760001", "live760001");
        Answer refused = new Answer();
        // Without an invitation the refusal is answered 55 and nothing is posted.
        vhClass.sendRefuseCmd(refused);
        assertEquals(55, refused.await().code);
        assertTrue(server.requests("webinar/sendmsg").isEmpty());

        // Event 258 with status "1" for this user serves as the invitation.
        deliver(event(258, vhClass.getJoinId(), "1"));
        Answer answer = new Answer();
        vhClass.sendRefuseCmd(answer);
        assertEquals(200, answer.await().code);
        // The posted msg is JSON with type "*operate_callback" and refusetype "1".
        JSONObject sent = new JSONObject(server.requests("webinar/sendmsg").get(0).get("msg"));
        assertEquals("*operate_callback", sent.getString("type"));
        assertEquals("1", sent.getString("refusetype"));
    }

    private static MessageServer.MsgInfo message(ClassInfo info, JSONObject data) throws Exception {
        // getMsgFromStr expects the message as a JSON string under "data", so the inner object is
        // serialized twice.
        return MessageBridgeInternalImpl.getMsgFromStr(info, new JSONObject().put("data", data.toString()).toString());
    }

    @Test
    public void getMsgFromStrReadsNestedMessages() throws Exception {
        ClassInfo info = new ClassInfo();
        info.doc.srv = "http://127.0.0.1/doc";
        MessageServer.MsgInfo flip = MessageBridgeInternalImpl.getMsgFromStr(info,
                "{\"data\":\"{\\\"type\\\":\\\"flipOver\\\",\\\"doc\\\":\\\"d1\\\",\\\"page\\\":3}\"}");
        // flipOver gives event 6 and a page URL built from doc.srv, "/", doc, "/", page and
        // ".jpg", here doc.srv followed by "/d1/3.jpg".
        assertEquals(6, flip.event);
        assertEquals("http://127.0.0.1/doc/d1/3.jpg", flip.pptUrl);

        MessageServer.MsgInfo mic = MessageBridgeInternalImpl.getMsgFromStr(info, new JSONObject().put("data",
                new JSONObject().put("type", "*switchMic").put("status", "1").put("target_id", "9")
                        .put("user", "{\"nick_name\":\"Wang\"}").toString()).toString());
        assertEquals(274, mic.event);
        // user is itself a JSON string; its nick_name becomes nickName.
        assertEquals("Wang", mic.nickName);

        MessageServer.MsgInfo stroke = MessageBridgeInternalImpl.getMsgFromStr(info, new JSONObject().put("data",
                "{\"type\":\"board_add\",\"data\":{\"id\":5,\"color\":255,\"points\":[[1,2],[3,4]]}}").toString());
        // board_add gives event 21 and a Step whose points come from [x, y] pairs, so the second
        // point's y is 4.
        assertEquals(21, stroke.event);
        assertEquals(5, stroke.step.id);
        assertEquals(4.0, stroke.step.points.get(1).y, 0);

        // A message without data yields null.
        assertNull(MessageBridgeInternalImpl.getMsgFromStr(info, "{\"event\":\"cmd\"}"));

        assertEquals(IConnectService.EVENT_STOP_SIGNIN, message(info, new JSONObject().put("type", "*stopSign")).event);
        assertEquals(IConnectService.EVENT_SHOWBOARD, message(info, new JSONObject().put("type", "change_showtype")).event);
        MessageServer.MsgInfo started = message(info, new JSONObject().put("type", "*publishStart"));
        assertEquals(33, started.event);
        // With no online list given, online is an empty array, not null.
        assertEquals(0, started.online.length);
        MessageServer.MsgInfo sieve = message(info, new JSONObject().put("type", "*setSieve").put("target_id", "9"));
        assertEquals(1538, sieve.event);
        // "*setSieve" keeps its target_id as given.
        assertEquals("9", sieve.target_id);
    }

    @Test
    public void messageBridgeRoutesImChatPrivateAndCustomMessages() throws Exception {
        join("760001", "live760001");
        ChatListener chats = new ChatListener();
        // The bridge gets the same messageCallback, so room events land in events, and a
        // ChatListener for chat.
        MessageBridgeInternalImpl bridge = new MessageBridgeInternalImpl(vhClass.messageCallback, chats,
                vhClass.getInfo());

        String chat = new JSONObject().put("event", "msg").put("data", new JSONObject().put("text", "hi")).toString();
        // service_im carries a chat message as a string in data.text_content.
        bridge.onMessage(new JSONObject().put("service_type", "service_im")
                .put("data", new JSONObject().put("text_content", chat).toString()).toString());
        String toMe = new JSONObject().put("event", "private").put("to", vhClass.getJoinId())
                .put("data", new JSONObject().put("text", "psst")).toString();
        // A custom "private" message passes only when "to" is this user's join id; the copy sent
        // to "other" is dropped.
        bridge.onMessage(new JSONObject().put("service_type", "service_custom").put("data", toMe).toString());
        String toOther = new JSONObject(toMe).put("to", "other").toString();
        bridge.onMessage(new JSONObject().put("service_type", "service_custom").put("data", toOther).toString());
        // A custom "*kickout" for this user becomes room event 2.
        bridge.onMessage(new JSONObject().put("service_type", "service_custom")
                .put("data", new JSONObject().put("type", "*kickout").put("target_id", vhClass.getJoinId()).toString()).toString());
        // A message without service_type is dropped.
        bridge.onMessage(new JSONObject().put("data", "{\"type\":\"*kickout\"}").toString());

        // In all, two chats and one room event reached the listeners.
        assertEquals(2, chats.received.size());
        assertEquals("hi", chats.received.get(0).msgData.text);
        assertEquals("private", chats.received.get(1).event);
        assertEquals("psst", chats.received.get(1).msgData.text);
        assertEquals(1, events.size());
        assertEquals(2, events.get(0).event);
    }
}
