package com.lannevel.pripheral;

import com.ixdenix.bleapi.BleDevice;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The bracelet protocol. A command or event is a payload whose first byte is its type. On BLE
 * it travels as HEAD, payload length, payload, checksum (the payload's byte sum); on the audio
 * channel as a PppCoder frame of payload and checksum. Incoming types: 1 time synced, 2 an ack
 * (2, 2 acks the connected command) or a key (2, k), 6 and 10 a pedometer pack (index, then
 * two-byte values), 13 the id, 14 the data range (two dates), 15 the battery, 16 the version.
 * Dates are six bytes, year - 2000, month (1 to 12), day, hour, minute, second, in the
 * bracelet's clock, which runs on GMT.
 */
public class AnywayEvent {
	public static final UUID BLE_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID BLE_UUID_20 = UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb");

	public static final int BLE_HEAD = 0xAA;

	// phone to bracelet
	public static final int CMD_CONNECTED = 2;
	public static final int CMD_SYNC_TIME = 3;
	public static final int CMD_QUERY_ID = 4;
	public static final int CMD_QUERY_RANGE = 5;
	public static final int CMD_SYNC_DATA = 6;
	public static final int CMD_QUERY_MISSED = 7;
	public static final int CMD_ACK = 8;
	public static final int CMD_SMS = 9;
	public static final int CMD_CALL = 10;
	public static final int CMD_ANTI_THIEF = 11;
	public static final int CMD_CLOCK = 14;
	public static final int CMD_SLEEP = 15;
	public static final int CMD_BATTERY = 16;
	public static final int CMD_CLEAR = 17;
	public static final int CMD_VERSION = 18;


	private static int checksum(byte[] data, int off, int len) {
		int sum = 0;
		for (int i = off; i < off + len; i++) {
			sum += data[i] & 0xFF;
		}
		return sum & 0xFF;
	}

	public static byte[] packBleData(byte[] cmd) {
		byte[] frame = new byte[cmd.length + 3];
		frame[0] = (byte) BLE_HEAD;
		frame[1] = (byte) cmd.length;
		System.arraycopy(cmd, 0, frame, 2, cmd.length);
		frame[frame.length - 1] = (byte) checksum(cmd, 0, cmd.length);
		return frame;
	}

	/** The payload of a BLE frame, or null for a bad frame. */
	public static byte[] unpackBleData(byte[] val) {
		if (val == null || val.length < 4 || (val[0] & 0xFF) != BLE_HEAD || (val[1] & 0xFF) != val.length - 3) {
			return null;
		}
		int len = val.length - 3;
		if ((val[val.length - 1] & 0xFF) != checksum(val, 2, len)) {
			return null;
		}
		byte[] cmd = new byte[len];
		System.arraycopy(val, 2, cmd, 0, len);
		return cmd;
	}

	/** The payload of a decoded audio frame, or null for a bad frame. */
	public static byte[] unpackAudioData(byte[] frame) {
		if (frame == null || frame.length < 2) {
			return null;
		}
		int len = frame.length - 1;
		if ((frame[len] & 0xFF) != checksum(frame, 0, len)) {
			return null;
		}
		byte[] cmd = new byte[len];
		System.arraycopy(frame, 0, cmd, 0, len);
		return cmd;
	}

	public static void sendCommandOnBle(BleDevice dev, byte[] cmd) {
		dev.addWriteRequest(BLE_SERVICE_UUID, BLE_UUID_20, packBleData(cmd));
	}

	public static boolean sendCommandOnAudio(AudioJackChannel channel, byte[] cmd) {
		byte[] data = new byte[cmd.length + 1];
		System.arraycopy(cmd, 0, data, 0, cmd.length);
		data[cmd.length] = (byte) checksum(cmd, 0, cmd.length);
		return channel.write(PppCoder.encode(data));
	}

	private static void putDate(byte[] cmd, int off, Calendar c) {
		cmd[off] = (byte) (c.get(Calendar.YEAR) - 2000);
		cmd[off + 1] = (byte) (c.get(Calendar.MONTH) + 1);
		cmd[off + 2] = (byte) c.get(Calendar.DAY_OF_MONTH);
		cmd[off + 3] = (byte) c.get(Calendar.HOUR_OF_DAY);
		cmd[off + 4] = (byte) c.get(Calendar.MINUTE);
		cmd[off + 5] = (byte) c.get(Calendar.SECOND);
	}

	public static byte[] createPeripheralConnectedCommand() {
		return new byte[] {CMD_CONNECTED};
	}

	public static byte[] syncTime() {
		byte[] cmd = new byte[7];
		cmd[0] = CMD_SYNC_TIME;
		putDate(cmd, 1, Calendar.getInstance(TimeZone.getTimeZone("GMT")));
		return cmd;
	}

	public static byte[] queryPeripheralId() {
		return new byte[] {CMD_QUERY_ID};
	}

	public static byte[] queryPedometerDataRange() {
		return new byte[] {CMD_QUERY_RANGE};
	}

	/** Asks for packs packs of five-minute values, the first starting at from (GMT). */
	public static byte[] syncPedometerData(Calendar from, int packs) {
		byte[] cmd = new byte[8];
		cmd[0] = CMD_SYNC_DATA;
		putDate(cmd, 1, from);
		cmd[7] = (byte) packs;
		return cmd;
	}

	/** Asks again for the first n packs whose indices idx holds. */
	public static byte[] queryMissedPedometerData(int[] idx, int n) {
		byte[] cmd = new byte[n + 2];
		cmd[0] = CMD_QUERY_MISSED;
		cmd[1] = (byte) n;
		for (int i = 0; i < n; i++) {
			cmd[i + 2] = (byte) idx[i];
		}
		return cmd;
	}

	public static byte[] replyAck(boolean ok) {
		return new byte[] {CMD_ACK, (byte) (ok ? 1 : 0)};
	}

	public static byte[] createSMSEventCommand() {
		return new byte[] {CMD_SMS};
	}

	public static byte[] createCallIncomingCommand() {
		return new byte[] {CMD_CALL};
	}

	public static byte[] createAlertCommand(boolean on) {
		return new byte[] {CMD_ANTI_THIEF, (byte) (on ? 1 : 0)};
	}

	/**
	 * weeks holds 1 for each day the clock rings, Sunday first; it goes out as a bit mask, bit i
	 * for weeks[i].
	 */
	public static byte[] createTimeAlertCommand(int[] weeks, Calendar time, boolean repeat, int today, boolean on) {
		int mask = 0;
		for (int i = 0; i < weeks.length; i++) {
			if (weeks[i] == 1) {
				mask |= 1 << i;
			}
		}
		return new byte[] {CMD_CLOCK, (byte) mask, (byte) time.get(Calendar.HOUR_OF_DAY),
				(byte) time.get(Calendar.MINUTE), (byte) (repeat ? 1 : 0), (byte) today, (byte) (on ? 1 : 0)};
	}

	/** Bed and wake times as local hour and minute. */
	public static byte[] createSleepCommand(long sleep, long wake) {
		Calendar s = Calendar.getInstance();
		s.setTimeInMillis(sleep);
		Calendar w = Calendar.getInstance();
		w.setTimeInMillis(wake);
		return new byte[] {CMD_SLEEP, (byte) s.get(Calendar.HOUR_OF_DAY), (byte) s.get(Calendar.MINUTE),
				(byte) w.get(Calendar.HOUR_OF_DAY), (byte) w.get(Calendar.MINUTE)};
	}

	public static byte[] createBatteryCommand() {
		return new byte[] {CMD_BATTERY};
	}

	public static byte[] clearPedometerData() {
		return new byte[] {CMD_CLEAR};
	}

	public static byte[] queryHardWareVersion() {
		return new byte[] {CMD_VERSION};
	}

	/** The six-byte date at off, as a GMT calendar. */
	public static Calendar retrieveDate(byte[] data, int off) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(2000 + (data[off] & 0xFF), (data[off + 1] & 0xFF) - 1, data[off + 2] & 0xFF,
				data[off + 3] & 0xFF, data[off + 4] & 0xFF, data[off + 5] & 0xFF);
		return c;
	}

	/** A pack is type, index, then its values. */
	public static int retrievePedometerDataIdx(byte[] data) {
		return data[1] & 0xFF;
	}

	/** The number of value slots in the pack; never 0. */
	public static int retrievePedometerDataNum(byte[] data) {
		return Math.max(1, (data.length - 2) / 2);
	}

	/** The first max values of the pack, at most as many as it holds. */
	public static int[] retrievePedometerData(byte[] data, int max) {
		int n = Math.max(0, Math.min(max, (data.length - 2) / 2));
		int[] values = new int[n];
		for (int i = 0; i < n; i++) {
			values[i] = ((data[2 + 2 * i] & 0xFF) << 8) | (data[3 + 2 * i] & 0xFF);
		}
		return values;
	}

	public static long retrieveId(byte[] data) {
		long id = 0;
		for (int i = 1; i < 5 && i < data.length; i++) {
			id = (id << 8) | (data[i] & 0xFF);
		}
		return id;
	}

	/** The battery level from 0 to 1. */
	public static float retrieveBattery(byte[] data) {
		return Math.min(100, data[1] & 0xFF) / 100f;
	}

	public static String retrieveHardVersion(byte[] data) {
		return new String(data, 1, data.length - 1, java.nio.charset.StandardCharsets.US_ASCII);
	}
}
