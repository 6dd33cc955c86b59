/*
 * Checks MyG5View's measuring and drawing against a canvas that records each call as a string, and
 * checks MyUtil's running figures for touch deltas and times. The view is measured at 300 px, laid
 * out, given points and a highlighted area, then drawn. The assertions read fixed positions in the
 * call list, so the number and order of shapes drawn are part of what is tested. MyUtil keeps
 * static state, so the second test clears it and advances the clock with SystemClock.sleep to get
 * known intervals.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The touchpad test view and the timing figures that go with it (MyUtil's clock is Robolectric's). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.xj.gamesir.sdk")
public class MyG5ViewTest {

	/** Records what the view draws: "circle x,y r colour" and "rect l,t,r,b colour". */
	private static class RecordingCanvas extends Canvas {
		/**
		 * One entry per draw call, in call order.
		 */
		final List<String> drawn = new ArrayList<>();

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			// The colour is masked to 24 bits so alpha never changes the string; coordinates are
			// cut to ints.
			drawn.add("circle " + (int) cx + "," + (int) cy + " " + (int) radius + " " + Integer.toHexString(paint.getColor() & 0xffffff));
		}

		@Override
		public void drawRect(RectF r, Paint paint) {
			drawn.add("rect " + (int) r.left + "," + (int) r.top + "," + (int) r.right + "," + (int) r.bottom + " "
					+ Integer.toHexString(paint.getColor() & 0xffffff));
		}
	}

	@Test
	public void viewDrawsGivenPointsAndHighlight() {
		MyG5View view = new MyG5View(RuntimeEnvironment.getApplication());
		// wrap_content: as wide as the parent allows
		int atMost = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
		view.measure(atMost, atMost);
		assertEquals(300, view.getMeasuredWidth());
		int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		view.layout(0, 0, 300, 300);
		view.drawPoint(256, 512);
		view.drawPoint(0, 0, 0);
		// Area 1 is drawn in yellow as the ninth call; the given points follow as red dots of
		// radius 3, at 150,300 and 150,250 in this 300 px view.
		view.drawArea(1);
		RecordingCanvas canvas = new RecordingCanvas();
		view.onDraw(canvas);
		String red = Integer.toHexString(Color.RED & 0xffffff);
		assertEquals("circle 75,150 75 6e6e6e", canvas.drawn.get(0));
		assertEquals("rect 96,193,203,300 ffffff", canvas.drawn.get(4));
		assertEquals("rect 193,96,300,203 ffff00", canvas.drawn.get(8));
		assertEquals("circle 150,300 3 " + red, canvas.drawn.get(9));
		assertEquals("circle 150,250 3 " + red, canvas.drawn.get(10));
		// Eleven calls: nine shapes, then the two points.
		assertEquals(11, canvas.drawn.size());

		view.clear();
		// After clear, and with area -1, eight calls remain: no points, and the highlight shape is
		// gone.
		view.drawArea(-1);
		canvas = new RecordingCanvas();
		view.onDraw(canvas);
		assertEquals(8, canvas.drawn.size());
	}

	@Test
	public void utilGivesDeltasTimesAndAverages() {
		// MyUtil's state is static and must be cleared; the first two samples both return an empty
		// string.
		MyUtil.clear();
		assertEquals("", MyUtil.add(0, 0));
		assertEquals("", MyUtil.add(5, 5));
		SystemClock.sleep(16);
		String line = MyUtil.add(13, 9);
		SystemClock.sleep(8);
		MyUtil.add(20, 9);
		// The line holds fixed-width dx, dy, elapsed t, and the raw x and y.
		assertEquals("dx:    13\t dy:      9\t t:    16\t x:    13\t y:      9\t\n", line);
		// The x deltas are 13 and 20−13 = 7, giving an average of 10 and a minimum of 7; the times
		// 16 and 8 give an average of 12 over 2 samples.
		assertEquals(10, MyUtil.getAverageX());
		assertEquals(7, MyUtil.getMinX());
		assertEquals(9, MyUtil.getMinY());
		assertEquals(12, MyUtil.getAverageTime());
		assertEquals(2, MyUtil.getNum());
		MyUtil.getLine(0, 0);
		// getLine returns the straight-line length: 3 and 4 give 5.
		assertEquals(5.0, MyUtil.getLine(3, 4), 0);
	}
}
