/*
 * Checks live update relays end to end: a node server script is started on a free port, the app
 * logs in through its real screens, and a second socket.io client that joins company 1 records
 * every update or create event it gets as an event name and payload string. After each action the
 * queue is read in order, so the order of relayed events is checked as well as their content. A
 * punch, an out-of-shift punch-in and a card registration are covered in turn.
 */
package com.valravik.arrow_puncher

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.valravik.arrow_puncher.server.internal.ServerAPI
import com.valravik.arrow_puncher.settings.Config
import io.socket.client.IO
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import reader.FelicaReader
import reader.ShadowReaderConnection

/**
 * Live updates against the time-clock stand-in in stubs/server, with a second socket.io client in the
 * company's room: punches and card registrations reach it.
 */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(shadows = [ShadowReaderConnection::class])
class LiveUpdatesTest {
  /**
   * Binding port 0 lets the system choose a free port, which is released at once for the node
   * process to use.
   */
  private val port = ServerSocket(0).use { it.localPort }
  /**
   * Error output is merged into standard output, so the first line read below may come from either
   * stream.
   */
  private val server = ProcessBuilder("node", "stubs/server/server.js", "$port").redirectErrorStream(true).start()
  private val origin = "http://127.0.0.1:$port"
  /**
   * Filled from socket.io callback threads and read by the test thread, so a blocking thread-safe
   * queue is used.
   */
  private val events = LinkedBlockingQueue<String>()

  @After fun tearDown() {
    server.destroy()
  }

  private fun View.click(id: Int) = findViewById<View>(id)!!.performClick()

  /**
   * Waits up to ten seconds per event and fails with no event relayed rather than returning null.
   */
  private fun nextEvent() = checkNotNull(events.poll(10, TimeUnit.SECONDS)) { "no event relayed" }

  @Test fun punchesAreAnnouncedToTheCompanysOtherClients() {
    // Blocks until the node process writes its first line, before any client connects.
    server.inputStream.bufferedReader().readLine()
    System.setProperty("timeclock.origin", origin)
    // With no saved tokens the login screen shows its form rather than resuming a session.
    Config.token = null
    Config.permanentToken = null
    val other = IO.socket(origin)
    // Listeners are added before connect so no early event is lost; each stores the event name and
    // its first argument.
    for (event in listOf("update", "create")) other.on(event) { events.add("$event ${it[0]}") }
    // Joins company 1 only once connected, so this client gets the app's company 1 events.
    other.on("connect") { other.emit("regist", JSONObject("""{"user_id":0,"company_id":1}""")) }
    other.connect()

    // Logging in connects the app's socket, which sends regist.
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    listOf(R.id.editText_company_ID to "C001", R.id.editText_branch_ID to "B001",
      R.id.editText_mail to "alice@example.com", R.id.editText_pass to "alice1")
      .forEach { (id, text) -> login.findViewById<EditText>(id)!!.setText(text) }
    login.findViewById<View>(R.id.button_start)!!.performClick()
    waitUntil { shadowOf(login).nextStartedActivity != null }
    // Both sockets must be connected before any punch is made.
    waitUntil { other.connected() && ServerAPI.socket.connected() }
    Thread.sleep(300)

    // Alice's card punch on her shift for today is an update of shift 1 and of employee 1.
    val reader = FelicaReader.attach(FelicaReader.NFC100, true)
    reader.putCard(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), ByteArray(8), byteArrayOf(-1, -1))
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
    main.click(R.id.button_syukkin)
    // One punch gives two update events, Company and Shift ids [1,1] first and Employee [1]
    // second, in this queue order.
    assertEquals("""update {"user_id":0,"id":[1,1],"table":["Company","Shift"],"company_id":1}""", nextEvent())
    assertEquals("""update {"user_id":0,"id":[1],"table":["Employee"],"company_id":1}""", nextEvent())

    // Dan has no shift today: his confirmed out-of-shift punch-in creates shift 2.
    main.click(R.id.radioButton_pass)
    main.click(R.id.button_syukkin)
    main.findViewById<EditText>(R.id.dialog_auth_editText_mail)!!.setText("dan@example.com")
    main.findViewById<EditText>(R.id.dialog_auth_editText_pass)!!.setText("dan4")
    main.click(R.id.dialog_button_auth)
    waitUntil { main.findViewById<View>(R.id.view_dialog_yes_no)!!.visibility == View.VISIBLE }
    main.click(R.id.dialog_button_yes)
    assertEquals("""create {"user_id":0,"id":[1,2],"table":["Company","Shift"],"company_id":1}""", nextEvent())
    assertEquals("""create {"user_id":0,"id":[4],"table":["Employee"],"company_id":1}""", nextEvent())

    // Registering a card for Dan is an update of employee 4.
    val cards = Robolectric.buildActivity(CardListActivity::class.java).setup().get()
    val list = cards.findViewById<ListView>(R.id.listview_employees)!!
    // Four employees are listed; position 3 is the fourth row, which the final event shows as
    // employee 4.
    waitUntil { list.adapter.count == 4 }
    list.performItemClick(null, 3, 3)
    cards.findViewById<EditText>(R.id.edittext_password)!!.setText("dan4")
    cards.findViewById<View>(R.id.button_auth)!!.performClick()
    val register = cards.findViewById<View>(R.id.layout_dialog_register)!!
    waitUntil { register.visibility == View.VISIBLE }
    // A card with different bytes is placed just before register is tapped.
    reader.putCard(byteArrayOf(9, 8, 7, 6, 5, 4, 3, 2), ByteArray(8), byteArrayOf(-1, -1))
    register.findViewById<View>(R.id.button_register)!!.performClick()
    assertEquals("""update {"user_id":0,"id":[4],"table":["Employee"],"company_id":1}""", nextEvent())
    other.close()
  }
}
