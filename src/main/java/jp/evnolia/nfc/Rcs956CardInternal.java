/*
 * Frames commands for the reader, sends them and validates its replies, using the USB byte
 * transfers inherited from Rcs956Raw. rcs956ExecuteCommandInternal adds length and data checksums,
 * waits for an ACK, then reads and checks the reply frame; the init, setup and reset methods all
 * send their commands through it. Each setup method writes one register, reads a set of register
 * values and sends them back in one configuration command. It then records the mode in
 * mDeviceMode, so a repeat call does nothing.
 */
package jp.evnolia.nfc;

import java.util.Arrays;

class Rcs956CardInternal extends Rcs956Raw {

	private static final String TAG = Rcs956CardInternal.class.getSimpleName();

	/**
	 * Returns 0 on success, 13 when a read yields no data and 15 on a malformed ACK or reply. The
	 * reply data is copied to response and its length to rlen[0].
	 */
	protected int rcs956ExecuteCommandInternal(byte command[], int len, byte response[], int rlen[], int timeout) {
		synchronized(this) {
			byte buf[] = new byte[RCS956_BUFF_LEN];
			byte frame[] = new byte[RCS956_BUFF_LEN];
			int ptr;
			int poffs;
			byte dcs;
			int res;
			int restRead;
			int offset;
			int rest;

			dcs = calcDcs(command, len);

			buf[0] = 0x00;
			buf[1] = 0x00;
			buf[2] = (byte)0xff;

			// Short form is 00 00 ff LEN LCS, where LEN+LCS is 0 mod 256; len 3 gives 03 fd and a
			// 10-byte frame once the trailing DCS and 00 are added.
			if (len <= 0xff) {
				buf[3] = (byte)((short)len & 0xff);
				buf[4] = (byte)(-(short)buf[3] & 0xff);
				System.arraycopy(buf,0,frame,0,5);
				ptr = 5;
				// poffs is where data starts in an extended reply; a short reply's data starts 3
				// bytes earlier.
				poffs = 8;

			} else {

				// Extended form is ff ff, then the length high and low bytes and a checksum that
				// makes those three bytes sum to 0 mod 256.
				buf[3] = (byte)0xff;
				buf[4] = (byte)0xff;
				buf[5] = (byte)((short)len >> 8 & 0xff);
				buf[6] = (byte)((short)len & 0xff);
				buf[7] = (byte)(-((short)buf[5] + (short)buf[6]) & 0xff);
				System.arraycopy(buf,0,frame,0,8);
				ptr = 8;
				poffs = 8;
			}

			System.arraycopy(command,0,frame,ptr,len);
			ptr = ptr + len;

			buf[0] = dcs;
			buf[1] = 0x00;
			System.arraycopy(buf,0,frame,ptr,2);
			ptr = ptr + 2;

			writeSerial(frame,ptr,timeout);

			res = readSerial(buf,6,timeout);
			if (res == 0) {
				cancel();
				return (13);
			}

			// ACK frame expected
			if (!Arrays.equals(Arrays.copyOf(buf,6),new byte[]{0x00, 0x00, (byte)0xff, 0x00, (byte)0xff, 0x00})) {
				cancel();
				return (15);
			}

			// readSerial takes whole USB packets, so res may exceed 5 and may already hold the
			// full reply.
			res = readSerial(buf,5,timeout);
			if (res == 0) {
				cancel();
				return (13);
			}

			if (!Arrays.equals(Arrays.copyOf(buf,3),new byte[]{0x00, 0x00, (byte)0xff})) {
				return (15);
			}

			if (((short)buf[3] & 0xff) == 0xff && ((short)buf[4] & 0xff) == 0xff) /* ext */ {

				if (res == 0) {
					return (15);
				}

				if (((((short)buf[5] + (short)buf[6] + (short)buf[7]) & 0xff)) != 0) {
					return (15);
				}

				rlen[0] = (short)((short)buf[5] << 8 | (short)buf[6] & 0xff);
				offset = poffs;

			} else {

				if ((((short)buf[3] + (short)buf[4]) & 0xff) != 0) {
					return (15);
				}

				rlen[0] = ((short)buf[3] & 0xff) & 0xffff;
				offset = poffs - 3;
			}

			// A frame needs offset + rlen + 2 bytes; a 2-byte short reply needs 9, so if only 5
			// arrived, 4 more are read.
			if (res < (offset + rlen[0] + 2)) {

				// read the rest of the frame
				rest = offset + rlen[0] + 2 - res;

				// A separate buffer is needed because readSerial zero-fills its target and would
				// erase the header already in buf.
				byte restBuf[] = new byte[RCS956_BUFF_LEN];

				restRead = readSerial(restBuf,rest,timeout);
				if (restRead == 0) {
					cancel();
					return (13);
				}

				System.arraycopy(restBuf,0,buf,res,restRead);

			}

			if (rlen[0] > RCS956_MAX_RESPONSE_LEN) {
				return (15);
			}

			System.arraycopy(buf,offset,response,0,rlen[0]);

			ptr = offset + rlen[0];
			// The trailer must be the checksum of the copied data followed by a 00 postamble.
			dcs = calcDcs(response, rlen[0]);

			if (buf[ptr] != dcs) {
				cancel();
				return (15);
			}

			ptr++;

			if (buf[ptr] != 0x00) {
				cancel();
				return (15);
			}

			return (0);
		}
	}

