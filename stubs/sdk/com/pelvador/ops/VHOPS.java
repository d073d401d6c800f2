/*
 * Both constructors only create the view and keep the channel id. join posts KEY_OPERATE /
 * TYPE_ACTIVE to whichever listener is set when the post runs, so a leave before then drops the
 * event.
 */
package com.pelvador.ops;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the maker's H5 document renderer (a closed SDK, a renderer): it renders no
 * document. join reports KEY_OPERATE / TYPE_ACTIVE to its listener later on the main looper, and
 * its view shows one solid placeholder shape.
 */
public class VHOPS {
    public static final String KEY_OPERATE = "operate";
    public static final String TYPE_ACTIVE = "active";
    public static final String TYPE_CREATE = "create";
    public static final String TYPE_DESTROY = "destroy";
    public static final String TYPE_SWITCHOFF = "switchoff";
    public static final String TYPE_SWITCHON = "switchon";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final DocView mView;
    private final String mChannelId;
    private EventListener mListener;
    private boolean mEditable;
    private int mDelayTime;
    private long mTime;
    private String mCuePoint;

    /**
     * A live document channel.
     */
    public VHOPS(Context context, String channelId, String roomId, String token, boolean live) {
        mView = new DocView(context);
        mChannelId = channelId;
    }

    /**
     * A replay's document.
     */
    public VHOPS(Context context, String vodId, String channelId) {
        mView = new DocView(context);
        mChannelId = channelId;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public void join() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onEvent(KEY_OPERATE, TYPE_ACTIVE, "");
                }
            }
        });
    }

    public void leave() {
        mListener = null;
    }

    public DocView getActiveView() {
        return mView;
    }

    public void setDealTime(int delayTime) {
        mDelayTime = delayTime;
    }

    public void seekTo(long time) {
        mTime = time;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void setCue_point(String cuePoint) {
        mCuePoint = cuePoint;
    }

    public interface EventListener {
        void onEvent(String key, String type, String msg);

        void onError(int errorCode, int subCode, String msg);
    }

    /**
     * The placeholder document view: a light grey page.
     */
    public static class DocView extends View {
        public DocView(Context context) {
            super(context);
        }

        public void clear() {
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.LTGRAY);
        }
    }
}
