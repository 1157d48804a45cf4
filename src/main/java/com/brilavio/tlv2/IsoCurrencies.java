/*
 * Supplies two byte helpers used when reading BER-TLV data, plus a static table from four-digit
 * numeric currency codes to three-letter codes and a character grid. TlvElement.findByTag calls
 * hasHighBit to decide whether a multi-byte tag continues, and toHexString to turn each parsed tag
 * into text that it compares against the requested tag with equalsIgnoreCase. The static
 * initializer fills the currency table once, when the class loads. The Hashtable is created first
 * because static initializers run in textual order. All members are static and keep no state
 * between calls.
 */
package com.brilavio.tlv2;

import java.util.Hashtable;

/**
 * ISO 4217 currency codes and hexadecimal helpers.
 */
public final class IsoCurrencies
{
	/**
	 * Sixteen rows of six printable characters: the row index is a character's low nibble and the
	 * column picks high nibble 2 through 7, so row 1 holds '!', '1', 'A', 'Q', 'a', 'q' (0x21,
	 * 0x31, 0x41, 0x51, 0x61, 0x71). The final cell of the last row holds '\0' rather than a
	 * printable character.
	 */
	private static final char[][] COLUMN_CHARS =
	{
		{ ' ', '0', '@', 'P', '`', 'p' },
		{ '!', '1', 'A', 'Q', 'a', 'q' },
		{ '"', '2', 'B', 'R', 'b', 'r' },
		{ '#', '3', 'C', 'S', 'c', 's' },
		{ '$', '4', 'D', 'T', 'd', 't' },
		{ '%', '5', 'E', 'U', 'e', 'u' },
		{ '&', '6', 'F', 'V', 'f', 'v' },
		{ '\'', '7', 'G', 'W', 'g', 'w' },
		{ '(', '8', 'H', 'X', 'h', 'x' },
		{ ')', '9', 'I', 'Y', 'i', 'y' },
		{ '*', ':', 'J', 'Z', 'j', 'z' },
		{ '+', ';', 'K', '[', 'k', '{' },
		{ ',', '<', 'L', '\\', 'l', '|' },
		{ '-', '=', 'M', ']', 'm', '}' },
		{ '.', '>', 'N', '^', 'n', '~' },
		{ '/', '?', 'O', '_', 'o', '\0' }
	};

	/**
	 * Maps a four-character, zero-padded decimal code string to a three-letter code, so lookups
	 * must use the padded form, e.g. "0840" and not "840". Hashtable rejects null keys and values.
	 */
	private static final Hashtable<String, String> CURRENCY_NAMES = new Hashtable<String, String>();

	/**
	 * Produces two lowercase hex digits per byte with no separators, so n bytes give 2n
	 * characters, and a null or empty array gives an empty string. Because the digits are
	 * lowercase, callers comparing against other hex text need a case-insensitive match.
	 */
	public static String toHexString(final byte[] value)
	{
		final StringBuffer buf = new StringBuffer();
		if (value != null)
		{
			for (int i = 0; i < value.length; i++)
			{
				// The byte is sign-extended to int before masking; clearing all but bits 4-7 first
				// keeps the shifted value in 0..15. For 0x9F this yields "9", whereas shifting the
				// raw value -97 would give -7 and so "fffffff9".
				buf.append(Integer.toHexString((value[i] & 0xF0) >> 4));
				// The low nibble of 0x9F is 15, which Integer.toHexString renders as "f",
				// completing "9f".
				buf.append(Integer.toHexString(value[i] & 0x0F));
			}
		}
		return buf.toString();
	}

	/**
	 * True exactly when bit 7 of the byte is set, that is, when the byte is negative as a signed
	 * value.
	 */
	public static boolean hasHighBit(final byte b)
	{
		// b is sign-extended, so shifting by 7 leaves -1 for 0x80..0xFF and 0 for 0x00..0x7F, and
		// masking with 1 then gives 1 or 0. Example: 0x81 is -127, -127 >> 7 = -1 and -1 & 1 = 1,
		// so true; 0x7F >> 7 = 0, so false.
		return ((b >> 7) & 1) == 1;
	}

