/*
 * Maps country constants to two-letter codes and back, with Undefined as the fallback that carries
 * a null code; display names come from the shared EnumTranslator.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.commons.EnumTranslator;

import java.util.Objects;

public enum EWPACountry {
	Undefined(null),
	Australia("AU"),
	Brazil("BR"),
	Canada("CA"),
	China("CN"),
	Germany("DE"),
	Israel("IL"),
	Japan("JP"),
	Korea("KR"),
	NewZealand("NZ"),
	Russia("RU"),
	Singapore("SG"),
	SouthAfrica("ZA"),
	Taiwan("TW"),
	Turkey("TR"),
	USA("US");

	private final String code;

	private EWPACountry(final String code) {
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}

	public String getDisplayName() {
		return EnumTranslator.translate(this);
	}

	/**
	 * Linear scan using Objects.equals, so "DE" gives Germany, while null matches Undefined's null
	 * code and any unknown code also falls through to Undefined.
	 */
	public static EWPACountry fromCode(final String code) {
		for (final EWPACountry country : values()) {
			if (Objects.equals(country.getCode(), code)) {
				return country;
			}
		}
		return Undefined;
	}
}
