/*
 * Acts as the bracelet on the device side of Peripheral. onWrite unpacks each write, records it in
 * commands, and answers with notify. The test sets steps and rangeStart before a sync. A range
 * query reports rangeStart to rangeStart plus five minutes per value. A data request sets mOffset
 * from its date, then sends packs of six values, skipping any in withheld. A missed-pack query
 * resends the indices it lists, using that same mOffset.
 */
package com.ixdenix.bracelet;

import com.lannevel.pripheral.AnywayEvent;
import com.samsung.android.sdk.bt.gatt.Peripheral;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Plays the bracelet through the BLE stand-in's device side: answers the handshake, the data
 * range and pack requests, battery and version queries, and records every command it got.
 */
public class Bracelet implements Peripheral.OnWriteListener {
	public static final String ADDRESS = "00:11:22:33:44:55";

	public final Peripheral peripheral = new Peripheral(ADDRESS, -60);
	public final List<byte[]> commands = new ArrayList<byte[]>();
	/**
	 * Sent big-endian on CMD_QUERY_ID: 0x0A0B0C0D goes out as 10, 11, 12, 13.
	 */
	public long id = 0x0A0B0C0DL;
	public int battery = 80;
	public String version = "V1.2";
	/** Five-minute step values kept since rangeStart (GMT). */
	public int[] steps = new int[0];
	public long rangeStart;
	/** Pack indices held back from the first data request (sent when asked again). */
	public Set<Integer> withheld = new HashSet<Integer>();
	/**
	 * Index into steps of pack 0's first value; set by each CMD_SYNC_DATA and reused by
	 * CMD_QUERY_MISSED.
	 */
	private int mOffset;

	public Bracelet() {
		peripheral.addCharacteristic(AnywayEvent.BLE_SERVICE_UUID, AnywayEvent.BLE_UUID_20);
		// The listener is set before putInRange, so writes from the first connection are already
		// answered.
		peripheral.setOnWriteListener(this);
		peripheral.putInRange();
	}

	public void send(int... payload) {
		byte[] cmd = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) {
			// Only the low byte is kept: 300 becomes 44.
			cmd[i] = (byte) payload[i];
		}
		peripheral.notify(AnywayEvent.BLE_UUID_20, AnywayEvent.packBleData(cmd));
	}

	/** The commands of one type the phone sent, oldest first. */
	public List<byte[]> sent(int type) {
		List<byte[]> list = new ArrayList<byte[]>();
		for (byte[] c : commands) {
			// Masking reads the type byte as unsigned, so types above 127 still match.
			if ((c[0] & 0xFF) == type) {
				list.add(c);
			}
		}
		return list;
	}

	/**
	 * GMT fields, year minus 2000 and month from 1: 2024-03-05 10:00:00 gives 24, 3, 5, 10, 0, 0.
	 */
	private static int[] date(long millis) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(millis);
		return new int[] {c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
	}

	/**
	 * A pack is 14 bytes: type, index, then six values as high and low bytes (1000 gives 3, 232).
	 * Slots past the end of steps stay 0. With mOffset 0 and eight steps, pack 1 holds only
	 * steps[6] and steps[7].
	 */
	private void sendPack(int type, int idx) {
		int[] p = new int[14];
		p[0] = type;
		p[1] = idx;
		for (int i = 0, k = mOffset + idx * 6; i < 6 && k + i < steps.length; i++) {
			p[2 + 2 * i] = steps[k + i] >> 8;
			p[3 + 2 * i] = steps[k + i] & 0xFF;
		}
		send(p);
	}

	@Override
	public void onWrite(Peripheral bracelet, java.util.UUID characteristic, byte[] value) {
		byte[] cmd = AnywayEvent.unpackBleData(value);
		commands.add(cmd);
		switch (cmd[0]) {
		case AnywayEvent.CMD_CONNECTED:
			send(2, 2);
			break;
		case AnywayEvent.CMD_SYNC_TIME:
			send(1);
			break;
		case AnywayEvent.CMD_QUERY_ID:
			send(13, (int) (id >> 24) & 0xFF, (int) (id >> 16) & 0xFF, (int) (id >> 8) & 0xFF, (int) id & 0xFF);
			break;
		case AnywayEvent.CMD_QUERY_RANGE: {
			int[] from = date(rangeStart);
			// The end is five minutes per value later: eight values end 40 minutes after
			// rangeStart.
			int[] to = date(rangeStart + steps.length * 5 * 60 * 1000L);
			send(14, from[0], from[1], from[2], from[3], from[4], from[5], to[0], to[1], to[2], to[3], to[4], to[5]);
			break;
		}
		case AnywayEvent.CMD_SYNC_DATA:
			// The offset counts five-minute slots from rangeStart: a request 10 minutes in gives
			// 2. The pack count is cmd[7], read unsigned.
			mOffset = (int) ((AnywayEvent.retrieveDate(cmd, 1).getTimeInMillis() - rangeStart) / (5 * 60 * 1000L));
			for (int i = 0; i < (cmd[7] & 0xFF); i++) {
				// Withheld packs are skipped only here, so they arrive only when asked for again.
				if (!withheld.contains(i)) {
					sendPack(6, i);
				}
			}
			break;
		case AnywayEvent.CMD_QUERY_MISSED:
			// cmd[1] is the count and the indices follow from byte 2; they are resent with the
			// offset of the last data request.
			for (int i = 0; i < cmd[1]; i++) {
				sendPack(10, cmd[2 + i]);
			}
			break;
		case AnywayEvent.CMD_BATTERY:
			send(15, battery);
			break;
		case AnywayEvent.CMD_VERSION: {
			int[] v = new int[version.length() + 1];
			v[0] = 16;
			for (int i = 0; i < version.length(); i++) {
				// Each character becomes one byte when send truncates it.
				v[i + 1] = version.charAt(i);
			}
			send(v);
			break;
		}
		// Other commands, such as clock, anti-thief, call and SMS, are only recorded for sent().
		default:
			break;
		}
	}
}
