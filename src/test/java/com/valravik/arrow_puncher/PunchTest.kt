/*
 * Drives MainActivity under Robolectric against a ScriptedServer and a shadowed USB reader, and
 * checks both the JSON body each punch sends and where the app shows the scripted answer: the OK
 * panel, the password dialog, the yes/no panel, the branch dialog or the error banner. Each test
 * builds its activity through main(), then uses punch(), which queues one answer for
 * /api/punch/punch, clicks, takes the recorded request and idles the main looper until the result
 * is on screen. Config.type and ServerAPI are static and outlive each activity, so setUp resets
 * them before every test.
 */
package com.valravik.arrow_puncher

import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.valravik.arrow_puncher.server.internal.ServerAPI
import com.valravik.arrow_puncher.settings.Config
import com.valravik.arrow_puncher.ui.BranchSelectionDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import reader.FelicaReader
import reader.ShadowReaderConnection

/**
 * ShadowReaderConnection hands each USB bulk transfer the app makes to the FelicaReader attached
 * in main(), so card punches run without hardware.
 */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [ShadowReaderConnection::class])
class PunchTest {
  /**
   * A new server for each test instance; constructing it starts MockWebServer and points the
   * timeclock.origin system property at it, and tearDown shuts it down.
   */
  private val server = ScriptedServer()
  private val idm = byteArrayOf(0x01, 0x2E, 0x4C, 0x10, 0x3A, 0x7B, 0x55, 0x21)
  /**
   * The lowercase hex form of idm, which the tests expect in the punch body's idm field.
   */
  private val hexIdm = "012e4c103a7b5521"

  @Before fun setUp() {
    // Type 1 has bit value 1 set, which keeps the rest buttons visible for the card test that
    // presses them; restButtonsShowOnlyWhenTheBreakTypeHasBit1 changes this static value, so it is
    // restored here.
    Config.type = 1
    // ServerAPI is static, and the branch and no-shift tests leave or cancel a pending punch in
    // it, so it is cancelled before every test.
    ServerAPI.cancelPendingPunch()
  }

  @After fun tearDown() = server.close()

