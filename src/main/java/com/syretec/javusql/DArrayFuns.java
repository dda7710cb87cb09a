/*
 * Packs and unpacks signed integers in big-endian byte order at an offset in a byte array, either
 * at full width or using only the low 1 to 8 bytes. It also fills a byte range and compares byte
 * arrays lexicographically. No bounds checks are made, so callers must leave room for the width
 * they read or write.
 */
package com.syretec.javusql;

public class DArrayFuns {
	/**
	 * Writes the four bytes most significant first, so 0x01020304 becomes 01 02 03 04.
	 */
	static public void setInteger(byte[] data, int offs, int val) {
		data[offs++] = (byte)((val >> 24) & 255);
		data[offs++] = (byte)((val >> 16) & 255);
		data[offs++] = (byte)((val >> 8) & 255);
		data[offs] = (byte)(val & 255);
	}

	static public int getInteger(byte[] data, int offs) {
		// Each byte is promoted to a sign-extended int before shifting, so the mask keeps only
		// that byte's eight bits. Without the mask, a byte such as 0xFF would set every higher
		// bit.
		return ((data[offs] << 24) & 0xff000000) | ((data[offs + 1] << 16) & 0x00ff0000) | ((data[offs + 2] << 8) & 0x0000ff00)
				| (data[offs + 3] & 0x000000ff);
	}

	static public void setLong(byte[] data, int offs, long val) {
		data[offs++] = (byte)((val >> 56) & 255);
		data[offs++] = (byte)((val >> 48) & 255);
		data[offs++] = (byte)((val >> 40) & 255);
		data[offs++] = (byte)((val >> 32) & 255);
		data[offs++] = (byte)((val >> 24) & 255);
		data[offs++] = (byte)((val >> 16) & 255);
		data[offs++] = (byte)((val >> 8) & 255);
		data[offs] = (byte)(val & 255);
	}

	static public long getLong(byte[] data, int offs) {
		return (((long) data[offs] << 56) & 0xff00000000000000L) | (((long) data[offs + 1] << 48) & 0x00ff000000000000L) | (((long) data[offs + 2] << 40) & 0x0000ff0000000000L)
				| (((long) data[offs + 3] << 32) & 0x000000ff00000000L) | (((long) data[offs + 4] << 24) & 0x00000000ff000000L)
				| (((long) data[offs + 5] << 16) & 0x0000000000ff0000L) | (((long) data[offs + 6] << 8) & 0x000000000000ff00L)
				| (data[offs + 7] & 0x00000000000000ffL);
	}

	/**
	 * The cases fall through, so only the low size bytes are written, most significant first. Size
	 * 3 with 0x123456 writes 12 34 56, and a size outside 1 to 8 writes nothing.
	 */
	static public void setLong(byte[] data, int offs, long val, int size) {
		switch (size) {
		case 8:
			data[offs++] = (byte)((val >> 56) & 255);
		case 7:
			data[offs++] = (byte)((val >> 48) & 255);
		case 6:
			data[offs++] = (byte)((val >> 40) & 255);
		case 5:
			data[offs++] = (byte)((val >> 32) & 255);
		case 4:
			data[offs++] = (byte)((val >> 24) & 255);
		case 3:
			data[offs++] = (byte)((val >> 16) & 255);
		case 2:
			data[offs++] = (byte)((val >> 8) & 255);
		case 1:
			data[offs] = (byte)(val & 255);
		}
	}

	static public long getLong(byte[] data, int offs, int size) {
		// The first byte is read signed, so the result is sign-extended from size bytes. FF FE
		// with size 2 gives -2, and a size of 0 or 1 reads one byte.
		long ret = data[offs++];
		while (size-- > 1) {
			ret = (ret << 8) | (data[offs++] & 255);
		}
		return ret;
	}

	/**
	 * Follows the same fall-through rule as the sized setLong, limited to 1 to 4 bytes.
	 */
	static public void setInteger(byte[] data, int offs, int val, int size) {
		switch (size) {
		case 4:
			data[offs++] = (byte)((val >> 24) & 255);
		case 3:
			data[offs++] = (byte)((val >> 16) & 255);
		case 2:
			data[offs++] = (byte)((val >> 8) & 255);
		case 1:
			data[offs] = (byte)(val & 255);
		}
	}

	static public int getInteger(byte[] data, int offs, int size) {
		// Reads like the sized getLong; sizes above 4 shift the leading bytes out of the int.
		int ret = data[offs++];
		while (size-- > 1) {
			ret = (ret << 8) | (data[offs++] & 255);
		}
		return ret;
	}

	static public void fill(byte[] data, byte val, int offs, int size) {
		while (size-- > 0) {
			data[offs++] = val;
		}
	}

	/**
	 * Bytes compare as signed values, so 0x80 sorts below 0x01. When one array is a prefix of the
	 * other, the shorter one sorts first.
	 */
	static public int compareBytes(byte[] lb, byte[] rb) {
		int len = lb.length > rb.length ? rb.length : lb.length;
		for (int i = 0; i < len; i++)
			if (lb[i] != rb[i])
				return lb[i] > rb[i] ? 1 : -1;
		return lb.length == rb.length ? 0 : (lb.length > rb.length ? 1 : -1);
	}

}
