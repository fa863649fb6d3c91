/*
 * Measures AspectRatioImageView instances built from Robolectric attribute sets and checks their
 * sizes against a 2:1 drawable. The view helper sets aspectMatch and, when a ratio is given, a
 * contentAdLayout target with that width ratio. The measure helper hands the given specs straight
 * to View.measure. The first test covers matching by width, by height and by both; the second
 * checks that a target ancestor caps the size.
 */
package com.sollezo.laylay.joker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view with a 200x100 drawable, built from layout attributes. */
    private AspectRatioImageView view(String match, String widthRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
        if (widthRatio != null) {
            // Both attributes are added together, so a width ratio is never set without the target
            // id it refers to.
            attrs.addAttribute(R.attr.targetViewId, "@id/contentAdLayout").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(context, set);
        // The 200x100 bitmap gives every view a width-to-height ratio of 2, which all expected
        // sizes below follow.
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void sizesItselfToTheDrawableRatio() {
        AspectRatioImageView width = view("width", null);
        // Width is fixed at 300, so height is 300 / 2 = 150, well inside the 1000 limit.
        measure(width, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null);
        // Height is fixed at 50, so width is 50 * 2 = 100.
        measure(height, 1000, MeasureSpec.AT_MOST, 50, MeasureSpec.EXACTLY);
        assertEquals(100, height.getMeasuredWidth());
        assertEquals(50, height.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", null);
        // With both sides limited to 300, a width of 300 needs only a height of 150, which fits.
        measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // In a vertical scroll the height is unspecified, so the width alone decides.
        measure(both, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void targetAncestorCapsTheSize() {
        FrameLayout target = new FrameLayout(context);
        target.setId(R.id.contentAdLayout);
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = view("width|height", "0.5");
        target.addView(capped);
        // The parent with the target id is 400 wide and the ratio is 0.5, giving 400 * 0.5 = 200.
        // The width drops from 300 to 200 and the height follows at 100.
        measure(capped, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // A target that is no ancestor caps nothing, up to the window's root.
        AspectRatioImageView uncapped = view("width|height", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
        measure(uncapped, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(300, uncapped.getMeasuredWidth());
        assertEquals(150, uncapped.getMeasuredHeight());
    }
}
