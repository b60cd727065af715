// Stands in for the open connection to the USB FeliCa reader (NFC100 / RC-S956, see FelicaReader):
// a Robolectric shadow of UsbDeviceConnection, registered per test through
// @Config(shadows = ShadowReaderConnection.class).
package reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
  @RealObject private UsbDeviceConnection realConnection;
  private boolean closed;

  @Implementation
  protected boolean claimInterface(UsbInterface intf, boolean force) {
    return !closed;
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface intf) {
    return !closed;
  }

  @Implementation
  protected void close() {
    closed = true;
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    if (closed) return -1;
    FelicaReader reader = FelicaReader.of(ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice"));
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return reader.write(buffer, length);
    int n = reader.read(buffer, length);
    if (n < 0) {
      // nothing to send: the host waits out its timeout
      try {
        Thread.sleep(timeout);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return n;
  }
}
