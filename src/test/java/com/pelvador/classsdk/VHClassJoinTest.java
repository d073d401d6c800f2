/*
 * Exercises VHClass from setup to leave: keys and initialization, class lookup, series listing and
 * login, joins of classic and H5 live classes and replays, the state getters and leaveClass. The
 * class id picks a fixture on ClassServer, as the assertions show: 760001 and 760002 are live
 * classes, 760003 and 760004 are replays, 760005 is a series and 999999 is unknown. The passwords
 * follow the class ids.
 */
package com.pelvador.classsdk;

import com.pelvador.classsdk.data.model.SeriesClassInfo;
import com.pelvador.classsdk.service.MessageServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import classserver.ClassServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Set up, look up, series, joins of every kind, state and leave.
 */
public class VHClassJoinTest extends ClassTestBase {

    /**
     * Uses a fixed device id and blocks until the info callback answers.
     */
    private Answer getClassInfo(String classId) {
        Answer answer = new Answer();
        vhClass.getClassInfo(classId, "device-1", answer);
        return answer.await();
    }

    @Test
    public void initAndInitExtraLetRequestsReachTheServer() {
        assertTrue(vhClass.isInitialized());
        assertEquals(200, getClassInfo("760001").code);
    }

    @Test
    public void requestsWithoutKeysAreRefusedWith10() {
        // Re-initializing with an empty key and secret clears isInitialized, and both lookup and
        // join then end with code 10.
        vhClass.init(RuntimeEnvironment.getApplication(), "", "");
        assertFalse(vhClass.isInitialized());
        assertEquals(10, getClassInfo("760001").code);
        assertEquals(10, join("760001", "live760001").code);
        // No webinar/info request reached the server, so the refusal comes before any network
        // call.
        assertTrue(server.requests("webinar/info").isEmpty());
    }

    @Test
    public void getClassInfoGivesTheWebinarOrTheServersError() {
        ClassInfo.Webinar webinar = (ClassInfo.Webinar) getClassInfo("760001").value;
        assertEquals("Classic live class", webinar.subject);
        assertEquals(1, webinar.type);
        // For an unknown id, the server's own error code arrives through onError.
        assertEquals(ClassServer.CODE_NO_CLASS, getClassInfo("999999").code);
    }

    @Test
    public void getSeriesClassInfoListsTheResources() {
        Answer answer = new Answer();
        vhClass.getSeriesClassInfo("760005", answer);
        List<SeriesClassInfo> list = (List<SeriesClassInfo>) answer.await().value;
        assertEquals(2, list.size());
        assertEquals("760001", list.get(0).getResource_id());
        assertEquals(1, list.get(1).getResource_type());
        assertEquals("r760004", list.get(1).getRecord_id());

        // With the api base on an unserved path the server answers 404, and the SDK passes that
        // status on as the error code.
        vhClass.initExtra(server.url("nowhere/"), server.url("yun/"), server.url("chat/"));
        Answer notFound = new Answer();
        vhClass.getSeriesClassInfo("760005", notFound);
        assertEquals(404, notFound.await().code);
    }

    @Test
    public void loginSeriesClassGivesTheTokenOrRefusesAWrongPassword() {
        Answer answer = new Answer();
        vhClass.loginSeriesClass("760005", "device-1", "Student Zhang", "series760005", "", answer);
        // On success, value holds the series token and list holds the series resources, both set
        // by the two-argument onSuccess.
        assertFalse(((String) answer.await().value).isEmpty());
        assertEquals(2, ((List<?>) answer.list).size());

        Answer wrong = new Answer();
        vhClass.loginSeriesClass("760005", "device-1", "Student Zhang", "nope", "", wrong);
        assertEquals(ClassServer.CODE_PASSWORD, wrong.await().code);
    }

    @Test
    public void joinOfAClassicLiveClassFillsTheInfoReportsAndOpensTheMessageSocket() throws IOException {
        assertEquals(200, join("760001", "live760001").code);
        ClassInfo info = vhClass.getInfo();
        assertFalse(info.isH5Webinar);
        assertEquals(info.join.id, vhClass.getJoinId());
        assertFalse(info.token.isEmpty());
        // The play URL is built on the api base with the class id first and the join id and bu=2
        // last.
        assertTrue(info.rtmpUrl.contains("/api/dispatch_play?webinar_id=760001&"));
        assertTrue(info.rtmpUrl.endsWith("&uid=" + info.join.id + "&bu=2"));
        // For this live class biz_des01 is 2; the replay test below gets 1 from the record's
        // course type.
        assertEquals(2, vhClass.getDataReport().optInt("biz_des01"));
        assertEquals(info.join.id, vhClass.getDataReport().optString("uid"));
        // Waits until the shared ClassCallback reports state 65536 after the join.
        await(() -> states.contains(65536));
        // writeObject throws if anything reachable from the join info is not Serializable, so this
        // line fails the test in that case.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info.join);
    }

    @Test
    public void joinOfAnH5LiveClassTakesThePassInfoAndJoinsIm() {
        assertEquals(200, join("760002", "live760002").code);
        ClassInfo info = vhClass.getInfo();
        assertTrue(info.isH5Webinar);
        assertEquals("room760002", info.pass.room_id);
        assertEquals("inav760002", info.pass.inav_id);
        assertFalse(info.pass.token.isEmpty());
        // An H5 join builds no data report, so getDataReport is null.
        assertNull(vhClass.getDataReport());
        await(() -> states.contains(65536));
    }

