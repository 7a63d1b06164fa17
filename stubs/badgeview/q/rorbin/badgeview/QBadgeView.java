// Stand-in for QBadgeView (q.rorbin.badgeview): draws a count badge in a corner of a target view; a count of 0 hides it.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QBadgeView extends View implements Badge {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeNumber;
    private int badgeGravity = Gravity.END | Gravity.TOP;

    public QBadgeView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dimension(TypedValue.COMPLEX_UNIT_SP, 11));
        backgroundPaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /** Puts the target and this badge together in a frame that takes the target's place in its parent. */
    public Badge bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(target, new FrameLayout.LayoutParams(-1, -1));
        frame.addView(this, new FrameLayout.LayoutParams(-1, -1));
        parent.addView(frame, index, params);
        return this;
    }

    /**
     * A negative number is drawn as its digits with a minus sign here (for example -1 shows "-1"),
     * whereas QBadgeView shows a plain dot with no text for any negative number.
     */
    public Badge setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
        invalidate();
        return this;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        textPaint.setTextSize(isSpValue ? dimension(TypedValue.COMPLEX_UNIT_SP, size) : size);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge stroke(int color, float width, boolean isDpValue) {
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(isDpValue ? dimension(TypedValue.COMPLEX_UNIT_DIP, width) : width);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public int getBadgeGravity() {
        return badgeGravity;
    }

    /** Takes no room of its own: the frame is sized by the target. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (badgeNumber == 0) return;
        String text = badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float padding = textPaint.getTextSize() / 4;
        int height = (int) (metrics.descent - metrics.ascent + 2 * padding);
        int width = Math.max(height, (int) (textPaint.measureText(text) + 4 * padding));
        Rect bounds = new Rect();
        Gravity.apply(badgeGravity, width, height, new Rect(0, 0, getWidth(), getHeight()), bounds, getLayoutDirection());
        RectF badge = new RectF(bounds);
        float inset = strokePaint.getStrokeWidth() / 2;
        badge.inset(inset, inset);
        canvas.drawRoundRect(badge, height / 2f, height / 2f, backgroundPaint);
        if (strokePaint.getStrokeWidth() > 0) canvas.drawRoundRect(badge, height / 2f, height / 2f, strokePaint);
        canvas.drawText(text, badge.centerX(), badge.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
    }

    private float dimension(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }
}
