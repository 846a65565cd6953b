package com.mb.mm.recognizecard;

import android.util.SparseArray;

import com.google.android.gms.d.a.c;
import com.mb.mm.recognizecard.callback.ResultCallback;
import com.mb.mm.recognizecard.camera.GraphicOverlay;
import com.mb.mm.recognizecard.model.CardType;
import com.mb.mm.recognizecard.utils.CardUtils;

/**
 * A very simple Processor which receives detected TextBlocks, adds the numeric ones to the overlay
 * as TextGraphics and reports the first one that matches the card type.
 */
public class TextProcessor implements com.google.android.gms.d.a_2.b<c> {

	private GraphicOverlay<TextGraphic> overlay;
	private ResultCallback listener;
	private String lastText = "";
	private c lastBlock;
	private CardType cardInfo;

	/**
	 * Starts disabled. RecognizeCard enables it once a card type is set.
	 */
	private boolean active = Boolean.FALSE;

	TextProcessor(GraphicOverlay<TextGraphic> ocrGraphicOverlay, ResultCallback callback) {

		overlay = ocrGraphicOverlay;
		listener = callback;
	}

	/**
	 * Called by the detector to deliver detection results.
	 */
	@Override
	public void a(com.google.android.gms.d.a_2.a<c> detections) {

		// The overlay is cleared on every frame, so only the current frame's numeric blocks are
		// drawn, and nothing is drawn while disabled.
		overlay.clear();
		if (active) {
			SparseArray<c> items = detections.a();
			for (int i = 0; i < items.size(); ++i) {
				c item = items.valueAt(i);
				if (item != null && item.a() != null) {
					Logger.log("OcrDetectorProcessor Text detected! " + item.a());
					// Separators are removed before both the numeric check and validation.
					String text = CardUtils.removeSeparators(item.a());
					if (CardUtils.isNumeric(text)) {
						TextGraphic textGraphic = new TextGraphic(overlay, item);
						overlay.addGraphic(textGraphic);

						// The match uses the current card type, which may be null before a type
						// has been chosen.
						if (CardUtils.validateCardNumber(getCardInfo(), text)) {
							lastText = text;
							lastBlock = item;

							if (listener != null) {
								// Only the first matching block per frame is reported. The fields
								// are reset right after, so nothing carries over to the next
								// frame.
								listener.onResult(lastText, lastBlock);
								lastText = "";
								lastBlock = null;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the overlay when the processor is released.
	 */
	@Override
	public void a() {

		overlay.clear();
	}

	//==============================================================================================
	// Getter/Setter
	//==============================================================================================

	public void setCardInfo(CardType cardInfo) {

		this.cardInfo = cardInfo;
	}

	public void enable() {

		active = Boolean.TRUE;
	}

	public void disable() {

		active = Boolean.FALSE;
	}

	public CardType getCardInfo() {

		return cardInfo;
	}
}
