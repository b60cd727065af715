/*
 * Drives the employee card list screen under Robolectric against a scripted server and a shadowed
 * reader connection. Each test queues an answer per API path with server.answer, acts through the
 * views, then reads the request the screen sent with server.next, which gives the path and the
 * sent body. Most tests begin with openList, which queues the list answer, builds the activity and
 * waits for both rows. The main looper is advanced by hand where a three-second delay matters.
 */
package com.valravik.arrow_puncher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.valravik.arrow_puncher.settings.Config
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import reader.FelicaReader
import reader.ShadowReaderConnection

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(shadows = [ShadowReaderConnection::class])
class CardListTest {
  /**
   * JUnit builds a fresh test instance, and so a fresh scripted server, for each test; tearDown
   * closes it.
   */
  private val server = ScriptedServer()
  /**
   * The register request must carry these eight bytes as the lowercase hex string
   * 012e4c103a7b5521, two digits per byte.
   */
  private val idm = byteArrayOf(0x01, 0x2E, 0x4C, 0x10, 0x3A, 0x7B, 0x55, 0x21)

  @After fun tearDown() = server.close()

  /** Opens the screen on a list of Ann (id 5, card registered) and Ben (id 6, none), a card on the reader. */
  private fun openList(): CardListActivity {
    // The card is placed before the activity is built, so it is on the reader for the whole test.
    FelicaReader.attach(FelicaReader.RCS956, true).putCard(idm, ByteArray(8), byteArrayOf(0, 3))
    // Row 0 is employee 5 with a card and row 1 is employee 6 without; later tests rely on this
    // order and these flags.
    server.answer("/api/punch/register_view", """{"code":0,"employees":[
      {"employee_id":5,"employee_name":"Ann","card":true},{"employee_id":6,"employee_name":"Ben","card":false}]}""")
    val cards = Robolectric.buildActivity(CardListActivity::class.java).setup().get()
    // The list request is consumed here, so a test's first server.next sees the request that test
    // triggered.
    assertEquals("/api/punch/register_view", server.next().first)
    // The list is filled asynchronously; two children means both rows are bound.
    waitUntil { cards.list().childCount == 2 }
    return cards
  }

  private fun CardListActivity.list() = findViewById<ViewGroup>(R.id.listview_employees)!!
  private fun CardListActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
  private fun CardListActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

  /** Taps the row's register button and sends the password. */
  private fun CardListActivity.certify(row: Int, pass: String) {
    // Taps the button inside the given row, not the one in the register dialog, which shares the
    // id button_register.
    list().getChildAt(row).findViewById<View>(R.id.button_register)!!.performClick()
    findViewById<EditText>(R.id.edittext_password)!!.setText(pass)
    findViewById<View>(R.id.button_auth)!!.performClick()
  }

  /**
   * Scoped to the register dialog because list rows also hold a view with the id button_register.
   */
  private fun CardListActivity.register() =
    findViewById<View>(R.id.layout_dialog_register)!!.findViewById<View>(R.id.button_register)!!.performClick()

  @Test fun registerButtonOpensTheListShowingEachCardState() {
    Config.token = "t"
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.button_touroku)!!.performClick()
    // Robolectric only records the started intent, so the list activity is built separately by
    // openList.
    assertEquals(CardListActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

    val cards = openList()
    listOf(
      Triple("Ann", R.string.card_registered, R.drawable.button_registered),
      Triple("Ben", R.string.card_unregistered, R.drawable.button_unregistered),
    ).forEachIndexed { row, (name, state, image) ->
      val view = cards.list().getChildAt(row)
      assertEquals(name, view.findViewById<TextView>(R.id.textview_name)!!.text.toString())
      assertEquals(cards.getString(state), view.findViewById<TextView>(R.id.textview_register_state)!!.text.toString())
      // createdFromResId shows which drawable resource the row's image came from, so the two
      // states differ by image as well as by text.
      assertEquals(image, shadowOf(view.findViewById<ImageView>(R.id.button_register)!!.drawable).createdFromResId)
    }
  }

