/*
 * Keeps one eagerly created, shared record of a USB device, its connection and its bulk in and out
 * endpoints; getInstance is the only way to reach it.
 */
package jp.evnolia.nfc;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

class TargetDevice {

	private static TargetDevice instance = new TargetDevice();

	protected int mDeviceType = 0;
	protected int status;
	protected UsbDevice mDevice = null;
	protected UsbDeviceConnection mConnection;
	protected UsbEndpoint mEndpointIn;
	protected UsbEndpoint mEndpointOut;

	private TargetDevice() {
		super();
	}

	public static TargetDevice getInstance() {
		return instance;
	}

}
