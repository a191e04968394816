package koc.common.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** 复选框：只画出选中/未选中的方框；点击不自动切换，由调用方 setChecked */
public class Module_Checkbox extends View {
	private boolean mChecked = false;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Module_Checkbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		mChecked = attrs != null && attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "checked", false);
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public boolean getChecked() {
		return mChecked;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (20 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (side <= 0) return;
		float stroke = side / 10;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2;
		mPaint.setStrokeWidth(stroke);
		if (mChecked) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xffe2582e);
			canvas.drawRect(left, top, left + side, top + side, mPaint);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(left + side * 0.2f, top + side * 0.5f, left + side * 0.42f, top + side * 0.72f, mPaint);
			canvas.drawLine(left + side * 0.42f, top + side * 0.72f, left + side * 0.8f, top + side * 0.3f, mPaint);
		} else {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.GRAY);
			canvas.drawRect(left + stroke / 2, top + stroke / 2, left + side - stroke / 2, top + side - stroke / 2, mPaint);
		}
	}
}
