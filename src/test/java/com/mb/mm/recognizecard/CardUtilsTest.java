/*
 * Checks the CardUtils helpers and the stored launch count under Robolectric, which supplies the
 * Context, resources and preferences that title lookup and the counter need. The tests fix the
 * number lengths per type, USSD building, separator handling, the round trip between titles and
 * ids, and where the counter stops.
 */
package com.mb.mm.recognizecard;

import android.app.Activity;
import android.content.Context;

import com.mb.mm.recognizecard.model.CardType;
import com.mb.mm.recognizecard.utils.CardUtils;
import com.mb.mm.recognizecard.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardUtilsTest {

	@Test
	public void validateCardNumberChecksEachTypesLength() {

		// Accepted lengths are 13 digits for TYPE_INPUT and Viettel, 14 for Vina, and 12 for
		// MobiFone and G Mobile. Each false case below is off by one digit or holds a letter.
		assertTrue(CardUtils.validateCardNumber(CardType.TYPE_INPUT, "1234567890123"));
		assertTrue(CardUtils.validateCardNumber(CardType.TYPE_INPUT_VIETTEL, "1234567890123"));
		assertTrue(CardUtils.validateCardNumber(CardType.TYPE_INPUT_VINA, "12345678901234"));
		assertTrue(CardUtils.validateCardNumber(CardType.TYPE_INPUT_MOBI_FONE, "123456789012"));
		assertTrue(CardUtils.validateCardNumber(CardType.TYPE_INPUT_G_MOBILE, "123456789012"));

		assertFalse(CardUtils.validateCardNumber(CardType.TYPE_INPUT_VIETTEL, "12345678901234"));
		assertFalse(CardUtils.validateCardNumber(CardType.TYPE_INPUT_VINA, "1234567890123"));
		assertFalse(CardUtils.validateCardNumber(CardType.TYPE_INPUT_MOBI_FONE, "1234567890123"));
		assertFalse(CardUtils.validateCardNumber(CardType.TYPE_INPUT_G_MOBILE, "12345678901"));
		assertFalse(CardUtils.validateCardNumber(CardType.TYPE_INPUT_VIETTEL, "123456789012a"));
		// Null and empty numbers, and a null type, give false rather than an exception.
		assertFalse(CardUtils.validateCardNumber(CardType.TYPE_INPUT_VIETTEL, null));
		assertFalse(CardUtils.validateCardNumber(CardType.TYPE_INPUT_VIETTEL, ""));
		assertFalse(CardUtils.validateCardNumber(null, "1234567890123"));
	}

	@Test
	public void ussdCodeAndSeparators() {

		// The type does not change the code, and even a null type builds it. An empty or null
		// number gives an empty string, not a code with no digits.
		assertEquals("*100*123#", CardUtils.buildUssdCode(CardType.TYPE_INPUT_VINA, "123"));
		assertEquals("*100*123#", CardUtils.buildUssdCode(null, "123"));
		assertEquals("", CardUtils.buildUssdCode(CardType.TYPE_INPUT_VINA, ""));
		assertEquals("", CardUtils.buildUssdCode(CardType.TYPE_INPUT_VINA, null));

		// Spaces and dashes are allowed inside a numeric string, but separators alone are not
		// numeric. removeSeparators strips only spaces and dashes, so a tab stays, and it maps
		// null to an empty string.
		assertTrue(CardUtils.isNumeric("1234 5678-90"));
		assertFalse(CardUtils.isNumeric(" - "));
		assertFalse(CardUtils.isNumeric("12a4"));
		assertEquals("1234567890", CardUtils.removeSeparators("1234 5678-90"));
		assertEquals("12\t34", CardUtils.removeSeparators("12\t34"));
		assertEquals("", CardUtils.removeSeparators(null));
	}

	@Test
	public void cardTypeTitlesResolveBothWays() {

		// Every type's title must resolve back to that type, and every id back through fromId, so
		// titles and ids stay one-to-one.
		Context context = RuntimeEnvironment.getApplication();
		for (CardType type : CardType.values()) {
			assertEquals(type, CardUtils.resolveCardType(context, CardUtils.getCardTitle(context, type)));
			assertEquals(type, CardType.fromId(type.getId()));
		}
		assertEquals("Viettel", CardUtils.getCardTitle(context, CardType.TYPE_INPUT_VIETTEL));
		// Unknown titles and a null context fall back to TYPE_INPUT, and a null context gives an
		// empty title.
		assertEquals(CardType.TYPE_INPUT, CardUtils.resolveCardType(context, "unknown"));
		assertEquals(CardType.TYPE_INPUT, CardUtils.resolveCardType(null, "Viettel"));
		assertEquals("", CardUtils.getCardTitle(null, CardType.TYPE_INPUT_VIETTEL));
		assertEquals(CardType.TYPE_INPUT, CardType.fromId(-1));
	}

	@Test
	public void launchCountReachesThreeOnFourthCall() {

		// The activity is only created, not started; the test uses it only for its preferences.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		for (int i = 0; i < 4; i++) {
			CardUtils.checkLaunchCount(activity);
		}
		// Four calls store 3 and a fifth still leaves 3, so the count stops at 3.
		assertEquals(3, new PreferenceStore(activity).getInt("fuck_you_3"));
		CardUtils.checkLaunchCount(activity);
		assertEquals(3, new PreferenceStore(activity).getInt("fuck_you_3"));
	}
}
