/*
 * Maps each card type to a fixed integer id and back; fromId falls back to TYPE_INPUT for any id
 * that matches none, such as -1.
 */
package com.mb.mm.recognizecard.model;

/**
 * The card types the scanner knows. The id is what RecognizeCard stores in preferences.
 */
public enum CardType {
	TYPE_INPUT(0),
	TYPE_INPUT_VIETTEL(1),
	TYPE_INPUT_VINA(2),
	TYPE_INPUT_MOBI_FONE(3),
	TYPE_INPUT_G_MOBILE(4);

	private final int id;

	CardType(int id) {

		this.id = id;
	}

	public int getId() {

		return id;
	}

	/**
	 * The type with this id; an id that matches none gives the default TYPE_INPUT.
	 */
	public static CardType fromId(int id) {

		for (CardType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return TYPE_INPUT;
	}
}
