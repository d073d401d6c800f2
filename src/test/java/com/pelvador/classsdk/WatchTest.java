/*
 * Drives the playback and mic classes against joined classes: WatchLive for live play, WatchVod
 * for replays, and WatchRTC for going on and off the mic and muting others. Player listeners
 * append state names or event codes to heard, and room delegate callbacks append short tags to
 * rtc. Tests wait until a list reaches the expected length, then compare its whole order. Private
 * player fields are read with field, to check that builder options and the URLs built at join
 * reach the player.
 */
package com.pelvador.classsdk;

import android.os.Bundle;

import com.pelvador.classsdk.interfaces.RequestCallback;
import com.pelvador.player.Constants;
import com.pelvador.player.MPlayer;
import com.pelvador.player.VHPlayer;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Watching live, watching a replay, going on the mic.
 */
public class WatchTest extends ClassTestBase {
    /**
     * State names, event codes as text or the word error, in the order the player listener hears
     * them.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private final VHPlayerListener playerListener = new VHPlayerListener() {
        @Override
        public void onStateChanged(Constants.State state) {
            heard.add(state.name());
        }

        @Override
        public void onEvent(int what, String msg) {
            heard.add(String.valueOf(what));
        }

        @Override
        public void onError(int what, int errorCode, String msg) {
            heard.add("error");
        }
    };

    @Test
    public void watchLiveOfAClassicClassPlaysAndTellsItsListener() throws Exception {
        join("760001", "live760001");
        // reconnectTimes 3 must reach the player's mReconnectTimes, as checked below.
        WatchLive watchLive = new WatchLive.Builder().listener(playerListener).reconnectTimes(3).build();
        watchLive.start();
        assertTrue(watchLive.isPlaying());
        watchLive.pause();
        assertEquals(Constants.State.PAUSE, watchLive.getState());
        watchLive.resume();
        watchLive.stop();
        // Waits for all four state changes, since they can arrive through the main looper after
        // the calls return.
        await(() -> heard.size() == 4);
        assertEquals("[START, PAUSE, START, STOP]", heard.toString());
        MPlayer player = (MPlayer) field(WatchLive.class, watchLive, "mOriginPlayer");
        assertEquals(3, field(VHPlayer.class, player, "mReconnectTimes"));
        // No timeout was set on the builder, so the player keeps 0.
        assertEquals(0, field(VHPlayer.class, player, "mConnectTimeout"));
        // The player's URL must be the rtmpUrl built at join.
        assertEquals(vhClass.getInfo().rtmpUrl, field(MPlayer.class, player, "mUrl"));
    }

    @Test
    public void watchLiveOfAnH5ClassStartsTheRoomsPlayer() {
        join("760002", "live760002");
        WatchLive watchLive = new WatchLive.Builder().listener(playerListener).build();
        watchLive.setDPI("720p");
        watchLive.start();
        await(() -> heard.size() == 2);
        // The H5 class reports event -273 first, then START.
        assertEquals("[-273, START]", heard.toString());
    }

    @Test
    public void watchLiveWithoutAJoinRefusesToStart() {
        try {
            // Without a join, start throws IllegalArgumentException; fail runs only if it does
            // not.
            new WatchLive.Builder().build().start();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void watchVodOfAClassicReplayPlaysSeeksAndChangesSpeed() throws Exception {
        join("760003", "replay760003");
        WatchVod watchVod = new WatchVod(RuntimeEnvironment.getApplication());
        watchVod.setListener(playerListener);
        watchVod.start();
        watchVod.seekto(5000);
        assertEquals(5000, watchVod.getPosition());
        // After the seek, the buffer position reads the same 5000 as the position.
        assertEquals(5000, watchVod.getBufferPosition());
        // setSpeed returns the speed it applied, compared here with a delta of 0.
        assertEquals(1.5f, watchVod.setSpeed(1.5f), 0);
        watchVod.pause();
        watchVod.resume();
        await(() -> heard.size() == 3);
        assertEquals("[START, PAUSE, START]", heard.toString());
        // Reads the player inside WatchVod, then its URL, which must equal the videoUrl from the
        // join.
        assertEquals(vhClass.getInfo().videoUrl, field(MPlayer.class, field(WatchVod.class, watchVod, "mOriginPlayer"), "mUrl"));
    }

    @Test
    public void watchVodOfAnH5ReplayStartsWhenReadyAndReadsItsPlayersBuffer() {
        join("760004", "replay760004");
        WatchVod watchVod = new WatchVod(RuntimeEnvironment.getApplication());
        watchVod.setListener(playerListener);
        watchVod.start();
        await(() -> heard.size() == 2);
        // The H5 replay, like the H5 live class, reports -273 before START.
        assertEquals("[-273, START]", heard.toString());
        watchVod.seekto(2000);
        // The H5 buffer position follows the seek, which ties it to the room's player rather than
        // the MPlayer.
        assertEquals(2000, watchVod.getBufferPosition());
    }

    /**
     * Room delegate tags in arrival order: connect, error, publish or unpublish.
     */
    private final List<String> rtc = new CopyOnWriteArrayList<>();

