/*
 * Draws a non-H5 class's document or whiteboard: live or replay MsgInfo events come in through
 * setStep, which changes the page or one of two stroke lists, and onDraw paints the current mode
 * from that state. For a replay the constructor loads the timed messages once; updateTime then
 * applies them forward and seekTo rebuilds from the start, with mPlaybackIndex counting how many
 * are applied. Network answers are posted to the main looper before they touch any field.
 */
package com.pelvador.classsdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.pelvador.classsdk.ClassInfo;
import com.pelvador.classsdk.VHAPI;
import com.pelvador.classsdk.VHClass;
import com.pelvador.classsdk.data.PlaybackDocumentDataSource;
import com.pelvador.classsdk.data.RemotePlaybackDocumentDataSource;
import com.pelvador.classsdk.service.IConnectService;
import com.pelvador.classsdk.service.MessageServer;
import com.pelvador.classsdk.utils.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Flash 文档，非 H5 课堂的文档与白板
 * <p>
 * Document mode shows the page image of the last page flip with the strokes drawn on it;
 * whiteboard mode a blank board with its own strokes. For a replay the timed document messages
 * are loaded once and applied as updateTime and seekTo move.
 */
public class FlashDocumentView extends View {
    private static final String TAG = FlashDocumentView.class.getSimpleName();

    // 当前页图片，图片加载前为 null
    Bitmap mSaveDocumentBitmap;
    /**
     * URL of the latest page flip; an image load only lands if its URL still matches this when it
     * is delivered.
     */
    private String mPageUrl;
    /**
     * Strokes on the current document page, cleared on each flip; board strokes are kept apart so
     * switching modes shows each set intact.
     */
    private List<MessageServer.Step> mDocSteps = new ArrayList<>();
    private List<MessageServer.Step> mBoardSteps = new ArrayList<>();
    /**
     * Starts in document mode; seekTo returns to it because a replay rebuilds the mode from its
     * switch messages.
     */
    private int mDrawMode = DocumentView.DRAW_MODE_DOCUMENT;
    private DocumentView.EventListener mEventListener;
    private Handler mDelivery = new Handler(Looper.getMainLooper());
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 回放文档消息
    private List<MessageServer.MsgInfo> mPlaybackMessages;
    /**
     * Count of replay messages already applied, which is also the index of the next one; only
     * seekTo moves it back.
     */
    private int mPlaybackIndex = 0;
    /**
     * Last time given to updateTime, kept so a message list that arrives later can catch up to it.
     */
    private long mPlaybackTime = 0;