	/**
	 * Sends three configuration commands and returns true only if each reply, trimmed to len[0],
	 * is exactly d5 33.
	 */
	boolean rcs956InitializeDevice() {
		byte buf[] = new byte[6];
		byte respBuf[] = new byte[RCS956_BUFF_LEN];
		byte resp[];
		int len[] = new int[1];

		// set device specific values
		buf[0] = (byte)0xd4;
		buf[1] = 0x32;
		buf[2] = 0x02;
		rcs956ExecuteCommandInternal(buf, 6, respBuf, len, (int)timeout);
		resp = new byte[len[0]];
		System.arraycopy(respBuf,0,resp,0,len[0]);
		if (!Arrays.equals(resp,new byte[]{(byte)0xd5, (byte)0x33})) {
			return false;
		}

		buf[0] = (byte)0xd4;
		buf[1] = 0x32;
		buf[2] = 0x05;
		// a failed command leaves the first answer in respBuf, so its result is checked too
		if (rcs956ExecuteCommandInternal(buf, 6, respBuf, len, (int)timeout) != 0) return false;
		resp = new byte[len[0]];
		System.arraycopy(respBuf,0,resp,0,len[0]);
		if (!Arrays.equals(resp,new byte[]{(byte)0xd5, (byte)0x33})) {
			return false;
		}

		// RFConfiguration: additional wait time
		if (rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x32, (byte)0x81, (byte)0xb7}, 4, respBuf, len, (int)timeout) != 0) return false;
		resp = new byte[len[0]];
		System.arraycopy(respBuf,0,resp,0,len[0]);
		if (!Arrays.equals(resp,new byte[]{(byte)0xd5, (byte)0x33})) {
			return false;
		}

		return true;
	}

	/**
	 * mDeviceMode is set only after every reply checks out, so a failure leaves the old mode and
	 * the next call repeats all steps.
	 */
	protected int setup_initiator() {
		byte buf[] = new byte[RCS956_BUFF_LEN];
		int len[] = new int[1];
		int result;

		if (mDeviceMode == FLIB_MODE_FELICA_INITIATOR) return (0);

		buf[0] = (byte)0xd4;
		buf[1] = 0x08;
		buf[2] = 0x63;
		buf[3] = 0x0d;
		// buf is both command and response; the command is copied into the frame before any reply
		// overwrites it.
		result = rcs956ExecuteCommandInternal(buf, 5, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 3 || buf[0] != (byte)0xd5 || buf[1] != 0x09 || buf[2] != 0x00) {
			return (15);
		}

		// ReadRegister: CIU_RFCfg, GsNOn, CWGsP, ModGsP, Demod, RxThreshold, Demod, GsNOff
		result = rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x06, 0x63, 0x16, 0x63, 0x17, 0x63, 0x18, 0x63, 0x19, 0x63, 0x09, 0x63, 0x08, 0x63, 0x09, 0x63, 0x13}, 18, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 10 || buf[0] != (byte)0xd5 || buf[1] != 0x07) {
			return (15);
		}

		// The argument array is built from buf before the call runs, so the reply overwriting buf
		// does not change the values sent.
		result = rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x32, 0x0b, buf[2], buf[3], buf[4], buf[5], buf[6], buf[7], buf[8], buf[9]}, 11, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 2 || buf[0] != (byte)0xd5 || buf[1] != 0x33) {
			return (15);
		}

		mDeviceMode = FLIB_MODE_FELICA_INITIATOR;

		return (0);
	}

	/**
	 * Like setup_initiator, but reads eleven registers (a 13-byte reply) and sends them with third
	 * byte 0x0a.
	 */
	protected int typea_setup_initiator() {
		byte buf[] = new byte[RCS956_BUFF_LEN];
		int len[] = new int[1];
		int result;

		if (mDeviceMode == FLIB_MODE_TYPEA_INITIATOR) return (0);

		buf[0] = (byte)0xd4;
		buf[1] = 0x08;
		buf[2] = 0x63;
		buf[3] = 0x0d;
		result = rcs956ExecuteCommandInternal(buf, 5, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 3 || buf[0] != (byte)0xd5 || buf[1] != 0x09 || buf[2] != 0x00) {
			return (15);
		}

		// ReadRegister: CIU_RFCfg, GsNOn, CWGsP, ModGsP, Demod, RxThreshold, Demod, GsNOff,
		// ModWidth, MifNFC, TxBitPhase
		result = rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x06, 0x63, 0x16, 0x63, 0x17, 0x63, 0x18, 0x63, 0x19, 0x63, 0x09, 0x63, 0x08, 0x63, 0x09, 0x63, 0x13, 0x63, 0x14, 0x63, 0x0c, 0x63, 0x15}, 24, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 13 || buf[0] != (byte)0xd5 || buf[1] != 0x07) {
			return (15);
		}

		result = rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x32, 0x0a, buf[2], buf[3], buf[4], buf[5], buf[6], buf[7], buf[8], buf[9], buf[10], buf[11], buf[12]}, 14, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 2 || buf[0] != (byte)0xd5 || buf[1] != 0x33) {
			return (15);
		}

		mDeviceMode = FLIB_MODE_TYPEA_INITIATOR;

		return (0);
	}

	/**
	 * Runs the Type A register transfer, then reads three more registers and sends them with third
	 * byte 0x0c.
	 */
	protected int typeb_setup_initiator() {
		byte buf[] = new byte[RCS956_BUFF_LEN];
		int len[] = new int[1];
		int result;

		if (mDeviceMode == FLIB_MODE_TYPEB_INITIATOR) return (0);

		buf[0] = (byte)0xd4;
		buf[1] = 0x08;
		buf[2] = 0x63;
		buf[3] = 0x0d;
		result = rcs956ExecuteCommandInternal(buf, 5, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 3 || buf[0] != (byte)0xd5 || buf[1] != 0x09 || buf[2] != 0x00) {
			return (15);
		}

		// ReadRegister: CIU_RFCfg, GsNOn, CWGsP, ModGsP, Demod, RxThreshold, Demod, GsNOff,
		// ModWidth, MifNFC, TxBitPhase
		result = rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x06, 0x63, 0x16, 0x63, 0x17, 0x63, 0x18, 0x63, 0x19, 0x63, 0x09, 0x63, 0x08, 0x63, 0x09, 0x63, 0x13, 0x63, 0x14, 0x63, 0x0c, 0x63, 0x15}, 24, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 13 || buf[0] != (byte)0xd5 || buf[1] != 0x07) {
			return (15);
		}

		result = rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x32, 0x0a, buf[2], buf[3], buf[4], buf[5], buf[6], buf[7], buf[8], buf[9], buf[10], buf[11], buf[12]}, 14, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 2 || buf[0] != (byte)0xd5 || buf[1] != 0x33) {
			return (15);
		}

		// ReadRegister: CIU_GsNOn, ModGsP, RxThreshold
		result = rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x06, 0x63, 0x17, 0x63, 0x19, 0x63, 0x08}, 8, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 5 || buf[0] != (byte)0xd5 || buf[1] != 0x07) {
			return (15);
		}

		result = rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x32, 0x0c, buf[2], buf[3], buf[4]}, 6, buf, len, (int)timeout);
		if (result != 0) {
			return (result);
		}

		if (len[0] != 2 || buf[0] != (byte)0xd5 || buf[1] != 0x33) {
			return (15);
		}

		mDeviceMode = FLIB_MODE_TYPEB_INITIATOR;

		return (0);
	}

	/**
	 * Sums the bytes mod 256 and negates, so data plus checksum totals 0; d4 18 01 sums to 0xed,
	 * giving 0x13, and no data gives 0.
	 */
	private byte calcDcs(byte data[], int len) {
		byte dcs = 0;
		for (int i = 0; i < len; i++) {
			dcs += data[i] & 0xff;
		}
		dcs = (byte)(-dcs & 0xff);
		return dcs;
	}

	/**
	 * Writes the same six bytes as the reader's ACK, then pauses 1 ms.
	 */
	protected void cancel() {
		byte buf[] = new byte[6];
		buf[0] = (byte)0x00;
		buf[1] = (byte)0x00;
		buf[2] = (byte)0xff;
		buf[3] = (byte)0x00;
		buf[4] = (byte)0xff;
		buf[5] = (byte)0x00;
		writeSerial(buf, 6, (int)timeout);
		sleep(1);
	}

	/**
	 * The new array is all zero, so setting bytes 2 and 4 gives 00 00 ff 00 ff 00, with no pause
	 * after.
	 */
	private void sendACK() {
		byte buf[] = new byte[6];
		buf[2] = (byte)0xff;
		buf[4] = (byte)0xff;
		writeSerial(buf, 6, (int)timeout);
	}

	/**
	 * Returns false only if the 10 ms wait is interrupted; the command's outcome does not affect
	 * the result.
	 */
	protected boolean reset() {
		byte buf[] = new byte[RCS956_BUFF_LEN];
		int len[] = new int[1];
		rcs956ExecuteCommandInternal(new byte[]{(byte)0xd4, 0x18, 0x01}, 3, buf, len, (int)timeout);
		sendACK();
		if (!sleep(10)) {
			return false;
		}
		return true;
	}

}
