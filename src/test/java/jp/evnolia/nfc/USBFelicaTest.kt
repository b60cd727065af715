/*
 * Tests USBFelica's opening, polling and RF off against the FelicaReader stub for both reader
 * models, and how it reacts to USB broadcasts. onCreate returns whether a reader is listed;
 * opening also needs permission, which a later ACTION_USB_PERMISSION broadcast can grant. Attach
 * and detach broadcasts open and close the reader and reach a listener that is the context passed
 * to onCreate. Broadcasts are handled only after the main looper is idled, and onDestroy runs
 * after each test with the same application.
 */
package jp.evnolia.nfc

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import reader.FelicaReader
import reader.ShadowReaderConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderConnection::class])
class USBFelicaTest {
  private val app = RuntimeEnvironment.getApplication()
  private val felica = USBFelica()

  @After fun tearDown() = felica.onDestroy(app)

  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  /** Opens the reader, reads the card on it, turns RF off, then polls again with the card gone. */
  private fun readsTheCard(productId: Int, deviceType: Int, idm: ByteArray, pmm: ByteArray, systemCode: ByteArray) {
    // The card is put on before onCreate, so it is there when the reader opens.
    val reader = FelicaReader.attach(productId, true)
    reader.putCard(idm, pmm, systemCode)
    assertTrue(felica.onCreate(app))
    assertTrue(felica.opened())
    // deviceType tells the models apart: 1 for NFC100, 2 for RC-S956.
    assertEquals(deviceType, felica.deviceType)

    // System code FFFF matches any card in the stub; the stub returns the system code only to a
    // polling with request code 1, so the syscode check also covers that request.
    assertEquals(0, felica.polling(0xFFFF))
    assertArrayEquals(idm, felica.idm)
    assertArrayEquals(pmm, felica.pmm)
    assertArrayEquals(systemCode, felica.syscode)
    assertEquals(0, felica.rfOff())

    reader.removeCard()
    // With the card removed the stub answers that no card responded, and polling must then report
    // a non-zero status.
    assertNotEquals(0, felica.polling(0xFFFF))
  }

  @Test fun nfc100ReadsTheCardOnIt() = readsTheCard(FelicaReader.NFC100, 1,
    bytes(0x01, 0x2E, 0x4C, 0x10, 0x3A, 0x7B, 0x55, 0x21), bytes(0x03, 0x01, 0x4B, 0x02, 0x4F, 0x49, 0x93, 0xFF),
    bytes(0x00, 0x03))

  @Test fun rcs956ReadsTheCardOnIt() = readsTheCard(FelicaReader.RCS956, 2,
    bytes(0x01, 0x16, 0x04, 0x00, 0xC2, 0x19, 0x8E, 0x0A), bytes(0x10, 0x0B, 0x4B, 0x42, 0x84, 0x85, 0xD0, 0xFF),
    bytes(0x88, 0xB4))

  @Test fun withoutAReaderNothingOpens() {
    // Nothing is listed in ShadowUsbManager, so onCreate returns false and nothing opens.
    assertFalse(felica.onCreate(app))
    assertFalse(felica.opened())
  }

  @Test fun aReaderWithoutPermissionOpensOnceTheSystemGrantsIt() {
    val reader = FelicaReader.attach(FelicaReader.RCS956, false)
    val idm = bytes(0x01, 0x01, 0x12, 0x0F, 0x5A, 0x33, 0xD8, 0x07)
    reader.putCard(idm, bytes(0x00, 0xF1, 0x00, 0x00, 0x00, 0x01, 0x43, 0x00), bytes(0x00, 0x03))
    assertTrue(felica.onCreate(app))
    // A reader listed without permission is found, so onCreate returns true, but it is not opened
    // yet.
    assertFalse(felica.opened())

    val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
    // Permission is granted in ShadowUsbManager first, so opening can succeed once the broadcast
    // arrives.
    shadowOf(usbManager).addOrUpdateUsbDevice(reader.device, true)
    app.sendBroadcast(Intent(USBFelica.ACTION_USB_PERMISSION).setPackage(app.packageName)
      .putExtra(UsbManager.EXTRA_DEVICE, reader.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    // Idling the main looper delivers the broadcast; only after that is the reader open.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(felica.opened())
    assertEquals(0, felica.polling(0xFFFF))
    assertArrayEquals(idm, felica.idm)
  }

  /** A context that implements the listener, as an activity using the library would. */
  class ListeningContext(base: Context) : ContextWrapper(base), USBFelicaListener {
    /**
     * Records callbacks in the order they arrive.
     */
    val heard = mutableListOf<String>()
    override fun allowedPermission() { heard += "allowed" }
    override fun deniedPermission() { heard += "denied" }
    override fun inserted() { heard += "inserted" }
    override fun removed() { heard += "removed" }
  }

  @Test fun plugAndPermissionBroadcastsReachTheReaderAndTheListener() {
    val context = ListeningContext(app)
    // With no reader yet onCreate returns false, yet later broadcasts must still be handled
    // through this context.
    assertFalse(felica.onCreate(context))
    val reader = FelicaReader.attach(FelicaReader.NFC100, true)
    reader.putCard(bytes(0x01, 0x02, 0x0A, 0x0B, 0x33, 0x44, 0x55, 0x66), ByteArray(8), bytes(0x00, 0x03))
    // Each broadcast carries the reader's device and is delivered by idling the main looper before
    // the next check.
    fun send(intent: Intent) {
      app.sendBroadcast(intent.setPackage(app.packageName).putExtra(UsbManager.EXTRA_DEVICE, reader.device))
      shadowOf(Looper.getMainLooper()).idle()
    }
    send(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    assertTrue(felica.opened())
    assertEquals(0, felica.polling(0xFFFF))
    send(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
    assertFalse(felica.opened())
    // A denied permission reaches deniedPermission and leaves the reader closed; the grant then
    // reopens the same device, which stays listed because the test never removes it.
    send(Intent(USBFelica.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
    assertFalse(felica.opened())
    send(Intent(USBFelica.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    assertTrue(felica.opened())
    // One callback per broadcast, in the order they were sent.
    assertEquals(listOf("inserted", "removed", "denied", "allowed"), context.heard)
  }
}