  /** Starts the main screen with a reader holding the card, or with no reader. */
  private fun main(card: Boolean = true): MainActivity {
    // The reader is attached with USB permission granted before the activity is built; with card
    // false no reader is listed at all.
    if (card) FelicaReader.attach(FelicaReader.NFC100, true)
      .putCard(idm, byteArrayOf(0x03, 0x01, 0x4B, 0x02, 0x4F, 0x49, -0x6D, -0x01), byteArrayOf(0x00, 0x03))
    // setup() takes the activity through create, start and resume, so its views and clock are live
    // when it is returned.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  private fun MainActivity.v(id: Int) = findViewById<View>(id)!!
  private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
  private fun MainActivity.shown(id: Int) = v(id).visibility == View.VISIBLE
  /**
   * Every scripted answer names the employee Ann, and the tests expect that name directly in front
   * of the message string.
   */
  private fun MainActivity.ann(id: Int) = "Ann" + getString(id)

  /** Clicks view with answer queued, returns the punch body the app sent and waits until the result is shown. */
  private fun MainActivity.punch(view: View, answer: String): Map<*, *> {
    // Answers are queued per path, so one entry serves exactly this press; a "drop" stays queued
    // in ScriptedServer and fails later requests too.
    server.answer("/api/punch/punch", answer)
    view.performClick()
    // next() waits up to 10 s for the request; Gson parsed its body into a Map, so JSON numbers
    // arrive as Double, which is why the tests compare with 0.0, 5.0 and so on.
    val (path, body) = server.next()
    assertEquals("/api/punch/punch", path)
    // Waits on button_syukkin whatever view was clicked, so every punch path, dialogs included,
    // must leave that button enabled once its answer is handled, or waitUntil fails after 10 s.
    waitUntil { v(R.id.button_syukkin).isEnabled }
    return body
  }

  /** Punches with button once per row (code, view the text shows in, text), answering each code for "Ann". */
  private fun MainActivity.showsEachCode(button: Int, rows: List<Triple<Int, Int, String>>) {
    for ((code, where, text) in rows) {
      // Both result views are hidden first, so a visible panel or banner after the press can only
      // come from this row's code.
      listOf(R.id.view_dialog_ok, R.id.text_error).forEach { v(it).visibility = View.INVISIBLE }
      // In password mode the auth button sits in the dialog that button_syukkin opens, and a
      // success answer closes it, so the dialog is reopened for each row.
      if (button == R.id.dialog_button_auth) v(R.id.button_syukkin).performClick()
      punch(v(button), """{"code":$code,"employee_name":"Ann"}""")
      // Maps a message view to the panel holding it; text_error has no entry, so the elvis
      // fallback checks the banner itself.
      val panel = mapOf(R.id.dialog_ok_message to R.id.view_dialog_ok, R.id.dialog_auth_message to R.id.view_dialog_auth)
      assertTrue("code $code", shown(panel[where] ?: where))
      assertEquals("code $code", text, text(where))
      // The auth dialog must be open exactly when the text is expected in its message; for
      // example, code 11 in password mode keeps it open and code 2 closes it.
      assertEquals("code $code", where == R.id.dialog_auth_message, shown(R.id.view_dialog_auth))
    }
  }

  /**
   * Each row's index is both the punch_type expected in the body and, plus 2, the answer code:
   * attendance 0 gets code 2, leaving 1 code 3, rest start 2 code 4, rest end 3 code 5.
   */
  @Test fun cardPunchesSendTheIdmAndShowTheirResult() {
    val main = main()
    listOf(
      Triple(R.id.button_syukkin, R.string.dialog_title_1, R.string.dialog_message_7),
      Triple(R.id.button_taikin, R.string.dialog_title_2, R.string.dialog_message_9),
      Triple(R.id.button_rest_start, R.string.dialog_title_9, R.string.dialog_message_10),
      Triple(R.id.button_rest_end, R.string.dialog_title_10, R.string.dialog_message_11),
    ).forEachIndexed { type, (button, title, message) ->
      val body = main.punch(main.v(button), """{"code":${type + 2},"employee_name":"Ann"}""")
      assertEquals(hexIdm to type.toDouble(), body["idm"] to body["punch_type"])
      assertTrue(main.shown(R.id.view_dialog_ok))
      assertEquals(main.getString(title), main.text(R.id.dialog_ok_title))
      // The dialog's time is the clock text without its last three characters, the :ss seconds of
      // yyyy/MM/dd HH:mm:ss.
      assertEquals(main.text(R.id.text_datetime).dropLast(3), main.text(R.id.dialog_ok_datetime))
      assertEquals(main.ann(message), main.text(R.id.dialog_ok_message))
      main.v(R.id.dialog_button_ok).performClick()
      assertFalse(main.shown(R.id.view_dialog_ok))
    }
    // The dropped connection fails the card punch, so only the banner shows, with
    // api_error_card_exception.
    main.punch(main.v(R.id.button_syukkin), "drop")
    assertTrue(main.shown(R.id.text_error))
    assertEquals(main.getString(R.string.api_error_card_exception), main.text(R.id.text_error))
    // Each press opens the reader anew and releases the one before: one reader receiver is left.
    assertEquals(1, shadowOf(main.application).registeredReceivers.count { it.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED) })
  }

  /**
   * With no reader the banner shows main_error_0; with an RC-S956 attached but no card on it, it
   * shows main_error_1; neither press sends a request, which nothingSent checks by waiting 300 ms.
   */
  @Test fun withoutAReaderOrACardOnlyTheBannerShows() {
    val main = main(card = false)
    main.v(R.id.button_syukkin).performClick()
    assertEquals(main.getString(R.string.main_error_0), main.text(R.id.text_error))
    FelicaReader.attach(FelicaReader.RCS956, true)
    main.v(R.id.button_taikin).performClick()
    assertEquals(main.getString(R.string.main_error_1), main.text(R.id.text_error))
    assertTrue(main.shown(R.id.text_error))
    assertTrue(server.nothingSent())
  }

