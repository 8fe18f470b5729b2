package com.sellerex.adzanmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Scales its drawable to keep the image's aspect ratio, optionally capped to a fraction of a
 * chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust flags: bit 1 = width, bit 2 = height
		this.adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no ancestor is named, which turns off the ratio cap in onMeasure.
		this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Ratios default to 1.0, and a pair of 1.0 ratios also turns off the ancestor cap.
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is recycled once every value has been copied into final fields.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		double width, height, exactWidth, exactHeight, maxWidth, maxHeight;

		// measurement space minus padding
		// An UNSPECIFIED side sets no limit.
		double widthMeasure = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY
				: widthSize - paddingWidth;
		double heightMeasure = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY
				: heightSize - paddingHeight;

		// The cap only applies when an ancestor id is set and at least one ratio differs from 1.
		if (this.parentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))
		{
			// go up view tree until we find a view matching parentId
			View parent = (View)this.getParent();
			while (parent != null)
			{
				// Only the first ancestor with a matching id is used, and the loop stops there
				// even if it has no layout params.
				if (parent.getId() == this.parentId)
				{
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if (parentParams != null)
					{
						// get parent's width
						double parentMeasuredWidth = parentParams.width > 0 ? parentParams.width : parent.getMeasuredWidth();

						// max width = widthRatio * parent's width - our padding
						maxWidth = parentMeasuredWidth * this.widthRatio - paddingWidth;

						// get parent's height
						maxHeight = parentParams.height > 0 ? parentParams.height : parent.getMeasuredHeight();

						// max height = heightRatio * parent's height - our padding
						maxHeight = maxHeight * this.heightRatio - paddingHeight;

						// A cap of zero or less is ignored, so a parent that has not been measured
						// yet never shrinks this view to nothing.
						if (maxWidth > 0 && widthMeasure > maxWidth)
						{
							widthMeasure = maxWidth;
						}
						if (maxHeight > 0 && heightMeasure > maxHeight)
						{
							heightMeasure = maxHeight;
						}
					}
					break;
				}

				// The window's root has no View for a parent: the walk ends there.
				parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
			}
		}

		final Drawable drawable = this.getDrawable();
		if (drawable != null)
		{
			if (this.adjustWidth && this.adjustHeight)
			{
				// adjust both width & height but subject to max height & width
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables with no intrinsic size (-1, such as colors), and specs with no limit on
				// either side, fall through with the specs unchanged.
				if (intrinsicWidth > 0 && intrinsicHeight > 0
						&& Math.min(widthMeasure, heightMeasure) < Double.POSITIVE_INFINITY)
				{
					// Uses the smaller scale so the image fits inside both limits. Example: limits
					// 300x200 with a 100x100 drawable gives a multiplier of 2, so the result is
					// 200x200.
					double multiplier = Math.abs(widthMeasure / intrinsicWidth);
					multiplier = Math.min(multiplier, Math.abs(heightMeasure / intrinsicHeight));

					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					exactWidth = multiplier * intrinsicWidth + 0.5;
					exactHeight = multiplier * intrinsicHeight + 0.5;
					// set measure specs
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)exactWidth + paddingWidth,
							MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)exactHeight + paddingHeight,
							MeasureSpec.EXACTLY);
				}

				// pass specs to onMeasure
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.adjustWidth)
			{
				// derive height from the available width
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				// Example: a width of 300 with a 200x100 drawable gives a height of 150, with
				// padding added back afterwards.
				if (intrinsicWidth > 0 && widthMeasure < Double.POSITIVE_INFINITY)
				{
					// height = width * ratio
					exactHeight = (widthMeasure * intrinsicHeight) / intrinsicWidth;
					height = (exactHeight + 0.5d);

					// the width, capped by the ancestor, keeps its mode
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(widthMeasure + 0.5d) + paddingWidth,
							widthMode);

					// set measure spec for height
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)height + paddingHeight,
							MeasureSpec.EXACTLY);
					// pass specs to onMeasure
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// pass specs to onMeasure
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustHeight)
			{
				// derive width from the available height
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				final double intrinsicWidth = drawable.getIntrinsicWidth();

				if (intrinsicHeight > 0 && heightMeasure < Double.POSITIVE_INFINITY)
				{
					// width = height * ratio
					exactWidth = (heightMeasure * intrinsicWidth) / intrinsicHeight;
					width = (exactWidth + 0.5d);

					// set measure spec for width
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)width + paddingWidth,
							MeasureSpec.EXACTLY);
					// pass specs to onMeasure
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// pass specs to onMeasure
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// pass specs to onMeasure
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			// pass specs to onMeasure
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
