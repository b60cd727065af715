// Stands in for the USB FeliCa reader, NFC100 series (054C:06C3) or RC-S956 (054C:02E1), and the
// FeliCa card on it. attach() builds the UsbDevice (one interface, bulk IN and OUT endpoints of 64
// bytes) and lists it through Robolectric's ShadowUsbManager; ShadowReaderConnection hands it each
// bulk transfer. It answers the reader protocol of jp.evnolia.nfc for open and init, FeliCa
// polling, RF off and the firmware version, each with its ACK as an IN transfer of its own first;
// other card commands get a "no answer from the card" status, commands it does not know nothing.
package reader;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class FelicaReader {
  public static final int NFC100 = 0x06C3;
  public static final int RCS956 = 0x02E1;
  private static final byte[] ACK = {0, 0, (byte) 0xFF, 0, (byte) 0xFF, 0};
  private static final Map<String, FelicaReader> readers = new HashMap<>();

  public final UsbDevice device;
  private final boolean rcs956;
  /** IDm, PMm and system code of the card on the reader; null when there is none. */
  private byte[] card;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ArrayDeque<byte[]> in = new ArrayDeque<>();

  /** Plugs in a reader with product id NFC100 or RCS956, with or without the app's permission. */
  public static FelicaReader attach(int productId, boolean permission) {
    FelicaReader reader = new FelicaReader(productId);
    UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    Shadows.shadowOf(manager).addOrUpdateUsbDevice(reader.device, permission);
    return reader;
  }

  private FelicaReader(int productId) {
    rcs956 = productId == RCS956;
    UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    intf.setEndpoints(new Parcelable[] {bulkIn, bulkOut});
    UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
    config.setInterfaces(new Parcelable[] {intf});
    String name = String.format("/dev/bus/usb/001/%03d", readers.size() + 2);
    device = new UsbDevice.Builder(name, 0x054C, productId, 0, 0, 0, null, null, "1.00",
        new UsbConfiguration[] {config}, null, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return null;
          }
        });
    readers.put(name, this);
  }

  static FelicaReader of(UsbDevice device) {
    return readers.get(device.getDeviceName());
  }

  public synchronized void putCard(byte[] idm, byte[] pmm, byte[] systemCode) {
    card = new byte[18];
    System.arraycopy(idm, 0, card, 0, 8);
    System.arraycopy(pmm, 0, card, 8, 8);
    System.arraycopy(systemCode, 0, card, 16, 2);
  }

  public synchronized void removeCard() {
    card = null;
  }

  /** A bulk OUT transfer; a whole frame from the host is answered with ACK, then the answer. */
  synchronized int write(byte[] data, int length) {
    out.write(data, 0, length);
    byte[] f = out.toByteArray();
    if (f.length >= 6 && Arrays.equals(Arrays.copyOf(f, 6), ACK)) {
      // the host's ACK cancels; it gets no answer
      out.reset();
      return length;
    }
    if (f.length < 8) return length;
    boolean ext = f[3] == (byte) 0xFF && f[4] == (byte) 0xFF;
    int head = ext ? 8 : 5;
    int len = !ext ? f[3] & 0xFF
        : rcs956 ? (f[5] & 0xFF) << 8 | f[6] & 0xFF : f[5] & 0xFF | (f[6] & 0xFF) << 8;
    if (f.length < head + len + 2) return length;
    out.reset();
    byte[] cmd = Arrays.copyOfRange(f, head, head + len);
    int lcs = ext ? f[5] + f[6] + f[7] : f[3] + f[4];
    // a broken frame is dropped unanswered
    if (f[0] != 0 || f[1] != 0 || f[2] != (byte) 0xFF || (lcs & 0xFF) != 0 || len < 2
        || ((sum(cmd) + f[head + len]) & 0xFF) != 0 || f[head + len + 1] != 0
        || cmd[0] != (byte) (rcs956 ? 0xD4 : 0xD6)) return length;
    byte[] answer = answer(cmd);
    if (answer != null) {
      in.add(ACK);
      in.add(frame(answer));
    }
    return length;
  }

  /** A bulk IN transfer: what the reader has to send, at most length bytes, or -1 for nothing. */
  synchronized int read(byte[] buffer, int length) {
    byte[] t = in.poll();
    if (t == null) return -1;
    if (t.length > length) in.addFirst(Arrays.copyOfRange(t, length, t.length));
    int n = Math.min(t.length, length);
    System.arraycopy(t, 0, buffer, 0, n);
    return n;
  }

  private byte[] answer(byte[] c) {
    if (rcs956) {
      switch (c[1]) {
        case 0x32: return bytes(0xD5, 0x33);
        case 0x18: return bytes(0xD5, 0x19);
        case 0x08: return bytes(0xD5, 0x09, 0x00);
        // ReadRegister: each register reads 0
        case 0x06: return Arrays.copyOf(bytes(0xD5, 0x07), 2 + (c.length - 2) / 2);
        // InListPassiveTarget at 212 kbps: D4 4A 01 01, then the FeliCa polling request
        case 0x4A: {
          byte[] res = c.length == 9 && c[3] == 1 ? polling(c, 5) : null;
          return res == null ? bytes(0xD5, 0x4B, 0x00) : concat(bytes(0xD5, 0x4B, 0x01, 0x01), res);
        }
        case 0x40: return bytes(0xD5, 0x41, 0x01);
        case (byte) 0xA0: return bytes(0xD5, 0xA1, 0x01);
      }
    } else {
      switch (c[1]) {
        case 0x28: return bytes(0xD7, 0x29, 0, 0, 0, 0, 0, 0, 0, 0x01);
        case 0x2A: return bytes(0xD7, 0x2B, 0x00);
        case 0x00: return bytes(0xD7, 0x01, 0x00);
        case 0x02: return bytes(0xD7, 0x03, 0x00);
        case 0x06: return bytes(0xD7, 0x07, 0x00);
        case 0x20: return bytes(0xD7, 0x21, 0x10, 0x01);
        // InCommRF: D6 04 tLo tHi, then the FeliCa frame (06 00 SC SC RC TSN for polling)
        case 0x04: {
          byte[] res = c.length == 10 && c[4] == 6 && c[5] == 0 ? polling(c, 6) : null;
          // status bit 7: no answer from a card in time
          return res == null ? bytes(0xD7, 0x05, 0x80, 0, 0, 0, 0) : concat(bytes(0xD7, 0x05, 0, 0, 0, 0, 0x08), res);
        }
      }
    }
    return null;
  }

  /** The card's polling response (length, 01, IDm, PMm, system code on request code 01) to c[at..]. */
  private byte[] polling(byte[] c, int at) {
    if (card == null || (c[at] != (byte) 0xFF && c[at] != card[16])
        || (c[at + 1] != (byte) 0xFF && c[at + 1] != card[17])) return null;
    int n = c[at + 2] == 1 ? 18 : 16;
    return concat(bytes(n + 2, 0x01), Arrays.copyOf(card, n));
  }

  private byte[] frame(byte[] p) {
    int n = p.length;
    ByteArrayOutputStream f = new ByteArrayOutputStream();
    f.write(0);
    f.write(0);
    f.write(0xFF);
    if (rcs956) {
      f.write(n);
      f.write(-n);
    } else {
      f.write(0xFF);
      f.write(0xFF);
      f.write(n);
      f.write(n >> 8);
      f.write(-(n + (n >> 8)));
    }
    f.write(p, 0, n);
    f.write(-sum(p));
    f.write(0);
    return f.toByteArray();
  }

  private static int sum(byte[] b) {
    int s = 0;
    for (byte x : b) s += x;
    return s;
  }

  private static byte[] bytes(int... b) {
    byte[] r = new byte[b.length];
    for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
    return r;
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }
}
