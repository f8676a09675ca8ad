/*
 * ImageView that sets its measured size from the drawable's aspect ratio. The constructor reads a
 * flag set, an optional ancestor id and two ratios from styled attributes into final fields.
 * onMeasure takes the space the measure specs offer minus padding, can cap it at a fraction of
 * that ancestor's size, and then, depending on the flags, derives one or both dimensions from the
 * drawable's intrinsic size. Those sizes are passed as EXACTLY specs to ImageView's own measuring.
 * With no drawable, no flags or no usable intrinsic size, it measures like a plain ImageView.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    /**
     * Resource id of the ancestor used as a size bound; -1 means none.
     */
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attribute indices used below: 0 holds the flags, 1 the ancestor id, 2 the width ratio
        // and 3 the height ratio.
        TypedArray a = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyleAttr, 0);
        // Bit 1 of the flags sets adjustWidth and bit 2 sets adjustHeight, so a value of 3 sets
        // both, while a missing attribute reads as 0 and sets neither.
        this.adjustWidth = (a.getInt(0, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(0, 0) & 2) == 2;
        this.parentId = a.getResourceId(1, -1);
        this.widthRatio = (double) a.getFloat(2, 1.0f);
        this.heightRatio = (double) a.getFloat(3, 1.0f);
        // Every value is copied into a field before the TypedArray is released.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double fullWidth;
        double boundedHeight;
        double boundedWidth;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding, and it goes negative when the
        // padding exceeds the spec size.
        double fullHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
        fullWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
        // Limit the available size to a fraction of the ancestor with the configured id
        if (this.parentId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the view parents and stops at the first one with a matching id, or at the
            // first parent that is not a View.
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout size is used directly, while match_parent,
                        // wrap_content or 0 fall back to the ancestor's measured size; for
                        // example, ratio 0.5, width 600 and 20 padding give a bound of 280.
                        if (params.width > 0) {
                            boundedWidth = (this.widthRatio * ((double) params.width)) - ((double) horizontalPadding);
                        } else {
                            boundedWidth = (this.widthRatio * ((double) parent.getMeasuredWidth())) - ((double) horizontalPadding);
                        }
                        if (params.height > 0) {
                            boundedHeight = (this.heightRatio * ((double) params.height)) - ((double) verticalPadding);
                        } else {
                            boundedHeight = (this.heightRatio * ((double) parent.getMeasuredHeight())) - ((double) verticalPadding);
                        }
                        // A bound applies only when it is positive, and it can only shrink the
                        // available size.
                        if (boundedHeight > 0.0d) {
                            fullHeight = fullHeight > boundedHeight ? boundedHeight : fullHeight;
                        }
                        if (boundedWidth > 0.0d) {
                            fullWidth = fullWidth > boundedWidth ? boundedWidth : fullWidth;
                        }
                    }
                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            double dintrinsicWidth;
            double dintrinsicHeight;
            if (this.adjustWidth && this.adjustHeight) {
                dintrinsicWidth = (double) d.getIntrinsicWidth();
                dintrinsicHeight = (double) d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so measuring falls back to the given
                // specs.
                if (dintrinsicWidth <= 0.0d || dintrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale keeps the drawable inside both limits: 400x300 available with
                // a 200x100 drawable gives scales 2 and 3, so 2 is used and the view measures
                // 400x200 plus padding; abs keeps the scale non-negative and adding 0.5 rounds to
                // the nearest pixel.
                double scale = Math.min(Math.abs(fullWidth / dintrinsicWidth), Math.abs(fullHeight / dintrinsicHeight));
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((dintrinsicWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((dintrinsicHeight * scale) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
            } else if (this.adjustWidth) {
                dintrinsicWidth = (double) d.getIntrinsicWidth();
                dintrinsicHeight = (double) d.getIntrinsicHeight();
                if (dintrinsicWidth > 0.0d) {
                    // The width spec is kept and the height follows from it: 300 available width
                    // with a 200x100 drawable gives a height of 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) ((fullWidth * dintrinsicHeight) / dintrinsicWidth + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                dintrinsicWidth = (double) d.getIntrinsicWidth();
                dintrinsicHeight = (double) d.getIntrinsicHeight();
                if (dintrinsicHeight > 0.0d) {
                    // The height spec is kept and the width follows from it, mirroring the branch
                    // above.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((fullHeight * dintrinsicWidth) / dintrinsicHeight + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
