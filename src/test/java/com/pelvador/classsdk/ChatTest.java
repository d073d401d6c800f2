/*
 * Checks the chat paths of VHClass against the local ClassServer: listeners registered with
 * joinChat, sendChat's trimming and refusal codes, history by count and by page, private chat with
 * its read reset, and how getMessageInfo reads socket frames and history items. join, the Answer
 * holder, await and the server's request log come from ClassTestBase.
 */
package com.pelvador.classsdk;

import com.pelvador.classsdk.service.ChatServer;
import com.pelvador.classsdk.service.MessageServer;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Chat over the chat socket, its history and private chat; sendChat's checks.
 */
public class ChatTest extends ClassTestBase {

    /**
     * Blocks until the answer arrives, so each send finishes before the next line runs.
     */
    private Answer sendChat(String text) {
        Answer answer = new Answer();
        vhClass.sendChat(text, answer);
        return answer.await();
    }

    @Test
    public void joinChatDeliversTheClassChatToEveryListener() {
        join("760001", "live760001");
        ChatListener first = new ChatListener();
        ChatListener second = new ChatListener();
        vhClass.joinChat(first);
        vhClass.joinChat(second);
        // Both listeners must be connected before sending, or the echo could arrive before a
        // listener is ready.
        await(() -> first.connected && second.connected);
        sendChat("Hello, class");
        await(() -> first.received.size() == 1 && second.received.size() == 1);
        assertEquals("Student Zhang", first.received.get(0).user_name);
        assertEquals("Hello, class", second.received.get(0).msgData.text);
    }

    @Test
    public void sendChatPublishesTheTrimmedText() {
        join("760001", "live760001");
        assertEquals(200, sendChat("  Hello  ").code);
        // Leading and trailing spaces are stripped and the text goes out as JSON under data, with
        // the message token from the join.
        assertEquals("{\"text\":\"Hello\"}", server.requests("chat/publish").get(0).get("data"));
        assertEquals(vhClass.getInfo().message.token, server.requests("chat/publish").get(0).get("token"));
    }

    @Test
    public void sendChatChecksJoinAndBansInOrder() {
        // Code 12 comes before join; the later checks show a ban on this user gives 51 and a
        // whole-class ban gives 50.
        assertEquals(12, sendChat("hi").code);
        join("760001", "live760001");
        MessageServer.MsgInfo banMe = new MessageServer.MsgInfo();
        banMe.event = 3;
        banMe.target_id = vhClass.getJoinId();
        // Events are fed straight to messageCallback without the socket; event 3 targets this
        // user's join id.
        vhClass.messageCallback.onEvent(banMe);
        assertEquals(51, sendChat("hi").code);
        MessageServer.MsgInfo banAll = new MessageServer.MsgInfo();
        banAll.event = 263;
        banAll.classStatus = "1";
        vhClass.messageCallback.onEvent(banAll);
        assertEquals(50, sendChat("hi").code);
        // None of the refused sends reached the server.
        assertTrue(server.requests("chat/publish").isEmpty());
    }

    @Test
    public void getChatAndGetChatByPageReturnWhatWasSent() {
        join("760001", "live760001");
        sendChat("one");
        sendChat("two");
        Answer last = new Answer();
        // A count of 1 returns only the latest line, "two".
        vhClass.getChat(1, last);
        List<ChatServer.ChatInfo> list = (List<ChatServer.ChatInfo>) last.await().value;
        assertEquals(1, list.size());
        assertEquals("two", list.get(0).msgData.text);

        Answer page = new Answer();
        // Page 1 of size 1 holds "one", the earlier line, and the answer reports total 2 and page
        // 1.
        vhClass.getChatByPage(1, 1, page);
        list = (List<ChatServer.ChatInfo>) page.await().value;
        assertEquals("one", list.get(0).msgData.text);
        assertEquals(2, page.total);
        assertEquals(1, page.page);
    }

    @Test
    public void chatHistoryOver200IsRefusedWith52() {
        join("760001", "live760001");
        Answer answer = new Answer();
        vhClass.getChat(201, answer);
        // A count over 200 is refused with 52 by both calls before any request goes out, as the
        // empty webinar/chat log shows.
        assertEquals(52, answer.await().code);
        Answer byPage = new Answer();
        vhClass.getChatByPage(1, 201, byPage);
        assertEquals(52, byPage.await().code);
        assertTrue(server.requests("webinar/chat").isEmpty());
    }

    @Test
    public void privateChatGoesToTheGroupAndItsHistoryIsMarkedRead() throws Exception {
        join("760001", "live760001");
        ClassInfo info = vhClass.getInfo();
        Answer groups = new Answer();
        vhClass.getChatGroup(info.webinar.id, info.join.id, info.token, groups);
        // The first chat group's "to" is the peer that private chat is sent to.
        String teacher = new JSONArray((String) groups.await().value).getJSONObject(0).getString("to");
        assertEquals("100001", teacher);

        Answer sent = new Answer();
        vhClass.sendPrivateChat("A question", teacher, sent);
        assertEquals(200, sent.await().code);
        Answer history = new Answer();
        vhClass.getPrivateChat(10, 0, teacher, history);
        List<ChatServer.ChatInfo> list = (List<ChatServer.ChatInfo>) history.await().value;
        assertEquals("A question", list.get(0).msgData.text);
        assertEquals("private", list.get(0).event);
        // The read reset is awaited because it may land after the history answer.
        await(() -> server.requests("privatechat/reset-not-readmsg").size() == 1);
        assertEquals(teacher, server.requests("privatechat/reset-not-readmsg").get(0).get("to"));
    }

    @Test
    public void getMessageInfoReadsChatFramesAndHistoryItems() throws Exception {
        // Only the chat base matters here: image paths in chat are made absolute against it.
        vhClass.initExtra(server.url("api/"), server.url("yun/"), "http://127.0.0.1/chat/");
        String inner = "{\"event\":\"msg\",\"user_id\":42,\"user_name\":\"Li\",\"data\":{\"text\":\"a b&c\",\"img_list\":[\"p/1.png\"]}}";
        // With true the frame's text is URL-decoded JSON, and "p/1.png" becomes the chat base plus
        // that path.
        ChatServer.ChatInfo frame = ChatServer.getMessageInfo(new org.json.JSONObject()
                .put("text", java.net.URLEncoder.encode(inner, "UTF-8")), true);
        assertEquals("42", frame.userId);
        assertEquals("a b&c", frame.msgData.text);
        assertEquals("http://127.0.0.1/chat/p/1.png", frame.msgData.img_list.get(0));

        // With false a history item's data may be a JSON string, which is read as JSON; "to" is
        // kept.
        ChatServer.ChatInfo item = ChatServer.getMessageInfo(new org.json.JSONObject(
                "{\"event\":\"private\",\"to\":\"7\",\"data\":\"{\\\"text\\\":\\\"psst\\\"}\"}"), false);
        assertEquals("psst", item.msgData.text);
        assertEquals("7", item.to);

        // An online event's object data has no text and gives no msgData.
        ChatServer.ChatInfo online = ChatServer.getMessageInfo(new org.json.JSONObject(
                "{\"event\":\"online\",\"data\":{}}"), false);
        assertEquals(null, online.msgData);

        // Data that is not JSON becomes the text as it stands.
        ChatServer.ChatInfo plain = ChatServer.getMessageInfo(new org.json.JSONObject(
                "{\"event\":\"msg\",\"data\":\"plain text\"}"), false);
        assertEquals("plain text", plain.msgData.text);
    }
}