    public FlashDocumentView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        ClassInfo info = VHClass.getInstance().getInfo();
        // Only a replay class with a message URL loads playback data; otherwise updateTime and
        // seekTo find no list and apply nothing.
        if (info.webinar.type == Constant.CLASS_STATUS_BACK && !TextUtils.isEmpty(info.record.msg_url)) {
            new RemotePlaybackDocumentDataSource().getDocumentList(info, new PlaybackDocumentDataSource.LoadDocumentCallback() {
                @Override
                public void onLoaded(ClassInfo classInfo, List<MessageServer.MsgInfo> info) {
                    mPlaybackMessages = info;
                    // Applies at once everything up to the time already reached while the list was
                    // loading.
                    updateTime(mPlaybackTime);
                }

                @Override
                public void onDataNotAvailable(String msg) {
                    Log.e(TAG, "playback document: " + msg);
                }
            });
        }
    }

    /**
     * Applies one document event: a page flip, document strokes add / delete / clear, or
     * whiteboard start / add / delete / clear.
     */
    public void setStep(MessageServer.MsgInfo info) {
        switch (info.event) {
            case IConnectService.EVENT_CHANGEDOC:
                loadPage(info.pptUrl);
                break;
            case IConnectService.EVENT_PAINTDOC:
                addStep(mDocSteps, info.step);
                break;
            case IConnectService.EVENT_DELETEDOC:
                removeStep(mDocSteps, info.step);
                break;
            case IConnectService.EVENT_CLEARDOC:
                mDocSteps.clear();
                break;
            case IConnectService.EVENT_INITBOARD:
            case IConnectService.EVENT_CLEARBOARD:
                mBoardSteps.clear();
                break;
            case IConnectService.EVENT_PAINTBOARD:
                addStep(mBoardSteps, info.step);
                break;
            case IConnectService.EVENT_DELETEBOARD:
                removeStep(mBoardSteps, info.step);
                break;
        }
        // Redraws even for events outside the switch, which leave the state unchanged.
        invalidate();
    }

    private void addStep(List<MessageServer.Step> steps, MessageServer.Step step) {
        // Events that carried no stroke data change nothing.
        if (step != null) {
            steps.add(step);
        }
    }

    private void removeStep(List<MessageServer.Step> steps, MessageServer.Step step) {
        if (step == null) return;
        Iterator<MessageServer.Step> iterator = steps.iterator();
        while (iterator.hasNext()) {
            // Matches on id alone and removes every stroke with that id, not just the first.
            if (iterator.next().id == step.id) {
                iterator.remove();
            }
        }
    }

    /**
     * A new page starts without strokes. Only the image of the latest page flip is shown, whatever
     * order the loads finish in.
     */
    private void loadPage(final String url) {
        mPageUrl = url;
        // Strokes are cleared at once, while the old image stays until the new one is delivered.
        mDocSteps.clear();
        // An empty URL still clears the strokes and, having changed mPageUrl, discards any load
        // still pending.
        if (TextUtils.isEmpty(url)) return;
        VHAPI.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "load page failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        // An undecodable body gives a null bitmap and keeps the previous page; the
                        // URL check runs here on the main looper so it compares against the latest
                        // flip.
                        if (bitmap == null || !url.equals(mPageUrl)) return;
                        mSaveDocumentBitmap = bitmap;
                        invalidate();
                        if (mEventListener != null) {
                            // onShow fires for every page image shown, not just the first.
                            mEventListener.onShow();
                        }
                    }
                });
            }
        });
    }

    public void updateDrawMode(int mode) {
        mDrawMode = mode;
        invalidate();
    }

    public void setEventListener(DocumentView.EventListener eventListener) {
        mEventListener = eventListener;
    }

    public void resetView() {
        mSaveDocumentBitmap = null;
        mPageUrl = null;
        mDocSteps.clear();
        mBoardSteps.clear();
        invalidate();
    }

    /**
     * Applies, in order, the replay's document messages up to time that are not applied yet.
     */
    public void updateTime(long time) {
        mPlaybackTime = time;
        if (mPlaybackMessages == null) return;
        // Example: messages at 0, 1500 and 4000 with updateTime(2000) apply the first two and
        // leave the index at 2, then updateTime(5000) applies the third. A smaller time applies
        // nothing and undoes nothing; going back needs seekTo.
        while (mPlaybackIndex < mPlaybackMessages.size() && mPlaybackMessages.get(mPlaybackIndex).time <= time) {
            MessageServer.MsgInfo info = mPlaybackMessages.get(mPlaybackIndex++);
            if (info.event == IConnectService.EVENT_CLASS_DOC_SWITCH) {//文档/白板模式 "1:白板，0:文档"
                // Any classStatus other than "0", null included, selects the whiteboard.
                updateDrawMode("0".equals(info.classStatus) ? DocumentView.DRAW_MODE_DOCUMENT : DocumentView.DRAW_MODE_WHITEBOARD);
            } else {
                setStep(info);
            }
        }
    }

    /**
     * Starts the replay's document over and applies all its messages up to time.
     */
    public void seekTo(long time) {
        // Clears image, page URL and both stroke lists so replaying from index 0 does not draw
        // strokes twice.
        resetView();
        mDrawMode = DocumentView.DRAW_MODE_DOCUMENT;
        mPlaybackIndex = 0;
        updateTime(time);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The white background is painted in both modes; whiteboard strokes are drawn unscaled, in
        // view coordinates.
        canvas.drawColor(Color.WHITE);
        if (mDrawMode == DocumentView.DRAW_MODE_WHITEBOARD) {
            drawSteps(canvas, mBoardSteps);
            return;
        }
        canvas.save();
        if (mSaveDocumentBitmap != null) {
            // 页面按比例缩放到视图内，笔迹使用页面坐标
            float scale = Math.min(getWidth() / (float) mSaveDocumentBitmap.getWidth(),
                    getHeight() / (float) mSaveDocumentBitmap.getHeight());
            // Example: a 1600x900 page in a 1080x720 view gives min(0.675, 0.8) = 0.675, so the
            // whole page fits and a stroke point at page x 1000 lands at view x 675.
            canvas.scale(scale, scale);
            canvas.drawBitmap(mSaveDocumentBitmap, 0, 0, null);
        }
        // Document strokes are drawn even before the page image arrives, then at scale 1.
        drawSteps(canvas, mDocSteps);
        canvas.restore();
    }

    /**
     * A stroke is its points joined as a line or, without points, a line from sPoint to tPoint.
     */
    private void drawSteps(Canvas canvas, List<MessageServer.Step> steps) {
        for (MessageServer.Step step : steps) {
            // OR with opaque black sets the alpha byte to full, so a plain RGB color such as 255
            // draws as opaque 0xFF0000FF rather than invisible.
            mPaint.setColor(Color.BLACK | step.color);
            // lineSize is in the same coordinates as the points, so on a document page it scales
            // with the page.
            mPaint.setStrokeWidth(step.lineSize);
            if (step.points != null) {
                Path path = new Path();
                path.moveTo((float) step.points.get(0).x, (float) step.points.get(0).y);
                for (int i = 1; i < step.points.size(); i++) {
                    path.lineTo((float) step.points.get(i).x, (float) step.points.get(i).y);
                }
                canvas.drawPath(path, mPaint);
            } else if (step.sPoint != null && step.tPoint != null) {
                canvas.drawLine((float) step.sPoint.x, (float) step.sPoint.y,
                        (float) step.tPoint.x, (float) step.tPoint.y, mPaint);
            }
        }
    }
}
