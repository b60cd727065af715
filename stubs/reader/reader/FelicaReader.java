// Stands in for the USB FeliCa reader, NFC100 series (054C:06C3) or RC-S956 (054C:02E1), and the
// one card on it: a FeliCa card with services of 16-byte blocks, a Type A card with memory of
// 4-byte pages that READ (30) reads, or a Type B card whose data READ BINARY reads over ISO 14443-4
// I-blocks. attach()
// builds the UsbDevice (one interface, bulk IN and OUT endpoints of 64 bytes) and lists it through
// Robolectric's ShadowUsbManager; ShadowReaderConnection hands it each bulk transfer. It answers
// the reader protocol of jp.evnolia.nfc (open and init, RF settings, polling, card commands passed
// through, RF off, firmware version), each answer with its ACK as an IN transfer of its own first;
// a card frame no card answers gets a "no answer from the card" status, a command it does not know
// nothing.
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
  /** NFC100: the RF type set (1 FeliCa, 2 Type A, 3 Type B) and the protocol settings. */
  private int rf;
  private final byte[] protocol = new byte[20];
  /** IDm, PMm and system code of the FeliCa card on the reader; null when there is none. */
  private byte[] card;
  /** Its services: blocks and key version by service code. */
  private final Map<Integer, byte[][]> services = new HashMap<>();
  private final Map<Integer, Integer> keyVersions = new HashMap<>();
  /** UID, ATQA (high byte first) and SAK of the Type A card; uid is null when there is none. */
  private byte[] uid;
  private byte[] atqa;
  private byte sak;
  private byte[] memory;
  /** ATQB (50, PUPI, application data, protocol info) of the Type B card; null when there is none. */
  private byte[] atqb;
  private byte[] data;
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

  /** Puts a FeliCa card, with no services yet, in place of the card on the reader. */
  public synchronized void putCard(byte[] idm, byte[] pmm, byte[] systemCode) {
    removeCard();
    card = new byte[18];
    System.arraycopy(idm, 0, card, 0, 8);
    System.arraycopy(pmm, 0, card, 8, 8);
    System.arraycopy(systemCode, 0, card, 16, 2);
  }

  /** Gives the FeliCa card a service of zeroed blocks, readable and writable without encryption. */
  public synchronized void addService(int serviceCode, int keyVersion, int blockCount) {
    services.put(serviceCode, new byte[blockCount][16]);
    keyVersions.put(serviceCode, keyVersion);
  }

  /** Puts a Type A card with a UID of 4, 7 or 10 bytes and the memory given in place of the card on the reader. */
  public synchronized void putTypeaCard(byte[] uid, byte[] atqa, int sak, byte[] memory) {
    removeCard();
    this.uid = uid.clone();
    this.atqa = atqa.clone();
    this.sak = (byte) sak;
    this.memory = memory.clone();
  }

  /**
   * Puts a Type B card (PUPI and application data of 4 bytes, the first its AFI, protocol info of 3)
   * with the data given in place of the card on the reader.
   */
  public synchronized void putTypebCard(byte[] pupi, byte[] applicationData, byte[] protocolInfo, byte[] data) {
    removeCard();
    atqb = concat(concat(bytes(0x50), pupi), concat(applicationData, protocolInfo));
    this.data = data.clone();
  }

  public synchronized void removeCard() {
    card = null;
    services.clear();
    keyVersions.clear();
    uid = null;
    atqb = null;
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
        case 0x12: return bytes(0xD5, 0x13);
        // InListPassiveTarget D4 4A 01 BrTy: FeliCa (01, then the polling request 00 SC SC RC TSN),
        // Type A (00) or Type B (03, ATTRIB answered with CID 0)
        case 0x4A: {
          byte[] res = null;
          if (c[3] == 0x01 && c.length == 9) res = felica(concat(bytes(6), Arrays.copyOfRange(c, 4, 9)));
          if (c[3] == 0x00 && uid != null) res = concat(bytes(atqa[0], atqa[1], sak, uid.length), uid);
          if (c[3] == 0x03 && afiMatches(c[4])) res = concat(atqb, bytes(1, 0x00));
          return res == null ? bytes(0xD5, 0x4B, 0x00) : concat(bytes(0xD5, 0x4B, 0x01, 0x01), res);
        }
        // InDataExchange D4 40 01: Type A frames go to the card as they are; Type B APDUs the
        // reader carries in I-blocks itself
        case 0x40: {
          byte[] d = Arrays.copyOfRange(c, 3, c.length);
          byte[] res = uid != null ? typea(d) : atqb != null ? apdu(d) : null;
          return res == null ? bytes(0xD5, 0x41, 0x01) : concat(bytes(0xD5, 0x41, 0x00), res);
        }
        // CommunicateThru D4 A0 tLo tHi, then the FeliCa frame
        case (byte) 0xA0: {
          byte[] res = felica(Arrays.copyOfRange(c, 4, c.length));
          return res == null ? bytes(0xD5, 0xA1, 0x01) : concat(bytes(0xD5, 0xA1, 0x00), res);
        }
      }
    } else {
      switch (c[1]) {
        case 0x28: return bytes(0xD7, 0x29, 0, 0, 0, 0, 0, 0, 0, 0x01);
        case 0x2A: return bytes(0xD7, 0x2B, 0x00);
        // InSetRF: the RF type comes first
        case 0x00:
          rf = c[2];
          return bytes(0xD7, 0x01, 0x00);
        // InSetProtocol and InGetProtocol: (setting number, value) pairs
        case 0x02:
          for (int i = 2; i + 1 < c.length; i += 2) protocol[c[i]] = c[i + 1];
          return bytes(0xD7, 0x03, 0x00);
        case 0x26: {
          ByteArrayOutputStream r = new ByteArrayOutputStream();
          r.write(0xD7);
          r.write(0x27);
          for (int i = 2; i < c.length; i++) {
            r.write(c[i]);
            r.write(protocol[c[i]]);
          }
          return r.toByteArray();
        }
        case 0x06: return bytes(0xD7, 0x07, 0x00);
        case 0x20: return bytes(0xD7, 0x21, 0x10, 0x01);
        // InCommRF: D6 04 tLo tHi, then the frame for the card of the RF type set (a FeliCa
        // frame starts with its length byte, e.g. 06 00 SC SC RC TSN for polling)
        case 0x04: {
          byte[] d = Arrays.copyOfRange(c, 4, c.length);
          byte[] res = d.length == 0 ? null : rf == 1 ? felica(d) : rf == 2 ? typea(d) : rf == 3 ? typeb(d) : null;
          // status bit 7: no answer from a card in time
          return res == null ? bytes(0xD7, 0x05, 0x80, 0, 0, 0, 0) : concat(bytes(0xD7, 0x05, 0, 0, 0, 0, 0x08), res);
        }
      }
    }
    return null;
  }

  /** The FeliCa card's answer to frame f (each with its length byte first), or null. */
  private byte[] felica(byte[] f) {
    if (card == null || f.length < 5) return null;
    if (f[1] == 0x00) {
      // Polling: system code (FF matches any byte), request code 01 asks for the system code
      if ((f[2] != (byte) 0xFF && f[2] != card[16]) || (f[3] != (byte) 0xFF && f[3] != card[17])) return null;
      int n = f[4] == 1 ? 18 : 16;
      return concat(bytes(n + 2, 0x01), Arrays.copyOf(card, n));
    }
    if (f.length < 10 || !Arrays.equals(Arrays.copyOfRange(f, 2, 10), Arrays.copyOf(card, 8))) return null;
    ByteArrayOutputStream r = new ByteArrayOutputStream();
    r.write(0);
    r.write(f[1] + 1);
    r.write(card, 0, 8);
    int n = f.length > 10 ? f[10] : 0;
    switch (f[1]) {
      // Request Service: each node's key version, FFFF for a node the card does not have
      case 0x02:
        r.write(n);
        for (int i = 0; i < n; i++) {
          Integer v = keyVersions.get(code(f, 11 + 2 * i));
          r.write(v == null ? 0xFF : v);
          r.write(v == null ? 0xFF : v >> 8);
        }
        break;
      // Request Response: mode 0
      case 0x04:
        r.write(0);
        break;
      // Read and Write Without Encryption: block list elements of 2 bytes (8x, block) or 3
      // (0x, block low, high); an error gives status flag 1 with the element's bit, flag 2 A6
      // (no such service) or A8 (no such block), and nothing is read or written
      case 0x06:
      case 0x08: {
        int at = 11 + 2 * n;
        int m = f[at++];
        byte[][] target = new byte[m][];
        int status1 = 0;
        int status2 = 0;
        for (int i = 0; i < m && status1 == 0; i++) {
          int order = f[at] & 0x0F;
          int block = (f[at] & 0x80) != 0 ? f[at + 1] & 0xFF : (f[at + 1] & 0xFF) | (f[at + 2] & 0xFF) << 8;
          at += (f[at] & 0x80) != 0 ? 2 : 3;
          byte[][] blocks = order < n ? services.get(code(f, 11 + 2 * order)) : null;
          if (blocks == null || block >= blocks.length) {
            status1 = 1 << (i & 7);
            status2 = blocks == null ? 0xA6 : 0xA8;
          } else {
            target[i] = blocks[block];
          }
        }
        r.write(status1);
        r.write(status2);
        if (status1 == 0 && f[1] == 0x06) {
          r.write(m);
          for (byte[] b : target) r.write(b, 0, 16);
        }
        if (status1 == 0 && f[1] == 0x08) {
          for (int i = 0; i < m; i++) System.arraycopy(f, at + 16 * i, target[i], 0, 16);
        }
        break;
      }
      // Request System Code: the card's one system code
      case 0x0C:
        r.write(1);
        r.write(card, 16, 2);
        break;
      default:
        return null;
    }
    byte[] res = r.toByteArray();
    res[0] = (byte) res.length;
    return res;
  }

  /** A service or node code, low byte first, at f[at]. */
  private static int code(byte[] f, int at) {
    return (f[at] & 0xFF) | (f[at + 1] & 0xFF) << 8;
  }

  /** The Type A card's answer to frame d, or null; the reader adds and checks CRCs. */
  private byte[] typea(byte[] d) {
    if (uid == null || d.length == 0) return null;
    // REQA or WUPA: ATQA, low byte first
    if (d.length == 1 && (d[0] == 0x26 || d[0] == 0x52)) return bytes(atqa[1], atqa[0]);
    // SEL of cascade level 1, 2 or 3 with NVB 20 (anticollision: the level's UID bytes and BCC)
    // or 70 (select with them: SAK, with bit 04 while the UID goes on)
    int sel = d[0] & 0xFF;
    int level = (sel - 0x93) / 2;
    if ((sel == 0x93 || sel == 0x95 || sel == 0x97) && level < uid.length / 3 && d.length >= 2) {
      boolean last = level == uid.length / 3 - 1;
      byte[] cl = new byte[5];
      if (last) {
        System.arraycopy(uid, 3 * level, cl, 0, 4);
      } else {
        cl[0] = (byte) 0x88;
        System.arraycopy(uid, 3 * level, cl, 1, 3);
      }
      for (int i = 0; i < 4; i++) cl[4] ^= cl[i];
      if (d[1] == 0x20 && d.length == 2) return cl;
      if (d[1] == 0x70 && Arrays.equals(Arrays.copyOfRange(d, 2, d.length), cl)) return bytes(last ? sak : 0x04);
      return null;
    }
    // READ: the 4 pages (16 bytes) from the page given; a page past the memory gets no answer
    if (d.length == 2 && d[0] == 0x30 && 4 * (d[1] & 0xFF) < memory.length) {
      return Arrays.copyOf(Arrays.copyOfRange(memory, 4 * (d[1] & 0xFF), memory.length), 16);
    }
    return null;
  }

  /** The Type B card's answer to frame d, or null. */
  private byte[] typeb(byte[] d) {
    if (atqb == null) return null;
    // REQB or WUPB with an AFI the card matches: ATQB
    if (d.length == 3 && d[0] == 0x05) return afiMatches(d[1]) ? atqb : null;
    // ATTRIB with the card's PUPI: MBLI 0 and the CID of Param 4
    if (d.length >= 9 && d[0] == 0x1D && Arrays.equals(Arrays.copyOfRange(d, 1, 5), Arrays.copyOfRange(atqb, 1, 5))) {
      return bytes(d[8] & 0x0F);
    }
    // an I-block: its PCB, CID if bit 08 and NAD if bit 04 are set, then an APDU; the answer has
    // the same header. Other blocks get no answer.
    if ((d[0] & 0xE2) != 0x02) return null;
    int head = 1 + ((d[0] & 0x08) != 0 ? 1 : 0) + ((d[0] & 0x04) != 0 ? 1 : 0);
    return d.length < head ? null : concat(Arrays.copyOf(d, head), apdu(Arrays.copyOfRange(d, head, d.length)));
  }

  /** AFI 00 selects every card, X0 the cards of family X, and any other the card with that AFI. */
  private boolean afiMatches(byte afi) {
    return atqb != null && (afi == 0 || afi == atqb[5] || (afi & 0x0F) == 0 && ((afi ^ atqb[5]) & 0xF0) == 0);
  }

  /** The Type B card's answer to an APDU: READ BINARY (00 B0 offset Le) reads its data; others are not supported. */
  private byte[] apdu(byte[] a) {
    if (a.length < 4 || a[1] != (byte) 0xB0) return bytes(0x6D, 0x00);
    int offset = (a[2] & 0x7F) << 8 | a[3] & 0xFF;
    if (offset > data.length) return bytes(0x6B, 0x00);
    int le = a.length > 4 && a[4] != 0 ? a[4] & 0xFF : 256;
    return concat(Arrays.copyOfRange(data, offset, Math.min(offset + le, data.length)), bytes(0x90, 0x00));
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
