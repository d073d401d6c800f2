/*
 * Gives each Robolectric test a fresh ClassServer and the VHClass singleton pointed at it, then
 * leaves the class and closes the server after the test. SDK answers come back on OkHttp threads
 * and are posted to the main looper, so tests block in await, which idles that looper every 5 ms
 * until a condition holds or 15 seconds pass. Answer implements every SDK callback interface the
 * tests use, so one type records the code and value of any request. The events and states lists
 * collect what the shared ClassCallback hears.
 */
package com.pelvador.classsdk;

import android.os.Looper;

import com.pelvador.classsdk.data.model.InterstitialInfo;
import com.pelvador.classsdk.data.model.SeriesClassInfo;
import com.pelvador.classsdk.interfaces.ClassCallback;
import com.pelvador.classsdk.interfaces.ClassInfoCallback;
import com.pelvador.classsdk.interfaces.InterstitialInfoCallback;
import com.pelvador.classsdk.interfaces.JSONCallback;
import com.pelvador.classsdk.interfaces.RequestCallback;
import com.pelvador.classsdk.interfaces.SeriesClassJoinCallback;
import com.pelvador.classsdk.interfaces.SeriesClassListCallback;
import com.pelvador.classsdk.service.ChatServer;
import com.pelvador.classsdk.service.MessageServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import classserver.ClassServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the class server stand-in on 127.0.0.1 and points the SDK at it, as an app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClassTestBase {
    /**
     * Recreated before each test, so the requests one test records never show up in another.
     */
    protected ClassServer server;
    /**
     * After leaveClass, getInstance hands out a different object, as the leave test checks, so
     * this reference then points at the old instance.
     */
    protected VHClass vhClass;
    /** Room events and socket states that reached a ClassCallback. */
    protected final List<MessageServer.MsgInfo> events = new CopyOnWriteArrayList<>();
    /**
     * Holds the what codes passed to onEvent; join tests wait here for code 65536.
     */
    protected final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Registered in startServer; errors reaching it are dropped, so tests read errors from the
     * Answer passed to each request.
     */
    protected final ClassCallback classCallback = new ClassCallback() {
        @Override
        public void onEvent(int what, String msg) {
            states.add(what);
        }

        @Override
        public void onMessageReceived(MessageServer.MsgInfo msg) {
            events.add(msg);
        }

        @Override
        public void onError(int code, String msg) {
        }
    };

    /** A chat listener that keeps what it receives. */
    protected static class ChatListener implements ChatServer.Callback {
        /**
         * Copy-on-write list and volatile flag, because callbacks can run on other threads while
         * the test thread polls them in await.
         */
        public final List<ChatServer.ChatInfo> received = new CopyOnWriteArrayList<>();
        public volatile boolean connected;

        @Override
        public void onChatServerConnected() {
            connected = true;
        }

        @Override
        public void onConnectFailed(String reason) {
        }

        @Override
        public void onChatMessageReceived(ChatServer.ChatInfo message) {
            received.add(message);
        }

        @Override
        public void onChatServerClosed() {
        }
    }

    /** Reads a private field that no accessor shows. */
    protected static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on type itself, so callers pass the declaring
        // class, as WatchTest passes VHPlayer to read mReconnectTimes of an MPlayer.
        Field field = type.getDeclaredField(name);
        // Lifts the private access check so get can read the value; a wrong name throws
        // NoSuchFieldException.
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Feeds an event to VHClass as the message socket does; true when the callbacks got it. */
    protected boolean deliver(MessageServer.MsgInfo info) {
        // The count is read right after onEvent returns, so only events appended during that call
        // make the result true.
        int before = events.size();
        // Calls the package-visible messageCallback directly, without any socket.
        vhClass.messageCallback.onEvent(info);
        return events.size() > before;
    }

    @Before
    public void startServer() throws IOException {
        server = new ClassServer();
        vhClass = VHClass.getInstance();
        // init sets the app key and secret; initExtra then sends the api, yun and chat base URLs
        // to this test's server.
        vhClass.init(RuntimeEnvironment.getApplication(), "key", "secret");
        vhClass.initExtra(server.url("api/"), server.url("yun/"), server.url("chat/"));
        vhClass.addClassCallback(classCallback);
    }

    @After
    public void stopServer() throws IOException {
        // Uses getInstance rather than the field, so the current singleton is left even after a
        // test has already left and a new instance exists.
        VHClass.getInstance().leaveClass();
        server.close();
    }

    /**
     * Uses a fixed device id and nickname; the returned Answer's code is 200 on success, otherwise
     * the error the join reported.
     */
    protected Answer join(String classId, String password) {
        Answer answer = new Answer();
        vhClass.joinClass(classId, "device-1", "Student Zhang", password, answer);
        return answer.await();
    }

    /**
     * Sends a room command on the class's message sockets, as a teacher's console does.
     */
    protected void sendCommand(JSONObject command) {
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "cmd");
        // Reads the joined class's message token, so this is called only after a successful join.
        params.put("token", vhClass.getInfo().message.token);
        params.put("msg", command.toString());
        Answer answer = new Answer();
        // asOkHttpCallback turns the raw OkHttp reply into an Answer whose value is the body text.
        VHAPI.post("webinar/sendmsg", "", params, answer.asOkHttpCallback());
        answer.await();
    }

    /**
     * Idles the main looper, where answers from OkHttp threads are posted, until done.
     */
    protected static void await(Callable<Boolean> done) {
        try {
            // Each pass checks done, fails once 15000 ms have passed, idles the main looper, then
            // sleeps 5 ms before checking again.
            for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(5)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                // Runs the tasks posted to the main looper; until they run, callbacks the SDK
                // posts there never fire and done stays false.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // Only exceptions from done or the sleep land here; the timeout AssertionError is an
            // Error, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /**
     * Any of the SDK's request callbacks: code is 200 on success, value what it delivered.
     */
    protected static class Answer implements RequestCallback, JSONCallback, ClassInfoCallback,
            InterstitialInfoCallback, SeriesClassListCallback, SeriesClassJoinCallback, ChatServer.ChatRecordCallback {
        /**
         * Set in answer only after value, so a thread that sees done true also sees the value.
         */
        public volatile boolean done;
        /**
         * Changed only by onError, so every success path leaves 200.
         */
        public volatile int code = 200;
        public volatile Object value;
        /**
         * Filled only by the series login callback, which delivers a token and a list; value then
         * holds the token.
         */
        public volatile Object list;
        /**
         * total and page come from a chat record load.
         */
        public volatile int total;
        public volatile int page;

        /**
         * Returns this so a call can chain, as in join(...).code.
         */
        public Answer await() {
            ClassTestBase.await(() -> done);
            return this;
        }

        private void answer(Object value) {
            this.value = value;
            done = true;
        }

        @Override
        public void onSuccess() {
            // A plain success leaves value null and code 200.
            answer(null);
        }

        @Override
        public void onSuccess(String json) {
            answer(json);
        }

        @Override
        public void onSuccess(ClassInfo.Webinar data) {
            answer(data);
        }

        @Override
        public void onSuccess(InterstitialInfo info) {
            answer(info);
        }

        @Override
        public void onSuccess(List<SeriesClassInfo> classInfos) {
            answer(classInfos);
        }

        @Override
        public void onSuccess(String token, List<SeriesClassInfo> classInfos) {
            list = classInfos;
            answer(token);
        }

        @Override
        public void onDataLoaded(int total, int page, List<ChatServer.ChatInfo> chatList) {
            this.total = total;
            this.page = page;
            answer(chatList);
        }

        @Override
        public void onError(int code, String msg) {
            // Stored before answer sets done, so a waiter reads the error code rather than 200.
            this.code = code;
            answer(msg);
        }

        okhttp3.Callback asOkHttpCallback() {
            return new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // A transport failure becomes code -1, with the exception message as value.
                    onError(-1, e.getMessage());
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    // Any HTTP status counts as success here: the body text becomes value and code
                    // stays 200.
                    answer(response.body().string());
                }
            };
        }
    }
}
