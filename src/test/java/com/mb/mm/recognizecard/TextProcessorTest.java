/*
 * Checks which recognized text blocks TextProcessor reports through its ResultCallback and which
 * it draws on a real GraphicOverlay. Blocks from Blocks.block are wrapped by detections into the
 * per-frame container that the processor's a method takes. Each test then reads the recorded
 * request ids and probes the overlay with findGraphicAt at a point inside one block's box. JUnit
 * builds a new instance per test method, so results and the overlay start empty each time.
 */
package com.mb.mm.recognizecard;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.d.a.Blocks;
import com.google.android.gms.d.a.c;
import com.mb.mm.recognizecard.callback.ResultCallback;
import com.mb.mm.recognizecard.camera.GraphicOverlay;
import com.mb.mm.recognizecard.model.CardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextProcessorTest {

	private final GraphicOverlay<TextGraphic> overlay = new GraphicOverlay<>(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
	private final List<String> results = new ArrayList<>();
	/**
	 * Records only the request id, which the assertions show is the block's text with spaces
	 * removed: "1234 5678 9012 3" gives "1234567890123".
	 */
	private final TextProcessor processor = new TextProcessor(overlay, new ResultCallback() {

		@Override
		public void onResult(String requestId, c result) {

			results.add(requestId);
		}
	});

	/**
	 * Keys are the indices 0 to n-1, so blocks keep their argument order in the SparseArray.
	 */
	private static com.google.android.gms.d.a_2.a<c> detections(c... blocks) {

		SparseArray<c> items = new SparseArray<>();
		for (int i = 0; i < blocks.length; i++) {
			items.append(i, blocks[i]);
		}
		return new com.google.android.gms.d.a_2.a<>(items);
	}

	@Test
	public void reportsOnlyFirstMatchingBlockAndDrawsNumericOnes() {

		c word = Blocks.block("Viettel", new Rect(0, 0, 50, 10));
		c shortNumber = Blocks.block("1234-5678", new Rect(0, 20, 50, 30));
		c first = Blocks.block("1234 5678 9012 3", new Rect(0, 40, 100, 50));
		c second = Blocks.block("9999 8888 7777 6", new Rect(0, 60, 100, 70));
		processor.setCardInfo(CardType.TYPE_INPUT_VIETTEL);
		processor.enable();

		processor.a(detections(word, shortNumber, first, second));

		// Both blocks hold 13 digits, but only the first is reported.
		assertEquals(1, results.size());
		assertEquals("1234567890123", results.get(0));
		// Digit blocks up to the match are drawn, including the hyphenated 8-digit one that is not
		// reported; the word "Viettel" and the block after the match are not drawn.
		assertSame(first, overlay.findGraphicAt(10, 45).getText());
		assertSame(shortNumber, overlay.findGraphicAt(10, 25).getText());
		assertNull(overlay.findGraphicAt(10, 5));
		assertNull(overlay.findGraphicAt(10, 65));
	}

	@Test
	public void reportsAndDrawsNothingWhileDisabledOrWithoutType() {

		c number = Blocks.block("1234 5678 9012 3", new Rect(0, 40, 100, 50));
		processor.a(detections(number));
		processor.enable();
		processor.a(detections(number));
		// Enabled with no card type set, the processor reports nothing, yet after these frames the
		// block is still drawn.
		assertTrue(results.isEmpty());
		assertSame(number, overlay.findGraphicAt(10, 45).getText());

		// With a type set but the processor disabled, nothing is reported and the graphic from the
		// earlier frames at (10, 45) is gone.
		processor.setCardInfo(CardType.TYPE_INPUT);
		processor.disable();
		processor.a(detections(number));
		assertTrue(results.isEmpty());
		assertNull(overlay.findGraphicAt(10, 45));
	}

	@Test
	public void textGraphicContainsOnlyPointsStrictlyInside() {

		TextGraphic graphic = new TextGraphic(overlay, Blocks.block("1", new Rect(10, 20, 50, 40)));

		// The box runs from (10, 20) to (50, 40). Points one pixel in from each corner count as
		// inside, but points on any of the four edges do not.
		assertTrue(graphic.contains(11, 21));
		assertTrue(graphic.contains(49, 39));
		assertFalse(graphic.contains(10, 30));
		assertFalse(graphic.contains(50, 30));
		assertFalse(graphic.contains(30, 20));
		assertFalse(graphic.contains(30, 40));
		// A graphic with a null block contains no point, rather than throwing.
		assertFalse(new TextGraphic(overlay, null).contains(30, 30));
	}
}
