package com.lannevel.pripheral;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * PPP-style framing for the audio channel: a frame sits between two FLAG bytes, and a FLAG or
 * ESCAPE byte inside it is sent as ESCAPE followed by the byte XOR 0x20. The decoder keeps its
 * state between chunks, so a frame may arrive in pieces.
 */
public class PppCoder {
	public static final int FLAG = 0x7E;
	public static final int ESCAPE = 0x7D;
	private static final int XOR = 0x20;

	private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
	private boolean mInFrame = false;
	private boolean mEscaped = false;

	public static byte[] encode(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(FLAG);
		for (byte b : data) {
			int v = b & 0xFF;
			if (v == FLAG || v == ESCAPE) {
				out.write(ESCAPE);
				out.write(v ^ XOR);
			} else {
				out.write(v);
			}
		}
		out.write(FLAG);
		return out.toByteArray();
	}

	/** The frames completed by the first len bytes of data; never null. */
	public ArrayList<byte[]> decode(byte[] data, int len) {
		ArrayList<byte[]> frames = new ArrayList<byte[]>();
		for (int i = 0; i < len; i++) {
			int v = data[i] & 0xFF;
			if (v == FLAG) {
				if (mInFrame && mFrame.size() > 0) {
					frames.add(mFrame.toByteArray());
				}
				mFrame.reset();
				mInFrame = true;
				mEscaped = false;
			} else if (!mInFrame) {
				continue;
			} else if (v == ESCAPE) {
				mEscaped = true;
			} else {
				mFrame.write(mEscaped ? v ^ XOR : v);
				mEscaped = false;
			}
		}
		return frames;
	}
}