    /**
     * Only four callbacks record a tag and the rest are empty, so rtc stays short enough to
     * compare as a whole.
     */
    private Room.RoomDelegate roomDelegate() {
        return new Room.RoomDelegate() {
            public void onDidConnect(Room room, JSONObject reason) { rtc.add("connect"); }
            public void onDidError(Room room, Room.VHRoomErrorStatus status, String message) { rtc.add("error"); }
            public void onDidPublishStream(Room room, Stream stream) { rtc.add("publish"); }
            public void onDidUnPublishStream(Room room, Stream stream) { rtc.add("unpublish"); }
            public void onDidSubscribeStream(Room room, Stream stream) { }
            public void onDidUnSubscribeStream(Room room, Stream stream) { }
            public void onDidChangeStatus(Room room, Room.VHRoomStatus status) { }
            public void onDidAddStream(Room room, Stream stream) { }
            public void onDidRemoveStream(Room room, Stream stream) { }
            public void onDidUpdateOfStream(Stream stream, JSONObject data) { }
            public void onReconnect(int current, int action) { }
            public void onStreamMixed(JSONObject data) { }
        };
    }

    @Test
    public void watchRtcGoesOnAndOffTheMic() {
        join("760001", "live760001");
        // Constructing WatchRTC starts the room connection; the tests wait for connect before
        // publishing.
        WatchRTC watchRTC = new WatchRTC(RuntimeEnvironment.getApplication(), roomDelegate());
        // The one-element array lets the anonymous listener set a flag that the lambda given to
        // await can read.
        final boolean[] micUp = new boolean[1];
        watchRTC.setWatchRTCListener(new WatchRTCListener.SimpleWatchRTCListener() {
            @Override
            public void onPublishMicSuccess() {
                micUp[0] = true;
            }
        });
        await(() -> rtc.contains("connect"));
        watchRTC.publish();
        await(() -> micUp[0]);
        assertTrue(watchRTC.isPub);
        // Going on the mic posts switch-mics with status 1 for the joined user; going off posts
        // status 2.
        assertEquals("1", server.requests("webinar/switch-mics").get(0).get("status"));
        assertEquals(vhClass.getJoinId(), server.requests("webinar/switch-mics").get(0).get("target_id"));

        watchRTC.unpublish();
        await(() -> !watchRTC.isPub && rtc.contains("unpublish"));
        assertEquals("2", server.requests("webinar/switch-mics").get(1).get("status"));
    }

    @Test
    public void watchRtcReportsAFailedMicUpAndStillUnpublishes() {
        join("760001", "live760001");
        WatchRTC watchRTC = new WatchRTC(RuntimeEnvironment.getApplication(), roomDelegate());
        final List<String> micErrors = new CopyOnWriteArrayList<>();
        watchRTC.setWatchRTCListener(new WatchRTCListener.SimpleWatchRTCListener() {
            @Override
            public void onPublishMicError(String errorMsg, Bundle result) {
                micErrors.add(errorMsg);
            }
        });
        await(() -> rtc.contains("connect"));
        // Breaking the api base after connect makes the mic request fail while the room stays
        // connected.
        vhClass.initExtra(server.url("nowhere/"), server.url("yun/"), server.url("chat/"));
        watchRTC.publish();
        await(() -> micErrors.size() == 1);
        // The failed mic request leaves isPub false, yet unpublish still reaches the room.
        assertFalse(watchRTC.isPub);
        watchRTC.unpublish();
        await(() -> rtc.contains("unpublish"));
    }

    @Test
    public void watchRtcAsksForTheMicOnlyWhenItsStateChanges() {
        join("760001", "live760001");
        WatchRTC watchRTC = new WatchRTC(RuntimeEnvironment.getApplication(), roomDelegate());
        // Neither the opening unpublish nor the repeated publish sends a switch-mics request: only
        // one is recorded, though the room hears publish twice.
        watchRTC.unpublish();
        watchRTC.publish();
        await(() -> watchRTC.isPub);
        watchRTC.publish();
        // Three tags: connect, then one publish for each publish call.
        await(() -> rtc.size() == 3);
        assertEquals(1, server.requests("webinar/switch-mics").size());
        assertEquals("[connect, publish, publish]", rtc.toString());
    }

    @Test
    public void watchRtcMutesThroughTheServerAndEntersAnH5Room() {
        join("760002", "live760002");
        WatchRTC watchRTC = new WatchRTC(RuntimeEnvironment.getApplication(), roomDelegate());
        await(() -> rtc.contains("connect"));
        Answer audio = new Answer();
        // Mute calls go to the server: muteAudio posts webinar/quiet and muteVideo posts
        // webinar/frame, each with the given status and target id.
        watchRTC.muteAudio(1, "800009", audio);
        Answer video = new Answer();
        watchRTC.muteVideo(0, "800009", video);
        assertEquals(200, audio.await().code);
        assertEquals(200, video.await().code);
        assertEquals("1", server.requests("webinar/quiet").get(0).get("status"));
        assertEquals("800009", server.requests("webinar/frame").get(0).get("target_id"));

        vhClass.initExtra(server.url("nowhere/"), server.url("yun/"), server.url("chat/"));
        Answer notFound = new Answer();
        watchRTC.muteAudio(0, "800009", notFound);
        assertEquals(404, notFound.await().code);
    }

    @Test
    public void watchRtcOfAnH5RoomReportsAFailedInit() {
        join("760002", "live760002");
        // Emptying the pass token before construction makes the H5 room's init fail; the failure
        // reaches onDidError, and onDidConnect never runs.
        vhClass.getInfo().pass.token = "";
        new WatchRTC(RuntimeEnvironment.getApplication(), roomDelegate());
        await(() -> rtc.contains("error"));
        assertFalse(rtc.contains("connect"));
    }
}
