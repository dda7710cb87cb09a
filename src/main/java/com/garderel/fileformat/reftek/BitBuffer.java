package com.garderel.fileformat.reftek;

/**
 * BitBuffer This is supposed to take the tedium of bitwise parsing out of
 * software. A "window" of bits is positioned over the buffer, and bits are
 * shifted from this window into the destination variable.
 */

public class BitBuffer {
	private int currentByte = 0;

	private int currentBit = 0;

	private byte[] buffer = new byte[] { 0 };

	private int eofByte = 0;

	private boolean eofFlag;

	private int length = 0;

	private final static int[] backMask = { 0x00, 0x01, 0x03, 0x07, 0x0F, 0x1F,
			0x3F, 0x7F };

	private final static int[] frontMask = { 0x00, 0x80, 0xC0, 0xE0, 0xF0, 0xF8,
			0xFC, 0xFE };

	public BitBuffer() {
	}

	public BitBuffer(byte[] b, int offset, int len) {
		set(b, offset, len);
	}

	/**
	 * Alternate constructor.
	 * 
	 * @param b
	 *            The data buffer
	 */
	public BitBuffer(byte[] b) {
		set(b, 0, b.length);
	}

	/**
	 * Set method. Set the instance variables.
	 * 
	 * @param b :
	 *            The data buffer
	 * @param offset :
	 *            The starting point for the buffer
	 * @param len :
	 *            The number of bytes to be read
	 */
	public final void set(byte[] b, int offset, int len) {
		
		buffer = b;
		currentByte = offset;
		currentBit = 0;
		eofByte = offset + len;
		length = len;
		eofFlag = false;
		
	}

	/** Advancement. */
	public boolean next() {
		boolean ok = eofByte + length <= buffer.length;
		if (ok) {
			currentByte = eofByte;
			currentBit = 0;
			eofFlag = false;
			eofByte += length;
		}
		return ok;
	}

	/**
	 * Get bits.
	 * 
	 * @param bitsToRead the number of bits to read; they are returned as an
	 *            unsigned value in the low bits of the result
	 * 
	 */
	public int getBits(int bitsToRead) {
		
		if (bitsToRead == 0) {
			return 0;
		} else if (eofFlag) {
			return -1;
		}
		
		int toStore = 0;
		
		while (bitsToRead != 0 && !eofFlag) {
			
			if (bitsToRead >= 8 - currentBit) {
				
				//put full byte
				if (currentBit == 0) {
					
					toStore <<= 8;
					int cb = buffer[currentByte];
					toStore += (cb < 0) ? 256 + cb : cb;
					bitsToRead -= 8;
					currentByte++;
					
					//put remaining bits
				} else {
					
					toStore <<= 8 - currentBit;
					toStore += buffer[currentByte] & backMask[8-currentBit];
					bitsToRead -= 8 - currentBit;
					currentBit = 0;
					currentByte++;
					
				}
				
				//put fewer than 8 bits
			} else {
				
				toStore <<= bitsToRead;
				
				int cb = buffer[currentByte];
				cb = (cb < 0) ? 256 + cb : cb;
				toStore += ((cb & (0xFF - frontMask[currentBit])) >> (8 - (currentBit + bitsToRead)));
				currentBit += bitsToRead;
				bitsToRead = 0;
				
			}
			
			//check if we've hit our ceiling and align currentByte
			if (currentByte == eofByte) {
				eofFlag = true;
				return toStore;
			}
		}
		return toStore;
	}

	/**
	 * Get bits and pad.
	 * 
	 * @param bitsToRead
	 *            This is the same thing as BitBuffer.getBits() but the result is
	 *            sign-extended from the highest bit read
	 */
	public int getBitsPad(int bitsToRead) {
		int x = getBits(bitsToRead);
		int mask = 1 << (bitsToRead - 1);
		if ((x & mask) != 0) {
			int negmask = 0xFFFFFFFF;
			for (int i = 0; i < bitsToRead; i++) {
				negmask <<= 1;
			}
			x |= negmask;
		}
		return x;
	}
}