  @Test fun passwordPunchSendsTheDialogsMailAndPasswordAndKeepsErrorsInIt() {
    val main = main(card = false)
    main.v(R.id.radioButton_pass).performClick()
    main.v(R.id.button_syukkin).performClick()
    assertTrue(main.shown(R.id.view_dialog_auth))
    main.findViewById<EditText>(R.id.dialog_auth_editText_mail)!!.setText("ann@example.com")
    main.findViewById<EditText>(R.id.dialog_auth_editText_pass)!!.setText("secret")
    // The body carries the typed mail and pass with punch_type 0 and no idm key, so that lookup
    // gives null.
    val body = main.punch(main.v(R.id.dialog_button_auth), """{"code":11}""")
    assertEquals(listOf("ann@example.com", "secret", 0.0, null),
      listOf(body["mail"], body["pass"], body["punch_type"], body["idm"]))
    // Code 11 shows its error inside the auth dialog, which stays open so the same fields can be
    // sent again.
    assertTrue(main.shown(R.id.view_dialog_auth))
    assertEquals(main.getString(R.string.main_error_7), main.text(R.id.dialog_auth_message))

    main.punch(main.v(R.id.dialog_button_auth), """{"code":2,"employee_name":"Ann"}""")
    assertFalse(main.shown(R.id.view_dialog_auth))
    assertTrue(main.shown(R.id.view_dialog_ok))
    // A password punch gets dialog_title_3 where a card attendance punch gets dialog_title_1.
    assertEquals(main.getString(R.string.dialog_title_3), main.text(R.id.dialog_ok_title))
    assertEquals(main.ann(R.string.dialog_message_7), main.text(R.id.dialog_ok_message))
  }

  @Test fun branchChoiceResendsTheKeptPunchWithTheBranchAndCancelDropsIt() {
    val main = main()
    // Code 20 with a branches list makes the app open a BranchSelectionDialog instead of a result
    // panel.
    val branches = """{"code":20,"employee_name":"Ann","branches":[{"branch_id":3,"branch_name":"North"},{"branch_id":5,"branch_name":"South"}]}"""
    main.punch(main.v(R.id.button_syukkin), branches)
    val dialog = ShadowDialog.getLatestDialog() as BranchSelectionDialog
    assertTrue(dialog.isShowing)
    val choices = dialog.findViewById<LinearLayout>(R.id.branch_choices)!!
    // One Button per branch, in the answer's order, labelled with branch_name.
    assertEquals(listOf("North", "South"), (0 until choices.childCount).map { (choices.getChildAt(it) as Button).text.toString() })
    // Pressing the second button resends the kept card punch with that branch's branch_id, 5; the
    // new answer's code 2 then shows as a normal attendance result.
    val body = main.punch(choices.getChildAt(1), """{"code":2,"employee_name":"Ann"}""")
    assertEquals(listOf(hexIdm, 0.0, 5.0), listOf(body["idm"], body["punch_type"], body["branch_id"]))
    assertFalse(dialog.isShowing)
    assertEquals(main.ann(R.string.dialog_message_7), main.text(R.id.dialog_ok_message))

    main.punch(main.v(R.id.button_syukkin), branches)
    val second = ShadowDialog.getLatestDialog()
    // A second code 20 opens a new dialog rather than reusing the first.
    assertNotEquals(dialog, second)
    second.findViewById<View>(R.id.cancel_button)!!.performClick()
    // Idling the main looper lets the cancel's dismissal run before isShowing is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(second.isShowing)
    // After cancel nothing is kept: punchAtBranch(5), waited on with toBlocking, fails and sends
    // no request.
    assertEquals(ServerAPI.Code.Failed, ServerAPI.punchAtBranch(5).toBlocking().value().code)
    assertTrue(server.nothingSent())
  }

  @Test fun noShiftAsksAndYesForcesThePunchInWhileNoDropsIt() {
    val main = main()
    // Code 0 with employee_id and confirmation_token makes the app keep the punch and ask with the
    // yes/no panel.
    val noShift = """{"code":0,"employee_id":42,"employee_name":"Ann","confirmation_token":"ct1"}"""
    main.punch(main.v(R.id.button_syukkin), noShift)
    assertTrue(main.shown(R.id.view_dialog_yes_no))
    assertEquals(main.ann(R.string.dialog_message_6), main.text(R.id.dialog_yes_no_message))
    // Yes sends a forced punch-in with the card's idm, employee_id 42 and token ct1 from the first
    // answer, and punch_type 4.
    val body = main.punch(main.v(R.id.dialog_button_yes), """{"code":1,"employee_name":"Ann"}""")
    assertEquals(listOf(hexIdm, 42.0, 4.0, "ct1"),
      listOf(body["idm"], body["employee_id"], body["punch_type"], body["confirmation_token"]))
    assertFalse(main.shown(R.id.view_dialog_yes_no))
    assertEquals(main.ann(R.string.dialog_message_8), main.text(R.id.dialog_ok_message))

    main.punch(main.v(R.id.button_syukkin), noShift)
    // No hides the panel and drops the kept punch, so forcePunchIn(42) then fails without sending.
    main.v(R.id.dialog_button_no).performClick()
    assertFalse(main.shown(R.id.view_dialog_yes_no))
    assertEquals(ServerAPI.Code.Failed, ServerAPI.forcePunchIn(42).toBlocking().value().code)
    assertTrue(server.nothingSent())
  }

