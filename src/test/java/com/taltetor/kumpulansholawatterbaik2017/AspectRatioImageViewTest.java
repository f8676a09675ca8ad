/*
 * Robolectric tests of AspectRatioImageView's measuring with a 200x100 drawable, a 2:1 aspect
 * ratio. The first test checks that each adjust flag derives the other side from that ratio. The
 * second checks that an ancestor chosen by id, scaled by the ratio attributes, bounds the measured
 * size.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 200x100 image in a view built from the attributes as a layout gives them. */
    private AspectRatioImageView view(String adjust, String parent, String ratioX, String ratioY) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust);
        if (parent != null) {
            // The ancestor id and both ratios are added together, so a test either uses all three
            // or none.
            attrs.addAttribute(R.attr.aspectParent, parent).addAttribute(R.attr.parentRatioX, ratioX).addAttribute(R.attr.parentRatioY, ratioY);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * Width is exact and height only bounded, leaving the view free to choose its height.
     */
    private static int[] measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void eachFlagDerivesTheOtherSideFromTheAspectRatio() {
        // Width 300 is fixed, so the 2:1 image gives a height of 300 / 2 = 150.
        assertEquals(150, measure(view("width", null, null, null), 300, 1000)[1]);
        AspectRatioImageView heightKept = view("height", null, null, null);
        // Specs reversed: height exactly 150, width at most 1000, so width comes out as 150 x 2 =
        // 300.
        heightKept.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(300, heightKept.getMeasuredWidth());
        // With both flags in a 300x300 box the width stays 300 and the height follows as 150.
        int[] both = measure(view("width|height", null, null, null), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void anAncestorChosenByIdBoundsTheSize() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The view finds this 400x1000 ancestor by id, past its direct parent.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        FrameLayout between = new FrameLayout(context);
        ancestor.addView(between);
        // Ratios 0.5 and 1.0 bound the view to 400 x 0.5 = 200 wide and 1000 x 1.0 = 1000 tall.
        AspectRatioImageView view = view("width|height", "@android:id/content", "0.5", "1.0");
        between.addView(view);
        int[] size = measure(view, 300, 300);
        // The 300 width is cut to the 200 bound, and the height follows the 2:1 image as 100.
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
    }
}