	/**
	 * Runs once at class load, after CURRENCY_NAMES has been created. A later put with a key
	 * already present replaces the earlier value, so each key ends up with exactly one entry.
	 */
	static
	{
		// Keys are the three-digit numeric code padded with a leading zero to four characters.
		CURRENCY_NAMES.put("0008", "ALL");
		CURRENCY_NAMES.put("0012", "DZD");
		CURRENCY_NAMES.put("0032", "ARS");
		CURRENCY_NAMES.put("0036", "AUD");
		CURRENCY_NAMES.put("0044", "BSD");
		CURRENCY_NAMES.put("0048", "BHD");
		CURRENCY_NAMES.put("0050", "BDT");
		CURRENCY_NAMES.put("0051", "AMD");
		CURRENCY_NAMES.put("0052", "BBD");
		CURRENCY_NAMES.put("0060", "BMD");
		CURRENCY_NAMES.put("0068", "BOB");
		CURRENCY_NAMES.put("0072", "BWP");
		CURRENCY_NAMES.put("0084", "BZD");
		CURRENCY_NAMES.put("0090", "SBD");
		CURRENCY_NAMES.put("0096", "BND");
		CURRENCY_NAMES.put("0104", "MMK");
		CURRENCY_NAMES.put("0108", "BIF");
		CURRENCY_NAMES.put("0116", "KHR");
		CURRENCY_NAMES.put("0124", "CAD");
		CURRENCY_NAMES.put("0132", "CVE");
		CURRENCY_NAMES.put("0136", "KYD");
		CURRENCY_NAMES.put("0144", "LKR");
		CURRENCY_NAMES.put("0156", "CNY");
		CURRENCY_NAMES.put("0174", "KMF");
		CURRENCY_NAMES.put("0188", "CRC");
		CURRENCY_NAMES.put("0191", "HRK");
		CURRENCY_NAMES.put("0203", "CZK");
		CURRENCY_NAMES.put("0208", "DKK");
		CURRENCY_NAMES.put("0214", "DOP");
		CURRENCY_NAMES.put("0230", "ETB");
		CURRENCY_NAMES.put("0232", "ERN");
		CURRENCY_NAMES.put("0233", "EEK");
		CURRENCY_NAMES.put("0238", "FKP");
		CURRENCY_NAMES.put("0242", "FJD");
		CURRENCY_NAMES.put("0262", "DJF");
		CURRENCY_NAMES.put("0270", "GMD");
		CURRENCY_NAMES.put("0292", "GIP");
		CURRENCY_NAMES.put("0320", "GTQ");
		CURRENCY_NAMES.put("0324", "GNF");
		CURRENCY_NAMES.put("0328", "GYD");
		CURRENCY_NAMES.put("0340", "HNL");
		CURRENCY_NAMES.put("0344", "HKD");
		CURRENCY_NAMES.put("0348", "HUF");
		CURRENCY_NAMES.put("0352", "ISK");
		CURRENCY_NAMES.put("0356", "INR");
		CURRENCY_NAMES.put("0360", "IDR");
		CURRENCY_NAMES.put("0364", "IRR");
		CURRENCY_NAMES.put("0368", "IQD");
		CURRENCY_NAMES.put("0376", "ILS");
		CURRENCY_NAMES.put("0388", "JMD");
		CURRENCY_NAMES.put("0392", "JPY");
		CURRENCY_NAMES.put("0398", "KZT");
		CURRENCY_NAMES.put("0400", "JOD");
		CURRENCY_NAMES.put("0404", "KES");
		CURRENCY_NAMES.put("0408", "KPW");
		CURRENCY_NAMES.put("0410", "KRW");
		CURRENCY_NAMES.put("0414", "KWD");
		CURRENCY_NAMES.put("0417", "KGS");
		CURRENCY_NAMES.put("0418", "LAK");
		CURRENCY_NAMES.put("0422", "LBP");
		CURRENCY_NAMES.put("0428", "LVL");
		CURRENCY_NAMES.put("0430", "LRD");
		CURRENCY_NAMES.put("0434", "LYD");
		CURRENCY_NAMES.put("0440", "LTL");
		CURRENCY_NAMES.put("0446", "MOP");
		CURRENCY_NAMES.put("0454", "MWK");
		CURRENCY_NAMES.put("0458", "MYR");
		CURRENCY_NAMES.put("0462", "MVR");
		CURRENCY_NAMES.put("0478", "MRO");
		CURRENCY_NAMES.put("0480", "MUR");
		CURRENCY_NAMES.put("0496", "MNT");
		CURRENCY_NAMES.put("0498", "MDL");
		CURRENCY_NAMES.put("0504", "MAD");
		CURRENCY_NAMES.put("0512", "OMR");
		CURRENCY_NAMES.put("0524", "NPR");
		CURRENCY_NAMES.put("0532", "ANG");
		CURRENCY_NAMES.put("0533", "AWG");
		CURRENCY_NAMES.put("0548", "VUV");
		CURRENCY_NAMES.put("0554", "NZD");
		CURRENCY_NAMES.put("0558", "NIO");
		CURRENCY_NAMES.put("0566", "NGN");
		CURRENCY_NAMES.put("0578", "NOK");
		CURRENCY_NAMES.put("0586", "PKR");
		CURRENCY_NAMES.put("0598", "PGK");
		CURRENCY_NAMES.put("0600", "PYG");
		CURRENCY_NAMES.put("0604", "PEN");
		CURRENCY_NAMES.put("0608", "PHP");
		CURRENCY_NAMES.put("0634", "QAR");
		CURRENCY_NAMES.put("0643", "RUB");
		CURRENCY_NAMES.put("0646", "RWF");
		CURRENCY_NAMES.put("0654", "SHP");
		CURRENCY_NAMES.put("0678", "STD");
		CURRENCY_NAMES.put("0682", "SAR");
		CURRENCY_NAMES.put("0690", "SCR");
		CURRENCY_NAMES.put("0694", "SLL");
		CURRENCY_NAMES.put("0702", "SGD");
		CURRENCY_NAMES.put("0704", "VND");
		CURRENCY_NAMES.put("0706", "SOS");
		CURRENCY_NAMES.put("0710", "ZAR");
		CURRENCY_NAMES.put("0748", "SZL");
		CURRENCY_NAMES.put("0752", "SEK");
		CURRENCY_NAMES.put("0756", "CHF");
		CURRENCY_NAMES.put("0760", "SYP");
		CURRENCY_NAMES.put("0764", "THB");
		CURRENCY_NAMES.put("0776", "TOP");
		CURRENCY_NAMES.put("0780", "TTD");
		CURRENCY_NAMES.put("0784", "AED");
		CURRENCY_NAMES.put("0788", "TND");
		CURRENCY_NAMES.put("0800", "UGX");
		CURRENCY_NAMES.put("0807", "MKD");
		CURRENCY_NAMES.put("0818", "EGP");
		CURRENCY_NAMES.put("0826", "GBP");
		CURRENCY_NAMES.put("0834", "TZS");
		CURRENCY_NAMES.put("0840", "USD");
		CURRENCY_NAMES.put("0860", "UZS");
		CURRENCY_NAMES.put("0882", "WST");
		CURRENCY_NAMES.put("0886", "YER");
		CURRENCY_NAMES.put("0894", "ZMK");
		CURRENCY_NAMES.put("0901", "TWD");
		CURRENCY_NAMES.put("0932", "ZWL");
		CURRENCY_NAMES.put("0934", "TMT");
		CURRENCY_NAMES.put("0936", "GHS");
		CURRENCY_NAMES.put("0937", "VEF");
		CURRENCY_NAMES.put("0938", "SDG");
		CURRENCY_NAMES.put("0941", "RSD");
		CURRENCY_NAMES.put("0943", "MZN");
		CURRENCY_NAMES.put("0944", "AZN");
		CURRENCY_NAMES.put("0946", "RON");
		CURRENCY_NAMES.put("0949", "TRY");
		CURRENCY_NAMES.put("0950", "XAF");
		CURRENCY_NAMES.put("0951", "XCD");
		CURRENCY_NAMES.put("0952", "XOF");
		CURRENCY_NAMES.put("0953", "XPF");
		CURRENCY_NAMES.put("0955", "XBA");
		CURRENCY_NAMES.put("0956", "XBB");
		CURRENCY_NAMES.put("0957", "XBC");
		CURRENCY_NAMES.put("0958", "XBD");
		CURRENCY_NAMES.put("0959", "XAU");
		CURRENCY_NAMES.put("0960", "XDR");
		CURRENCY_NAMES.put("0961", "XAG");
		CURRENCY_NAMES.put("0962", "XPT");
		CURRENCY_NAMES.put("0963", "XTS");
		CURRENCY_NAMES.put("0964", "XPD");
		CURRENCY_NAMES.put("0968", "SRD");
		CURRENCY_NAMES.put("0969", "MGA");
		CURRENCY_NAMES.put("0971", "AFN");
		CURRENCY_NAMES.put("0972", "TJS");
		CURRENCY_NAMES.put("0973", "AOA");
		CURRENCY_NAMES.put("0974", "BYR");
		CURRENCY_NAMES.put("0975", "BGN");
		CURRENCY_NAMES.put("0976", "CDF");
		CURRENCY_NAMES.put("0977", "BAM");
		CURRENCY_NAMES.put("0978", "EUR");
		CURRENCY_NAMES.put("0980", "UAH");
		CURRENCY_NAMES.put("0981", "GEL");
		CURRENCY_NAMES.put("0985", "PLN");
		CURRENCY_NAMES.put("0986", "BRL");
		CURRENCY_NAMES.put("0999", "XXX");
		// From here several keys already added above are put again with the same value, e.g.
		// "0068", "0840" and "0756"; these calls leave those entries unchanged, while the other
		// keys in this group add new codes.
		CURRENCY_NAMES.put("0068", "BOB");
		CURRENCY_NAMES.put("0984", "BOV");
		CURRENCY_NAMES.put("0152", "CLP");
		CURRENCY_NAMES.put("0990", "CLF");
		CURRENCY_NAMES.put("0170", "COP");
		CURRENCY_NAMES.put("0970", "COU");
		CURRENCY_NAMES.put("0192", "CUP");
		CURRENCY_NAMES.put("0931", "CUC");
		CURRENCY_NAMES.put("0222", "SVC");
		CURRENCY_NAMES.put("0840", "USD");
		CURRENCY_NAMES.put("0332", "HTG");
		CURRENCY_NAMES.put("0840", "USD");
		CURRENCY_NAMES.put("0356", "INR");
		CURRENCY_NAMES.put("0064", "BTN");
		CURRENCY_NAMES.put("0484", "MXN");
		CURRENCY_NAMES.put("0979", "MXV");
		CURRENCY_NAMES.put("0590", "PAB");
		CURRENCY_NAMES.put("0840", "USD");
		CURRENCY_NAMES.put("0624", "GWP");
		CURRENCY_NAMES.put("0952", "XOF");
		CURRENCY_NAMES.put("0710", "ZAR");
		CURRENCY_NAMES.put("0426", "LSL");
		CURRENCY_NAMES.put("0516", "NAD");
		CURRENCY_NAMES.put("0756", "CHF");
		CURRENCY_NAMES.put("0948", "CHW");
		CURRENCY_NAMES.put("0947", "CHE");
		CURRENCY_NAMES.put("0840", "USD");
		CURRENCY_NAMES.put("0998", "USS");
		CURRENCY_NAMES.put("0997", "USN");
		CURRENCY_NAMES.put("0858", "UYU");
		// This is the last put, so any code absent from this block has no entry and Hashtable.get
		// returns null for it.
		CURRENCY_NAMES.put("0940", "UYI");
	}

}