  /**
   * In card mode, codes 1 to 5 show in the OK panel, each with its own message; 10, 12 to 16 and
   * 255 show in the banner; 11, 100 and the unlisted 99 all show the generic api_error_card_other.
   */
  @Test fun eachCodeShowsItsMessageInCardMode() {
    val main = main()
    val (ok, banner) = R.id.dialog_ok_message to R.id.text_error
    val failed = main.getString(R.string.api_error_card_other)
    main.showsEachCode(R.id.button_syukkin, listOf(
      Triple(1, ok, main.ann(R.string.dialog_message_8)),
      Triple(2, ok, main.ann(R.string.dialog_message_7)),
      Triple(3, ok, main.ann(R.string.dialog_message_9)),
      Triple(4, ok, main.ann(R.string.dialog_message_10)),
      Triple(5, ok, main.ann(R.string.dialog_message_11)),
      Triple(10, banner, main.getString(R.string.main_error_4)),
      Triple(11, banner, failed),
      Triple(12, banner, main.ann(R.string.main_error_3)),
      Triple(13, banner, main.ann(R.string.main_error_2)),
      Triple(14, banner, main.ann(R.string.main_error_9)),
      Triple(15, banner, main.ann(R.string.main_error_10)),
      Triple(16, banner, main.ann(R.string.main_error_8)),
      Triple(100, banner, failed),
      Triple(255, banner, main.getString(R.string.main_error_11)),
      Triple(99, banner, failed),
    ))
  }

  /**
   * Unlike card mode, code 10 shows the generic api_error_pass_other banner, while 11 to 16 and
   * 255 show inside the auth dialog, which stays open.
   */
  @Test fun eachCodeShowsItsMessageInPasswordMode() {
    val main = main(card = false)
    main.v(R.id.radioButton_pass).performClick()
    val (ok, banner, auth) = Triple(R.id.dialog_ok_message, R.id.text_error, R.id.dialog_auth_message)
    val failed = main.getString(R.string.api_error_pass_other)
    main.showsEachCode(R.id.dialog_button_auth, listOf(
      Triple(1, ok, main.ann(R.string.dialog_message_8)),
      Triple(2, ok, main.ann(R.string.dialog_message_7)),
      Triple(3, ok, main.ann(R.string.dialog_message_9)),
      Triple(4, ok, main.ann(R.string.dialog_message_10)),
      Triple(5, ok, main.ann(R.string.dialog_message_11)),
      Triple(10, banner, failed),
      Triple(11, auth, main.getString(R.string.main_error_7)),
      Triple(12, auth, main.ann(R.string.main_error_3)),
      Triple(13, auth, main.ann(R.string.main_error_2)),
      Triple(14, auth, main.ann(R.string.main_error_9)),
      Triple(15, auth, main.ann(R.string.main_error_10)),
      Triple(16, auth, main.ann(R.string.main_error_8)),
      Triple(100, banner, failed),
      Triple(255, auth, main.getString(R.string.main_error_11)),
      Triple(99, banner, failed),
    ))
  }

  @Test fun restButtonsShowOnlyWhenTheBreakTypeHasBit1() {
    // Types 0 and 2 lack bit value 1 and hide both rest buttons, while 3 has it and shows them;
    // Config.type is set before each activity is built.
    for ((type, shown) in listOf(0 to false, 2 to false, 3 to true)) {
      Config.type = type
      val main = main(card = false)
      listOf(R.id.button_rest_start, R.id.button_rest_end).forEach { assertEquals("type $type", shown, main.shown(it)) }
    }
  }

  @Test fun clockShowsTheDateAndTimeEachSecond() {
    val main = main(card = false)
    val first = main.text(R.id.text_datetime)
    assertTrue(first, Regex("""\d{4}/\d\d/\d\d \d\d:\d\d:\d\d""").matches(first))
    // The clock shows wall-clock time, so a real second must pass; idleFor then advances the main
    // looper so the once-a-second update runs.
    Thread.sleep(1000)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val next = main.text(R.id.text_datetime)
    assertNotEquals(first, next)
    // Parsed with the same pattern, the shown time must be within 2 s of now.
    val shownAt = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).parse(next)!!.time
    assertTrue(next, abs(shownAt - Date().time) < 2000)
  }
}
