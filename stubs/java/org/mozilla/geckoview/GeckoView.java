/*
 * Stand-in for GeckoView's view. It renders no page: it shows the session's address on a plain
 * background, and captures what it shows into a bitmap of its size.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GeckoView(Context context) { this(context, null); }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public GeckoSession getSession() { return session; }

    public void setSession(GeckoSession session) {
        this.session = session;
        invalidate();
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        invalidate();
        return released;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        String uri = session == null ? null : session.getCurrentUri();
        if (uri != null) canvas.drawText(uri, paint.getTextSize(), paint.getTextSize() * 2, paint);
    }

    /**
     * Captures this view's own drawing, white with the address text, not page pixels as GeckoView
     * does.
     */
    public GeckoResult<Bitmap> capturePixels() {
        if (session == null || getWidth() == 0 || getHeight() == 0) {
            return GeckoResult.fromException(new IllegalStateException("Nothing to capture"));
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return GeckoResult.fromValue(bitmap);
    }
}
