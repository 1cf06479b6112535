/*
 * Draws a translucent black overlay with a clear rectangle of 250x75 dp in the centre, outlined in
 * white, and reports that rectangle's size in pixels.
 */
package com.vellenex.visonicalerts.enrollment_id_scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CrosshairView extends View {

	private int height;
	private int width;

	public CrosshairView( Context context ) {
		super( context );
		prepare();
	}

	public CrosshairView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		prepare();
	}

	public CrosshairView( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
		prepare();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		prepare();
	}

	/**
	 * Converts dp to pixels with the display density; at density 3 the rectangle is 750x225.
	 */
	private void prepare() {
		width = (int)( 250f * getResources().getDisplayMetrics().density );
		height = (int)( 75f * getResources().getDisplayMetrics().density );
	}

	@Override
	public void draw( Canvas canvas ) {
		super.draw( canvas );

		// Places the rectangle in the view's centre; the four dark rectangles drawn next cover
		// everything around it.
		int left = getWidth()/2 - width/2;
		int right = getWidth()/2 + width/2;
		int top = getHeight()/2 - height/2;
		int bottom = getHeight()/2 + height/2;

		Paint paint = new Paint();
		paint.setColor( Color.BLACK );
		// An alpha of 100 out of 255 leaves the camera preview visible through the dark areas.
		paint.setAlpha( 100 );
		canvas.drawRect( 0f, 0f, left, getHeight(), paint );
		canvas.drawRect( right, 0f, getWidth(), getHeight(), paint );
		canvas.drawRect( left, 0f, right, top, paint );
		canvas.drawRect( left, bottom, right, getHeight(), paint );

		paint = new Paint();
		paint.setColor( Color.WHITE );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( 2 );
		canvas.drawRect( left, top, right, bottom, paint );
	}

	/**
	 * Pixel size of the clear area, which the scan screen passes as the crop size.
	 */
	public int getCrosshairWidth() {
		return width;
	}

	public int getCrosshairHeight() {
		return height;
	}
}