    @Test
    public void anH5JoinFailsWhenThePassInfoCannotBeFetched() throws IOException {
        // Binds a free loopback port and closes it at once, so connections to that port are
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // Only the yun base points at the closed port while the api base still works, so the H5
        // join fails with -1.
        vhClass.initExtra(server.url("api/"), "http://127.0.0.1:" + closed.getLocalPort() + "/yun/", server.url("chat/"));
        assertEquals(-1, join("760002", "live760002").code);
    }

    @Test
    public void joinsAreRefusedForAWrongPasswordOrAnUnknownClass() {
        assertEquals(ClassServer.CODE_PASSWORD, join("760001", "nope").code);
        assertEquals(ClassServer.CODE_NO_CLASS, join("999999", "live760001").code);
        // After failed joins, the class status stays at -1, its value before any join.
        assertEquals(-1, vhClass.getClassStatus());
    }

    @Test
    public void joinOfAReplayTakesTheRecordAndItsVideoUrl() {
        assertEquals(200, join("760003", "replay760003").code);
        ClassInfo info = vhClass.getInfo();
        // A replay join reports status 3, against 1 for a live class.
        assertEquals(3, vhClass.getClassStatus());
        assertFalse(info.isH5Webinar);
        assertEquals("r760003", info.record.vod_id);
        assertTrue(info.videoUrl.contains("/api/dispatch_replay?webinar_id=760003&"));
        // The replay URL ends with a record path built from vod_id r760003.
        assertTrue(info.videoUrl.endsWith("&uri=record/r760003.mp4&bu=2"));
    }

    @Test
    public void getRecordClassInfoMakesAResourceType2ReplayH5() {
        assertEquals(200, join("760004", "replay760004").code);
        ClassInfo info = vhClass.getInfo();
        assertTrue(info.isH5Webinar);
        // This replay is marked H5, with play_type 0 and pass info filled in.
        assertEquals(0, info.record.play_type);
        assertEquals("room760004", info.pass.room_id);
    }

    @Test
    public void dataReportTakesTheRecordsCourseTypeOverTheWebinars() {
        join("760003", "replay760003");
        // The webinar's course_type is 2 yet biz_des01 is 1, so the report takes the record's
        // value; biz_id is the class id.
        assertEquals(2, vhClass.getInfo().webinar.course_type);
        assertEquals(1, vhClass.getDataReport().optInt("biz_des01"));
        assertEquals("760003", vhClass.getDataReport().optString("biz_id"));
    }

    @Test
    public void joinSeriesClassJoinsAReplayResourceWithTheSeriesToken() {
        Answer login = new Answer();
        vhClass.loginSeriesClass("760005", "device-1", "Student Zhang", "series760005", "", login);
        String token = (String) login.await().value;
        Answer answer = new Answer();
        // Passes the token from loginSeriesClass, with resource 760004 and series 760005; the
        // three null arguments are passed as given.
        vhClass.joinSeriesClass("1", "760004", token, "760005", "device-1", "Student Zhang", "", null, null, null, answer);
        assertEquals(200, answer.await().code);
        ClassInfo info = vhClass.getInfo();
        assertEquals(3, info.webinar.type);
        assertEquals("r760004", info.record.vod_id);
        assertTrue(info.isH5Webinar);
        // The record lookup is made under the series id, not the resource id.
        assertEquals("760005", server.requests("webinar/class-info-record").get(0).get("webinar_id"));
    }

    @Test
    public void stateGettersFollowTheJoin() {
        // Before a join: no join id, status -1, an empty doc mode and no default document.
        assertNull(vhClass.getJoinId());
        assertEquals(-1, vhClass.getClassStatus());
        assertEquals("", vhClass.getDocMode());
        assertNull(vhClass.getDefaultDocument());

        join("760001", "live760001");
        assertEquals(1, vhClass.getClassStatus());
        assertEquals("0", vhClass.getDocMode());
        assertTrue(vhClass.getIsHand());
        MessageServer.MsgInfo document = vhClass.getDefaultDocument();
        assertEquals(6, document.event);
        assertEquals(1, document.page);
        // The page URL joins the server's doc path, the doc760001 folder and page 1 as 1.jpg.
        assertEquals(server.url("doc") + "/doc760001/1.jpg", document.pptUrl);
    }

    @Test
    public void leaveClassDropsTheClass() {
        join("760001", "live760001");
        ClassInfo info = vhClass.getInfo();
        vhClass.leaveClass();
        // leaveClass drops the singleton, so getInstance builds a new VHClass with no join state.
        VHClass fresh = VHClass.getInstance();
        assertNotEquals(vhClass, fresh);
        assertEquals(-1, fresh.getClassStatus());
        assertNull(fresh.getJoinId());
        assertNotEquals(info, fresh.getInfo());
        Answer answer = new Answer();
        fresh.sendChat("hello", answer);
        // The new instance has no join, so sending chat ends with code 12, as signIn does before a
        // join.
        assertEquals(12, answer.await().code);
    }
}
