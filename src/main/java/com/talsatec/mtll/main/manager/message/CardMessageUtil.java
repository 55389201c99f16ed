/*
 * Cards are written with Gson from CardInfo, so CardInfo's field names are the JSON keys. Reading
 * goes through object, which accepts only text that parses as a JSON object with a "type" key;
 * isCardMessage and parse both use that same test.
 */
package com.talsatec.mtll.main.manager.message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeMessageType;
import com.talsatec.mtll.main.model.CardInfo;

/**
 * Cards travel as text messages whose text is a JSON object with a "type" ("4" a name card, "30" a
 * friend request, "31"/"32" other notices) and the user it is about ("userId", "nickname",
 * "avatarUrl"). The chat screens hide types 30-32 and show the rest as cards.
 */
public class CardMessageUtil {

	private static final Gson gson = new Gson();

	/** The JSON text of a card about a user. */
	public static String toText(CardInfo card) {
		return gson.toJson(card);
	}

	/** A text message whose text is a card. */
	public static boolean isCardMessage(GotyeMessage message) {
		return message != null && message.getType() == GotyeMessageType.GotyeMessageTypeText
				&& object(message.getText()) != null;
	}

	public static CardInfo parse(GotyeMessage message) {
		return message == null ? null : parse(message.getText());
	}

	/** The card in text; a card without type when text is no card. */
	public static CardInfo parse(String text) {
		JsonObject json = object(text);
		// Never returns null. Text that is not a card gives an empty CardInfo whose type is null,
		// and callers can test for that.
		return json == null ? new CardInfo() : gson.fromJson(json, CardInfo.class);
	}

	private static JsonObject object(String text) {
		// A quick check of the first char after trimming, so plain chat text never reaches the
		// parser.
		if (text == null || !text.trim().startsWith("{")) {
			return null;
		}
		try {
			// Malformed JSON, or JSON that is not an object, throws at parse or at
			// getAsJsonObject, and both cases end as null.
			JsonObject json = new JsonParser().parse(text).getAsJsonObject();
			return json.has("type") ? json : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
