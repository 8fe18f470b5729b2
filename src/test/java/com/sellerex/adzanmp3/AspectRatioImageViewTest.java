package com.sellerex.adzanmp3;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view inflated from the app's own styleable keeps its drawable's shape within its limits. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void measuresToTheDrawablesRatioWithinTheLimits() {
		// A 200x100 drawable: width-adjust gives 300 -> 150, height-adjust gives 60 -> 120.
		assertSize(300, 150, measure(view("width", null, 200, 100), 300, 1000));
		assertSize(120, 60, measure(view("height", null, 200, 100), 1000, 60));
		// Both: limits 300x120 scale by the smaller factor, 1.2.
		assertSize(240, 120, measure(view("width|height", null, 200, 100), 300, 120));
		// In a vertical scroll the height is UNSPECIFIED, no limit: the width alone decides.
		AspectRatioImageView scrolled = view("width|height", null, 200, 100);
		scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertSize(300, 150, scrolled);

		// A grandparent named by parentId, 400x200, with ratios 0.5 wide and 0.25 high caps a
		// square to 50x50.
		AspectRatioImageView capped = view("width|height", "@id/recycler", 100, 100);
		// The ratios 0.5 and 0.25 of 400x200 give caps of 200x50; the square takes the smaller,
		// 50.
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		// This id must be the one the parentId attribute names, "@id/recycler".
		ancestor.setId(R.id.recycler);
		// The ancestor is never measured or laid out; its size exists only in these params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		parent.addView(capped);
		// The 1000x1000 exact offer is larger than the caps, so only the caps decide.
		assertSize(50, 50, measure(capped, 1000, 1000));
	}

	private static AspectRatioImageView view(String adjust, String parentId, int width, int height) {
		// adjust takes the flag names as a layout file would. The ratios are set only together
		// with a parentId.
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust);
		if (parentId != null) {
			attrs.addAttribute(R.attr.parentId, parentId)
					.addAttribute(R.attr.widthRatio, "0.5")
					.addAttribute(R.attr.heightRatio, "0.25");
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		// setSize becomes the drawable's intrinsic size, which gives the ratio the view keeps.
		drawable.setSize(width, height);
		view.setImageDrawable(drawable);
		return view;
	}

	private static AspectRatioImageView measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	private static void assertSize(int width, int height, AspectRatioImageView view) {
		// One "WxH" string puts both sizes in the failure message.
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}
}
