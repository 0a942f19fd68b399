/*
 * Centres the left compound drawable and the text together as one block by moving the canvas
 * before TextView draws. The block width is the text width plus the drawable's intrinsic width,
 * its padding and 10dp, and the shift is half of the leftover width. For example, a 300 px view
 * with a 120 px block shifts by 90 px.
 */
package cn.telvotro.android.loan.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.telvotro.android.loan.util.AppUtils;

public class DrawableCenterTextView extends TextView {

	public DrawableCenterTextView(Context context) {
		super(context);
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable[] drawables = getCompoundDrawables();
		if( drawables != null ) {
			// Index 0 is the left drawable. Without one, the text is drawn unshifted.
			Drawable drawable = drawables[0];
			if (drawable != null) {
				float textWidth = getPaint().measureText(getText().toString());
				int drawablePadding = getCompoundDrawablePadding();
				int drawableWidth = drawable.getIntrinsicWidth();
				float bodyWidth = textWidth
						+ drawableWidth
						+ drawablePadding + AppUtils.dpToPx(10.0F);
				canvas.translate((getWidth() - bodyWidth) / 2, 0);
			}
		}
		super.onDraw(canvas);
	}
}
