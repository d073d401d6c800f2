/*
 * Robolectric tests that check DocumentView by rendering it into a 320 x 240 bitmap and reading
 * single pixels. Each test joins a room through ClassTestBase and builds a DocumentView. It then
 * drives the view and waits, by re-rendering, until the expected colours appear. Sent commands and
 * delivered broadcasts drive the view in live rooms, and updateTime and seekTo drive it in
 * replays. The shown counter is bumped by the view's onShow callback and read inside await
 * conditions. Request counts on the test server tell whether a page image was fetched again or
 * reused.
 */
package com.pelvador.classsdk.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.pelvador.classsdk.ClassTestBase;
import com.pelvador.classsdk.service.MessageServer;
import com.pelvador.ops.VHOPS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class's document. Views are drawn for real and read back by pixel: the placeholder
 * page is a blue rectangle from (40, 40) to (280, 200) on 320 x 240.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentViewTest extends ClassTestBase {
    /**
     * The exact pixel expected inside the page. Tests compare it with ==, so any change to the
     * page image's colour or scaling must update this value.
     */
    private static final int PAGE = 0xff3b6ea5;
    /**
     * Counts onShow calls from every view that documentView() builds. JUnit makes a new instance
     * for each test, so the count starts at zero in each one.
     */
    private int shown;

    private DocumentView documentView() {
        DocumentView documentView = new DocumentView(RuntimeEnvironment.getApplication());
        documentView.setEventListener(new DocumentView.EventListener() {
            @Override
            public void onShow() {
                shown++;
            }

            @Override
            public void onDestroy() {
            }
        });
        return documentView;
    }

    /**
     * Measures and lays out at exactly 320 x 240 and draws into a new bitmap on each call, so
     * every await retry samples the view's current state. x must be below 320 and y below 240, or
     * getPixel throws.
     */
    private static int pixel(View view, int x, int y) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 240);
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /**
     * Uses thresholds instead of equality, so that blended or scaled stroke pixels still count as
     * red.
     */
    private static boolean red(int color) {
        return Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) < 60;
    }

    private static boolean blue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60 && Color.green(color) < 60;
    }

    /**
     * Puts type into the caller's object, so a type key already in fields is overwritten.
     */
    private void command(String type, JSONObject fields) throws Exception {
        sendCommand(fields.put("type", type));
    }

    @Test
    public void aClassicRoomsDocumentShowsItsPageThenFlipsAndDrawsStrokes() throws Exception {
        join("760001", "live760001");
        await(() -> states.contains(65536));
        DocumentView documentView = documentView();
        View view = documentView.getActiveView();
        // await keeps re-rendering until onShow has fired and the page centre shows the page
        // colour.
        await(() -> shown > 0 && pixel(view, 200, 150) == PAGE);

        command("flipOver", new JSONObject().put("doc", "doc760001").put("page", 2));
        command("doc_add", new JSONObject().put("data", new JSONObject().put("id", 1).put("color", 0xff0000)
                .put("lineSize", 4).put("points", new JSONArray("[[20,20],[120,80]]"))));
        // (70, 50) is the midpoint of the stroke's points (20, 20) and (120, 80): (20 + 120) / 2 =
        // 70 and (20 + 80) / 2 = 50.
        await(() -> red(pixel(view, 70, 50)));
        // Page 2 must have been fetched exactly once by the time its stroke shows.
        assertEquals(1, server.requests("doc/doc760001/2.jpg").size());
        await(() -> pixel(view, 200, 150) == PAGE);

        // With a 60000 ms delay, the deletion must not show until the main looper has advanced 60
        // s.
        documentView.setDelayTime(60000);
        int received = events.size();
        command("doc_del", new JSONObject().put("data", new JSONObject().put("id", 1)));
        // Waits until the delete has produced an event, so that it is in place before looper time
        // is advanced. Without this wait, the idling could run before the delete is scheduled.
        await(() -> events.size() > received);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // After 59 s the stroke is still drawn. One more second reaches 60000 ms, and the page
        // colour comes back.
        assertTrue(red(pixel(view, 70, 50)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PAGE, pixel(view, 70, 50));
    }

    @Test
    public void theModeMessageSwitchesBetweenDocumentAndWhiteboard() throws Exception {
        join("760001", "live760001");
        await(() -> states.contains(65536));
        View view = documentView().getActiveView();
        await(() -> pixel(view, 200, 150) == PAGE);
        // Status "1" is expected to turn the page centre white, and "0" to bring the page back.
        command("*docMode", new JSONObject().put("status", "1"));
        await(() -> pixel(view, 200, 150) == Color.WHITE);
        command("*docMode", new JSONObject().put("status", "0"));
        await(() -> pixel(view, 200, 150) == PAGE);
    }

    @Test
    public void aReleasedDocumentViewShowsItsPageAgainAfterReInit() {
        join("760001", "live760001");
        DocumentView documentView = documentView();
        await(() -> pixel(documentView.getActiveView(), 200, 150) == PAGE);
        // The same instance must show its page again after release followed by reInit.
        documentView.release();
        documentView.reInit();
        await(() -> pixel(documentView.getActiveView(), 200, 150) == PAGE);
    }

    @Test
    public void anH5RoomsDocumentIsTheRenderersView() throws Exception {
        join("760002", "live760002");
        DocumentView documentView = documentView();
        await(() -> shown == 1);
        // In this room the active view is the renderer's own DocView.
        assertTrue(documentView.getActiveView() instanceof VHOPS.DocView);

        // Keeps the first renderer, read by reflection, so that after the broadcast it can be
        // checked as detached.
        Object first = field(DocumentView.class, documentView, "vhops");
        MessageServer.MsgInfo broadcast = new MessageServer.MsgInfo();
        // An event 280 broadcast with sync_doc 1 is expected to raise shown from 1 to 3. It is
        // also expected to leave the first renderer, and leave sets that renderer's listener to
        // null.
        broadcast.event = 280;
        broadcast.sync_doc = 1;
        deliver(broadcast);
        await(() -> shown == 3);
        assertNull(field(VHOPS.class, first, "mListener"));
    }

    @Test
    public void aReplaysDocumentFollowsThePlaybackTimeAndSeeks() {
        join("760003", "replay760003");
        DocumentView documentView = documentView();
        View view = documentView.getActiveView();
        // At 3500 ms, page 1 is expected to be fetched twice and shown with a red stroke over it.
        documentView.updateTime(3500);
        await(() -> server.requests("doc/doc760003/1.jpg").size() == 2 && red(pixel(view, 70, 50))
                && pixel(view, 200, 150) == PAGE);

        // At 8500 ms a blue stroke is expected on white, with page 2 fetched only once.
        documentView.updateTime(8500);
        await(() -> blue(pixel(view, 50, 25)));
        assertEquals(1, server.requests("doc/doc760003/2.jpg").size());
        assertEquals(Color.WHITE, pixel(view, 200, 150));

        // Seeking back to 3500 ms fetches page 1 a third time and redraws its stroke. Page 2 is
        // not fetched again.
        documentView.seekTo(3500);
        await(() -> server.requests("doc/doc760003/1.jpg").size() == 3 && pixel(view, 200, 150) == PAGE);
        assertTrue(red(pixel(view, 70, 50)));
        assertEquals(1, server.requests("doc/doc760003/2.jpg").size());
    }
}
