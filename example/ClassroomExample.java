/*
 * Runs one pass through the class SDK as an app would, against a local ClassServer: init with the
 * server's three base URLs, fetch the class info, join, open chat and send a line, start live
 * playback, show a document view, then leave and close. Callbacks only write to the result, chat
 * and shown fields. The await helper idles the main looper until the field it watches changes, so
 * each step finishes before the next one begins.
 */
import android.app.Application;
import android.os.Looper;

import com.pelvador.classsdk.ClassInfo;
import com.pelvador.classsdk.VHClass;
import com.pelvador.classsdk.WatchLive;
import com.pelvador.classsdk.interfaces.ClassInfoCallback;
import com.pelvador.classsdk.interfaces.RequestCallback;
import com.pelvador.classsdk.service.ChatServer;
import com.pelvador.classsdk.widget.DocumentView;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import classserver.ClassServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's one example: an app's part, run under Robolectric (the Android host) against the
 * class server stand-in of stubs/server on 127.0.0.1. See the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomExample {
    /**
     * Built up by the chat callbacks as they run on the main looper; the two awaits below read its
     * content to tell how far chat has got.
     */
    private final StringBuilder chat = new StringBuilder();
    /**
     * Holds the one pending answer; each callback sets it and print consumes it, so only one
     * request may be outstanding between prints.
     */
    private String result;
    private boolean shown;

    @Test
    public void run() throws Exception {
        ClassServer server = new ClassServer();
        Application app = RuntimeEnvironment.getApplication();
        VHClass vhClass = VHClass.getInstance();
        // init and initExtra come before any request: initExtra gives VHAPI the three base URLs,
        // each ending in "/", that later paths are appended to.
        vhClass.init(app, "example-key", "example-secret");
        vhClass.initExtra(server.url("api/"), server.url("yun/"), server.url("chat/"));

        vhClass.getClassInfo("760001", "example-device", new ClassInfoCallback() {
            @Override
            public void onSuccess(ClassInfo.Webinar data) {
                result = "class " + data.id + ": " + data.subject + ", type " + data.type;
            }

            @Override
            public void onError(int code, String msg) {
                result = "class error " + code + " " + msg;
            }
        });
        print();

        vhClass.joinClass("760001", "example-device", "Student Zhang", "live760001", requestCallback("joined"));
        print();
        // Read only after print returns, when the join answer has already run on the main looper.
        System.out.println("join id " + vhClass.getJoinId() + ", class status " + vhClass.getClassStatus());

        vhClass.joinChat(new ChatServer.Callback() {
            @Override
            public void onChatServerConnected() {
                chat.append("chat connected; ");
            }

            @Override
            public void onConnectFailed(String reason) {
                chat.append("chat failed: ").append(reason).append("; ");
            }

            @Override
            public void onChatMessageReceived(ChatServer.ChatInfo message) {
                chat.append("chat from ").append(message.user_name).append(": ").append(message.msgData.text);
            }

            @Override
            public void onChatServerClosed() {
            }
        });
        // Waits for the first chat callback, connected or failed, before sending; the second await
        // then waits for the sent line to come back as a received message.
        await(() -> chat.length() > 0);
        vhClass.sendChat("Hello, class", requestCallback("chat sent"));
        print();
        await(() -> chat.indexOf("chat from") >= 0);
        System.out.println(chat);

        WatchLive watchLive = new WatchLive.Builder().listener(new VHPlayerListener() {
            @Override
            public void onStateChanged(Constants.State state) {
                result = "player state " + state;
            }

            @Override
            public void onEvent(int what, String msg) {
            }

            @Override
            public void onError(int what, int errorCode, String msg) {
                result = "player error " + errorCode + " " + msg;
            }
        }).reconnectTimes(2).build();
        // The listener's onStateChanged and onError write to result, so the print after start
        // shows the first state or error.
        watchLive.start();
        print();

        DocumentView documentView = new DocumentView(app);
        documentView.setEventListener(new DocumentView.EventListener() {
            @Override
            public void onShow() {
                shown = true;
            }

            @Override
            public void onDestroy() {
            }
        });
        // Waits for the view's onShow before asking which inner view is active.
        await(() -> shown);
        System.out.println("document view " + documentView.getActiveView().getClass().getSimpleName() + " shows its page");

        // Playback stops before leaving, and the class status is read again afterwards to show the
        // change.
        watchLive.stop();
        vhClass.leaveClass();
        System.out.println("left the class, class status " + VHClass.getInstance().getClassStatus());
        server.close();
    }

    private RequestCallback requestCallback(final String done) {
        return new RequestCallback() {
            @Override
            public void onSuccess() {
                result = done;
            }

            @Override
            public void onError(int code, String msg) {
                result = "error " + code + " " + msg;
            }
        };
    }

    /**
     * Waits for the pending answer, then prints it.
     */
    private void print() throws Exception {
        await(() -> result != null);
        System.out.println(result);
        // Cleared so the next print waits for a fresh answer instead of printing this one again.
        result = null;
    }

    /**
     * Answers arrive on OkHttp threads and are posted to the main looper: idle it until done.
     */
    private void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms against a 5000 ms deadline and checks the condition before each wait,
        // so a condition that already holds returns at once without idling.
        for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
            // The test itself runs on the main looper's thread, so callbacks posted to it run only
            // when it is idled here; without this the awaited field would never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