  @Test fun registrationSendsTheCertifyTokenWithTheCardAndOkCloses() {
    val cards = openList()
    server.answer("/api/punch/register_certify", """{"code":0,"confirmation_token":"ct9"}""")
    cards.certify(0, "pw")
    val (certify, sent) = server.next()
    // Numbers in the sent body compare as doubles, hence 5.0 for employee 5.
    assertEquals(listOf("/api/punch/register_certify", 5.0, "pw"), listOf(certify, sent["employee_id"], sent["pass"]))
    // Ann has a card already, so overwriting it is asked first.
    waitUntil { cards.shown(R.id.layout_dialog_confirm) }
    cards.findViewById<View>(R.id.button_confirm_yes)!!.performClick()
    assertTrue(cards.shown(R.id.layout_dialog_register))

    server.answer("/api/punch/register", """{"code":0}""")
    cards.register()
    val (register, body) = server.next()
    // The token returned by certify, ct9, goes back as confirmation_token beside the card's hex
    // IDm.
    assertEquals(listOf("/api/punch/register", 5.0, "012e4c103a7b5521", "ct9"),
      listOf(register, body["employee_id"], body["idm"], body["confirmation_token"]))
    waitUntil { cards.shown(R.id.layout_dialog_registered) }
    // The message is the employee's name followed by the code-0 string.
    assertEquals("Ann" + cards.getString(R.string.api_register_code_0), cards.text(R.id.textview_registered_message))
    cards.findViewById<View>(R.id.button_registered_ok)!!.performClick()
    assertTrue(cards.isFinishing)
  }

  @Test fun aLateCertifyReplyRegistersTheEmployeeItAuthenticated() {
    val cards = openList()
    server.answer("/api/punch/register_certify", """{"code":0,"confirmation_token":"ct6"}""")
    cards.certify(1, "pw")
    // Takes the certify request for employee 6; its reply is still pending when the dialog is
    // closed below.
    server.next()
    // Before Ben's reply is handled, the dialog is closed and Ann is picked.
    cards.findViewById<View>(R.id.button_password_close)!!.performClick()
    cards.list().getChildAt(0).findViewById<View>(R.id.button_register)!!.performClick()
    waitUntil { cards.shown(R.id.layout_dialog_register) }
    // Though row 0 was tapped, the title names row 1's employee, whose certify reply was handled
    // last.
    assertEquals("Ben" + cards.getString(R.string.dialog_title_7), cards.text(R.id.textview_register_title))
    server.answer("/api/punch/register", """{"code":0}""")
    cards.register()
    // The register request carries employee 6 and ct6, not the row tapped last.
    assertEquals(listOf(6.0, "ct6"), server.next().second.let { listOf(it["employee_id"], it["confirmation_token"]) })
  }

  @Test fun eachCertifyAndRegisterErrorShowsItsMessage() {
    val cards = openList()
    // For certify, code 100 is expected to show the _code_10 string; after each error the password
    // dialog stays open.
    for ((answer, message) in listOf(
      """{"code":1}""" to R.string.api_error_certify_code_1,
      """{"code":2}""" to R.string.api_error_certify_code_2,
      """{"code":100}""" to R.string.api_error_certify_code_10,
    )) {
      server.answer("/api/punch/register_certify", answer)
      cards.certify(1, "bad")
      waitUntil { cards.shown(R.id.textview_password_error) }
      assertEquals(cards.getString(message), cards.text(R.id.textview_password_error))
      assertTrue(cards.shown(R.id.layout_dialog_password))
      // Advances the main looper three seconds so delayed work from this round runs before the
      // next answer is queued.
      shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
    }

    // Ben has no card, so the register dialog follows the password straight away.
    for ((answer, message) in listOf(
      """{"code":1}""" to R.string.api_error_register_code_1,
      """{"code":100}""" to R.string.api_error_register_code_10,
    )) {
      server.answer("/api/punch/register_certify", """{"code":0,"confirmation_token":"ct"}""")
      cards.certify(1, "pw")
      // The password dialog closing shows the certify reply was handled; only then is the register
      // answer queued.
      waitUntil { !cards.shown(R.id.layout_dialog_password) }
      server.answer("/api/punch/register", answer)
      cards.register()
      waitUntil { cards.shown(R.id.textview_register_error) }
      assertEquals(cards.getString(message), cards.text(R.id.textview_register_error))
      assertFalse(cards.shown(R.id.layout_dialog_registered))
      shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
    }
  }

  @Test fun anEmptyOrFailedListShowsItsMessageAndClosesAfterThreeSeconds() {
    // The answer the test calls drop is expected to show the exception message rather than the
    // empty-list one.
    for ((answer, message) in listOf(
      """{"code":0,"employees":[]}""" to R.string.api_error_employees_empty,
      "drop" to R.string.api_error_employees_exception,
    )) {
      server.answer("/api/punch/register_view", answer)
      val cards = Robolectric.buildActivity(CardListActivity::class.java).setup().get()
      waitUntil { cards.shown(R.id.textview_employees_error) }
      assertEquals(cards.getString(message), cards.text(R.id.textview_employees_error))
      assertFalse(cards.isFinishing)
      shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
      // The screen stays open until the main looper has moved three seconds, then finishes.
      assertTrue(cards.isFinishing)
    }
  }
}
