package com.mb.mm.recognizecard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.d.a.b;
import com.google.android.gms.d.a.c;
import com.mb.mm.recognizecard.camera.GraphicOverlay;

/**
 * Graphic instance for rendering TextBlock position, size, and text within an associated graphic
 * overlay view.
 */
public class TextGraphic extends GraphicOverlay.Graphic {

	/**
	 * The paints are static and shared by all graphics, created by the first constructor call.
	 */
	private static Paint textPaint;

	private final c text;
	private static Paint strokePaint;

	TextGraphic(GraphicOverlay overlay, c text) {

		super(overlay);

		this.text = text;

		if (strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setColor(Color.WHITE);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(4.0f);
		}

		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(54.0f);
		}
		// Redraw the overlay, as this graphic has been added.
		update();
	}

	public c getText() {

		return text;
	}

	/**
	 * Draws the text block annotations for position, size, and raw value on the supplied canvas.
	 */
	@Override
	public void draw(Canvas canvas) {

		if (text == null) {
			return;
		}

		// Draws the bounding box around the TextBlock.
		RectF rect = new RectF(text.b());
		rect.left = translateX(rect.left);
		rect.top = translateY(rect.top);
		rect.right = translateX(rect.right);
		rect.bottom = translateY(rect.bottom);
		canvas.drawRect(rect, strokePaint);

		// Render the text at the bottom of the box.
		for (b line : text.e()) {
			Logger.log("----draw------------ : " + line.a());
			// Each line is drawn from the bottom-left corner of its own box.
			float left = translateX(line.b().left);
			float bottom = translateY(line.b().bottom);
			canvas.drawText(line.a(), left, bottom, textPaint);
		}
	}

	@Override
	public boolean contains(float x, float y) {

		if (text == null) {
			return false;
		}
		RectF rect = new RectF(text.b());
		rect.left = translateX(rect.left);
		rect.top = translateY(rect.top);
		rect.right = translateX(rect.right);
		rect.bottom = translateY(rect.bottom);
		// The comparisons are strict, so a point exactly on an edge is outside.
		return rect.left < x && rect.right > x && rect.top < y && rect.bottom > y;
	}
}
