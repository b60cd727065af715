package jp.evnolia.nfc

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import reader.FelicaReader
import reader.ShadowReaderConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderConnection::class])
class CardCommandsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val felica = USBFelica()
  private val res = ByteArray(64)
  private val resLen = IntArray(1)

  @After fun tearDown() = felica.onDestroy(app)

  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  private fun open(productId: Int): FelicaReader {
    val reader = FelicaReader.attach(productId, true)
    assertTrue(felica.onCreate(app))
    return reader
  }

  /** The FeliCa card commands on the card read by polling, with its service 0x1009 of 4 blocks. */
  private fun feliCaCardCommands(productId: Int) {
    val reader = open(productId)
    val idm = bytes(0x01, 0x2E, 0x4C, 0x10, 0x3A, 0x7B, 0x55, 0x21)
    reader.putCard(idm, bytes(0x03, 0x01, 0x4B, 0x02, 0x4F, 0x49, 0x93, 0xFF), bytes(0x12, 0xFC))
    reader.addService(0x1009, 0x0102, 4)
    assertEquals(0, felica.polling(0xFFFF))

    val keyVersions = ShortArray(2)
    assertEquals(0, felica.request_service(2, shortArrayOf(0x1009, 0x2009), keyVersions, 100))
    assertArrayEquals(shortArrayOf(0x0102, -1), keyVersions)

    val mode = bytes(0xFF)
    assertEquals(0, felica.request_response(mode, 100))
    assertEquals(0, mode[0].toInt())

    val codes = ByteArray(8)
    val count = ByteArray(1)
    assertEquals(0, felica.request_system_code(4, count, codes, 100))
    assertEquals(1, count[0].toInt())
    assertArrayEquals(bytes(0x12, 0xFC), codes.copyOf(2))

    // blocks 1 and 2, by a 2-byte and a 3-byte block list element
    val blockList = bytes(0x80, 0x01, 0x00, 0x02, 0x00)
    val data = ByteArray(32) { (it * 7).toByte() }
    val status1 = ByteArray(1)
    val status2 = ByteArray(1)
    assertEquals(0, felica.write_without_encryption(1, shortArrayOf(0x1009), 2, blockList, data, status1, status2, 100))
    val read = ByteArray(32)
    assertEquals(0, felica.read_without_encryption(1, shortArrayOf(0x1009), 2, blockList, read, status1, status2, 100))
    assertArrayEquals(data, read)
    assertArrayEquals(bytes(0, 0), status1 + status2)

    // the card's error status: no such block, no such service
    assertEquals(29, felica.read_without_encryption(1, shortArrayOf(0x1009), 1, bytes(0x80, 0x04), read, status1, status2, 100))
    assertArrayEquals(bytes(0x01, 0xA8), status1 + status2)
    assertEquals(29, felica.write_without_encryption(1, shortArrayOf(0x2009), 1, bytes(0x80, 0x00), data, status1, status2, 100))
    assertArrayEquals(bytes(0x01, 0xA6), status1 + status2)

    // Request Response passed through
    assertEquals(0, felica.communicateThru(bytes(0x04) + idm, 9, res, resLen, 100))
    assertArrayEquals(bytes(0x05) + idm + bytes(0x00), res.copyOf(resLen[0]))
  }

  @Test fun nfc100FeliCaCardCommands() = feliCaCardCommands(FelicaReader.NFC100)

  @Test fun rcs956FeliCaCardCommands() = feliCaCardCommands(FelicaReader.RCS956)

  /** Type A polling returns the card's UID, ATQA and SAK; then READ gets 4 pages of its memory. */
  private fun typeaCard(productId: Int, uid: ByteArray) {
    val reader = open(productId)
    val memory = ByteArray(64) { (it * 3 + 1).toByte() }
    reader.putTypeaCard(uid, bytes(0x00, 0x44), 0x00, memory)
    // twice: each polling sets the reader up for Type A again
    for (i in 1..2) {
      assertEquals(0, felica.typea_polling(null, 0))
      assertEquals(uid.size, felica.uid_len)
      assertArrayEquals(uid, felica.uid.copyOf(uid.size))
      assertArrayEquals(bytes(0x00, 0x44), felica.atqa)
      assertEquals(0x00, felica.sak.toInt())
    }

    assertEquals(0, felica.typea_command(bytes(0x30, 0x04), 2, res.size, res, resLen, 100))
    assertArrayEquals(memory.copyOfRange(16, 32), res.copyOf(resLen[0]))
  }

  @Test fun nfc100TypeaCard() = typeaCard(FelicaReader.NFC100, bytes(0x04, 0x5A, 0x21, 0x8B, 0x6C, 0x50, 0x80))

  @Test fun rcs956TypeaCard() = typeaCard(FelicaReader.RCS956, bytes(0x3D, 0x90, 0x12, 0xE5))

  /** Type B: no card for an AFI it does not match; polling with its AFI returns its ATQB fields and ATTRIB answer; READ BINARY reads its data. */
  private fun typebCard(productId: Int) {
    val reader = open(productId)
    val pupi = bytes(0x8A, 0x31, 0x07, 0xC2)
    val applicationData = bytes(0x12, 0x5C, 0x3A, 0x01)
    val protocolInfo = bytes(0x00, 0x81, 0x71)
    val data = ByteArray(24) { (0x40 + it).toByte() }
    reader.putTypebCard(pupi, applicationData, protocolInfo, data)
    val card = Card()
    val attrib = Card_attrib_t()
    assertEquals(13, felica.typeb_polling(0x21, card, attrib))
    assertEquals(0, felica.typeb_polling(0x12, card, attrib))
    assertArrayEquals(pupi, card.pupi)
    assertArrayEquals(applicationData, card.application_data)
    assertArrayEquals(protocolInfo, card.protocol_info)
    assertArrayEquals(bytes(0x00), attrib.data.copyOf(attrib.len))

    // twice, as the I-block number toggles; the second read stops at the end of the data
    for (offset in listOf(0, 16)) {
      val apdu = bytes(0x00, 0xB0, 0x00, offset, 0x10)
      assertEquals(0, felica.typeb_command(apdu, apdu.size, res.size, res, resLen, 100))
      assertArrayEquals(data.copyOfRange(offset, minOf(offset + 16, 24)) + bytes(0x90, 0x00), res.copyOf(resLen[0]))
    }
  }

  @Test fun nfc100TypebCard() = typebCard(FelicaReader.NFC100)

  @Test fun rcs956TypebCard() = typebCard(FelicaReader.RCS956)

  /** With no card on the reader, Type A and Type B polling time out (13). */
  private fun noCardTimesOut(productId: Int) {
    open(productId)
    assertEquals(13, felica.typea_polling(null, 0))
    assertEquals(13, felica.typeb_polling(0, Card(), null))
  }

  /** CRC_A and CRC_B of "123456789" are BF05 and 906E (ISO/IEC 14443-3). */
  @Test fun iso14443CrcsOfTheCheckString() {
    val data = "123456789".toByteArray()
    val cc = TypebCardCommand()
    assertEquals(0xBF05.toShort(), cc.iso14443_4_CcStubTypeaCalcCrc(data, data.size))
    assertEquals(0xBF05.toShort(), Iso14443_4_CcStubTypeaNfc100().calcCrc(data, data.size))
    assertEquals(0x906E.toShort(), cc.iso14443_4_CcStubTypebCalcCrc(data, data.size))
  }

  @Test fun getConfigFillsTheCallersConfig() {
    val cc = TypebCardCommand()
    val connection = Iso14443_4_CcConnection()
    connection.conf = Iso14443_4_CcConfig().also { cc.iso14443_4_CcGetDefaultConfig(it) }
    val config = Iso14443_4_CcConfig()
    assertEquals(0, cc.iso14443_4_CcGetConfig(connection, config))
    assertEquals(listOf(true, 8.toByte(), 4.toByte()), listOf(config.useCid, config.fsdi, config.fwi))
  }

  @Test fun nfc100NoCardTimesOut() = noCardTimesOut(FelicaReader.NFC100)

  @Test fun rcs956NoCardTimesOut() = noCardTimesOut(FelicaReader.RCS956)
}
