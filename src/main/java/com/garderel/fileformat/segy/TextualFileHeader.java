package com.garderel.fileformat.segy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The 3200-byte SEGY Textual File Header: 40 cards of 80 characters, in EBCDIC (ASCII headers
 * are read too). A new header holds the blank cards "C 1" to "C40".
 */
public class TextualFileHeader {
	static final int CARDS = 40;
	static final int CARD_LENGTH = 80;
	static final Charset EBCDIC = Charset.forName("Cp1047");

	private final String[] _cards = new String[CARDS];

	public TextualFileHeader() {
		for (int i = 0; i < CARDS; i++) {
			_cards[i] = String.format("C%2d", i + 1);
		}
	}

	public void read(InputStream is) throws IOException {
		byte[] b = new byte[CARDS * CARD_LENGTH];
		new DataInputStream(is).readFully(b);
		// An ASCII header starts with 'C' (0x43); in EBCDIC that letter is 0xC3.
		Charset cs = b[0] == 0x43 ? StandardCharsets.US_ASCII : EBCDIC;
		String text = new String(b, cs);
		for (int i = 0; i < CARDS; i++) {
			_cards[i] = text.substring(i * CARD_LENGTH, (i + 1) * CARD_LENGTH).trim();
		}
	}

	public void write(OutputStream os) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String card : _cards) {
			String c = card.length() > CARD_LENGTH ? card.substring(0, CARD_LENGTH) : card;
			sb.append(String.format("%-" + CARD_LENGTH + "s", c));
		}
		os.write(sb.toString().getBytes(EBCDIC));
	}

	/** The value after "STATION" or "SITE" on a card, or null when no card names one. */
	public String getSitename() {
		return find("(?:STATION|SITE)(?: NAME| CODE)?");
	}

	/** The value after "CHANNEL" on a card, or null when no card names one. */
	public String getChannelName() {
		return find("CHANNEL(?: NAME| CODE)?");
	}

	private String find(String key) {
		Pattern p = Pattern.compile("\\b" + key + "\\s*[:=]?\\s*([A-Za-z0-9_.\\-]+)", Pattern.CASE_INSENSITIVE);
		for (String card : _cards) {
			Matcher m = p.matcher(card);
			if (m.find()) {
				return m.group(1);
			}
		}
		return null;
	}

	public void print() {
		System.out.println("TEXTUAL FILE HEADER");
		System.out.println(this);
	}

	@Override
	public String toString() {
		return String.join("\n", _cards);
	}
}
