/*
 * Moves raw bytes between reader and host over USB bulk transfers, using the connection and
 * endpoints held by the shared TargetDevice. Writes go out in chunks of at most 64 bytes, and
 * reads collect 64-byte packets until enough bytes have arrived. Both stop once the timeout,
 * counted from the start of the call, runs out. Both transfer methods and sleep synchronize on
 * this object, and fields also hold the current initiator mode and per-card data.
 */
package jp.evnolia.nfc;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

class Rcs956Raw {

	protected static final int FLIB_MODE_FELICA_INITIATOR = 0x01;
	protected static final int FLIB_MODE_TYPEA_INITIATOR = 0x02;
	protected static final int FLIB_MODE_TYPEB_INITIATOR = 0x03;

	protected static final int RCS956_USB_MAX_BULK_OUT_LEN = 64;      /* maximum bytes for bulk out pipe transfer */
	/**
	 * A frame of n data bytes takes n+7 bytes in short form and n+10 in extended form, so this
	 * size fits up to 270 data bytes.
	 */
	protected static final int RCS956_BUFF_LEN = 280;
	protected static final int RCS956_MAX_COMMAND_LEN = 265;
	protected static final int RCS956_MAX_RESPONSE_LEN = 265;
	protected static final int RCS956_MAX_TYPEB_RAW_COMMAND_LEN = 255;
	protected static final int RCS956_MAX_TYPEB_COMMAND_LEN = 262;
	protected static final int RCS956_MAX_TYPEB_RAW_RESPONSE_LEN = 255;
	protected static final int RCS956_MAX_TYPEB_RESPONSE_LEN = 260;

	private static final String TAG = "";

	protected long timeout = 1000L;
	/**
	 * 0 matches none of the three mode constants, so the first setup call always does its work.
	 */
	protected int mDeviceMode = 0;
	/**
	 * A process-wide singleton, so every instance shares one connection.
	 */
	protected TargetDevice dev = TargetDevice.getInstance();

	protected byte idm[] = new byte[8]; // FeliCa
	protected byte pmm[] = new byte[8]; // FeliCa
	protected byte syscode[] = new byte[2]; // FeliCa
	protected byte atqa[] = new byte[2]; // TYPEA
	protected byte sak; // TYPEA
	protected byte uid[] = new byte[10]; // TYPEA
	protected int uid_len; // TYPEA

	protected int writeSerial(byte buf[], int length, int timeout) {
		synchronized (this) {
			if (dev.mConnection == null) {
				return (0);
			}

			byte chunk[] = new byte[RCS956_BUFF_LEN];
			int sendLen;
			int result = 0;
			int offset = 0;

			long beginTime = System.currentTimeMillis();
			// The loop ends once all bytes are sent, unless the last chunk was a full 64 bytes;
			// then one zero-length transfer follows, so 128 bytes go as 64, 64, 0. The value
			// returned is the last transfer's count.
			do {
				if (offset > 0) {
					// short pause between bulk out chunks
					if (!sleep(3L)) {
						return 0;
					}
				}
				if (checkTimeout(beginTime, timeout)) {
					return 0;
				}
				sendLen = length - offset;
				if (sendLen > RCS956_USB_MAX_BULK_OUT_LEN) {
					sendLen = RCS956_USB_MAX_BULK_OUT_LEN;
				}
				try {
					// If the interface cannot be claimed, nothing is sent and the loop retries
					// until the timeout.
					if (dev.mConnection.claimInterface(getUsbInterface(dev.mEndpointOut), true)) {
						chunk = Arrays.copyOfRange(buf, offset, sendLen + offset);
						result = dev.mConnection.bulkTransfer(dev.mEndpointOut, chunk, sendLen, timeout);

						if (result < 0) {
							return (result);
						}
						offset = result + offset;
					}
				} catch (Exception e) {
					return (0);
				}

			} while (offset < length || sendLen == RCS956_USB_MAX_BULK_OUT_LEN);

			return result;
		}
	}

	protected int readSerial(byte buf[], int length, int timeout) {
		synchronized (this) {
			if (dev.mConnection == null) {
				return (0);
			}

			byte packet[] = new byte[RCS956_USB_MAX_BULK_OUT_LEN];
			int result = 0;
			int received = 0;

			// buf is zeroed first and whole packets are appended, so the result can exceed length;
			// on timeout any partial data is reported as 0.
			Arrays.fill(buf, (byte) 0);

			long beginTime = System.currentTimeMillis();
			while (result < length) {
				if (checkTimeout(beginTime, timeout)) {
					return 0;
				}
				try {
					if (dev.mConnection.claimInterface(getUsbInterface(dev.mEndpointIn), true)) {
						Arrays.fill(packet, (byte) 0);
						received = dev.mConnection.bulkTransfer(dev.mEndpointIn, packet, RCS956_USB_MAX_BULK_OUT_LEN,
								timeout);
						if (received > 0) {
							System.arraycopy(packet, 0, buf, result, received);
							result += received;
						}
					}
				} catch (Exception e) {
					return 0;
				}
			}
			return result;
		}
	}

	private UsbInterface getUsbInterface(UsbEndpoint ep) {
		if (ep == null) {
			return null;
		}
		if(dev == null || dev.mDevice == null) {
			return null;
		}
		final int numInterface = dev.mDevice.getInterfaceCount();
		for (int itf = 0; itf < numInterface; itf++) {
			UsbInterface usbInterface = dev.mDevice.getInterface(itf);
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				if (usbInterface.getEndpoint(i) == ep) {
					return usbInterface;
				}
			}
		}
		return null;
	}

	/**
	 * A timeout of 0 or less counts as already expired, so no transfer is tried.
	 */
	private boolean checkTimeout(long begin, int timeout) {
		long now = System.currentTimeMillis();
		if ((now - begin) >= timeout) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * wait releases this object's monitor during the pause; returns false only when interrupted.
	 */
	protected boolean sleep(long millis) {
		synchronized (this) {
			try {
				wait(millis);
			} catch (InterruptedException e) {
				// Restore the interrupted status
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

}
