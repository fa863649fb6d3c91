package com.sollezo.laylay.joker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/* AspectRatioImageView.java
 * An ImageView that keeps the aspect ratio of its drawable when it is
 * measured. The styled attributes are:
 *  match rule  A bit field in which bit 0 asks to match the width and
 *              bit 1 asks to match the height.
 *  target view id  The ID of an ancestor View whose size, multiplied by
 *              the width ratio and the height ratio, caps the space the
 *              AspectRatioImageView may take.
 *  width ratio, height ratio  The factors applied to the target View's
 *              width and height.
 *
 *  When only the width is matched, the height follows from the available
 *  width and the drawable's aspect ratio; when only the height is matched,
 *  the width follows from the available height. When both are matched, the
 *  image is scaled proportionately to be as large as possible within the
 *  available rectangle.
 */
/**
 * An ImageView that sizes itself to its drawable's aspect ratio. Example: a 200x100 drawable
 * with only the width matched and 300 px of content width is measured 300x150 plus padding.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x1) == 0x1;
        // The bits are read independently, so 3 sets both flags and 0 leaves plain ImageView
        // measuring.
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 0x2;
        // View.NO_ID means no target; onMeasure then never looks for an ancestor.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These are content sizes, so they can be zero or negative when the padding is as large as
        // the spec size.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // The cap applies only with a target id and at least one ratio other than 1.0. With both
        // ratios at 1.0 the target is not used, even if it is smaller.
        if (targetViewId != View.NO_ID &&
                (widthRatio != 1.0 || heightRatio != 1.0)) {
            View ultimateParent = null;
            // The walk ends at the window's root, whose parent is not a View.
            View curParent = getParent() instanceof View ? (View) getParent() : null;
            while (curParent != null && ultimateParent == null) {
                if (curParent.getId() == targetViewId) {
                    ultimateParent = curParent;
                }
                // The pointer moves up only when the current view is not the match, so the loop
                // stops on the match.
                if (curParent != ultimateParent) {
                    curParent = curParent.getParent() instanceof View ? (View) curParent.getParent() : null;
                }
            }
            if (ultimateParent != null) {
                ViewGroup.LayoutParams targetParams = ultimateParent.getLayoutParams();
                if (targetParams != null) {
                    // A positive layout width is a fixed size. MATCH_PARENT, WRAP_CONTENT and 0
                    // fall back to the target's last measured width. Example: ratio 0.5, target
                    // 800, padding 20 gives maxWidth 380.
                    int targetWidth = targetParams.width > 0 ? targetParams.width : ultimateParent.getMeasuredWidth();
                    double maxWidth = widthRatio * targetWidth - paddingWidth;
                    int targetHeight = targetParams.height > 0 ? targetParams.height : ultimateParent.getMeasuredHeight();
                    double maxHeight = heightRatio * targetHeight - paddingHeight;
                    // A non-positive cap is ignored, and the cap can only lower the desired size.
                    if (maxWidth > 0 && desiredWidth > maxWidth) {
                        desiredWidth = maxWidth;
                    }
                    if (maxHeight > 0 && desiredHeight > maxHeight) {
                        desiredHeight = maxHeight;
                    }
                }
            }
        }
        Drawable d = getDrawable();
        // Without a drawable no ratio or cap is applied.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int newWidth;
            int newHeight;
            if (matchWidth && matchHeight) {
                double origWidth = d.getIntrinsicWidth();
                double origHeight = d.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, so measuring falls back to
                // ImageView.
                if (origWidth > 0 && origHeight > 0) {
                    // The smaller factor makes both sides fit. Example: 200x100 into 300x300 gives
                    // min(1.5, 3) = 1.5, so 300x150. An unspecified side, as in a scroll view,
                    // leaves the other side's factor alone.
                    double widthScale = Math.abs(desiredWidth / origWidth);
                    double heightScale = Math.abs(desiredHeight / origHeight);
                    double scale = heightMode == MeasureSpec.UNSPECIFIED ? widthScale
                            : widthMode == MeasureSpec.UNSPECIFIED ? heightScale : Math.min(widthScale, heightScale);
                    // Adding 0.5 before the cast rounds non-negative values to the nearest pixel.
                    newWidth = (int) (origWidth * scale + 0.5) + paddingWidth;
                    newHeight = (int) (origHeight * scale + 0.5) + paddingHeight;
                    newWidth = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    newHeight = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(newWidth, newHeight);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    /* w' = desiredWidth
                     * w' / h' = w / h
                     * h' = w' * h / w
                     */
                    newHeight = (int) (((desiredWidth * d.getIntrinsicHeight()) / w) + 0.5);
                    // Only the height is forced EXACTLY; the width spec passes through unchanged.
                    int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(newHeight + paddingHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec2);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    /* h' = desiredHeight
                     * w' / h' = w / h
                     * w' = h' * w / h
                     */
                    newWidth = (int) (((desiredHeight * d.getIntrinsicWidth()) / h) + 0.5);
                    // Only the width is forced EXACTLY; the height spec passes through unchanged.
                    int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(newWidth + paddingWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec2, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

}
