/*
 * Exercises login, session resume and logout under Robolectric against a scripted server. setUp
 * clears the tokens and IDs kept in Config, which outlive each activity, so every test starts
 * logged out. Tests queue an answer per path, act through the views, and read the sent path and
 * body with server.next. opensMain waits until the login screen has asked to start MainActivity.
 */
package com.valravik.arrow_puncher

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.valravik.arrow_puncher.server.apiRequestClose
import com.valravik.arrow_puncher.server.apiRequestLogin
import com.valravik.arrow_puncher.settings.Config
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
  private val server = ScriptedServer()

  @Before fun setUp() {
    Config.token = null
    Config.permanentToken = null
    Config.companyCode = null
    Config.branchCode = null
    Config.mailAddress = null
  }

  @After fun tearDown() = server.close()

  private fun LoginActivity.fill(company: String, branch: String, mail: String, pass: String) {
    findViewById<EditText>(R.id.editText_company_ID)!!.setText(company)
    findViewById<EditText>(R.id.editText_branch_ID)!!.setText(branch)
    findViewById<EditText>(R.id.editText_mail)!!.setText(mail)
    findViewById<EditText>(R.id.editText_pass)!!.setText(pass)
  }

  private fun LoginActivity.check(id: Int, checked: Boolean) {
    findViewById<CheckBox>(id)!!.isChecked = checked
  }

  /**
   * Robolectric records started activities rather than launching them, so success is read from the
   * next started intent.
   */
  private fun LoginActivity.opensMain() = waitUntil {
    shadowOf(this).nextStartedActivity?.component?.className == MainActivity::class.java.name
  }

  @Test fun startLogsInOpensMainAndSavesOrClearsTheIds() {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    server.answer("/api/punch/login", """{"code":0,"token":"t1","company_id":7,"break_type":1}""")
    login.fill("C1", "B1", "ann@example.com", "secret")
    // With the ID box ticked, company, branch and mail are saved to Config after the login.
    login.check(R.id.checkbox_id_message, true)
    login.findViewById<View>(R.id.button_start)!!.performClick()
    val (path, body) = server.next()
    assertEquals("/api/punch/login", path)
    assertEquals(listOf("C1", "B1", "ann@example.com", "secret"),
      listOf(body["company_code"], body["branch_code"], body["mail"], body["pass"]))
    login.opensMain()
    assertEquals(listOf("C1", "B1", "ann@example.com"), listOf(Config.companyCode, Config.branchCode, Config.mailAddress))
    // break_type 1 is stored as Config.type 1, and company_id 7 as sent.
    assertEquals(listOf("t1", 7, 1), listOf(Config.token, Config.company_id, Config.type))

    // "Stay logged in" goes to the winlogin base and keeps the permanent token; unticked IDs are cleared.
    server.answer("/winlogin/login", """{"code":0,"token":"t2","company_id":7,"break_type":0,"permanentToken":"p2"}""")
    login.check(R.id.checkbox_id_message, false)
    // The password box sends the request to /winlogin/login and keeps the answer's permanentToken.
    login.check(R.id.checkbox_password_message, true)
    login.findViewById<View>(R.id.button_start)!!.performClick()
    assertEquals("/winlogin/login", server.next().first)
    login.opensMain()
    assertEquals("p2", Config.permanentToken)
    // Unticking the ID box clears the saved IDs on the next successful login.
    assertNull(Config.companyCode)
    assertNull(Config.mailAddress)

    // A break type with bit 1 allows rests.
    server.answer("/api/punch/login", """{"code":0,"token":"t4","company_id":7,"break_type":1}""")
    // A direct call with false goes to the /api/punch base, and break_type 1 reads as true.
    assertTrue(apiRequestLogin("C1", "B1", "ann@example.com", "secret", false).toBlocking().value().break_type)
  }

  @Test fun eachLoginErrorShowsItsMessage() {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    val message = login.findViewById<TextView>(R.id.text_message)!!
    login.fill("C1", "B1", "ann@example.com", "secret")
    // Codes 1, 2 and 100 have their own strings, 100 paired with the _code_10 string; any other
    // code such as 7 gets the generic message, and drop the exception message.
    for ((answer, text) in listOf(
      """{"code":1}""" to R.string.api_error_login_code_1,
      """{"code":2}""" to R.string.api_error_login_code_2,
      """{"code":100}""" to R.string.api_error_login_code_10,
      """{"code":7}""" to R.string.api_error_login_other,
      "drop" to R.string.api_error_login_exception,
    )) {
      server.answer("/api/punch/login", answer)
      login.findViewById<View>(R.id.button_start)!!.performClick()
      // Waits for this round's exact text, since the previous message is still shown.
      waitUntil { message.text.toString() == login.getString(text) }
      // The start button is enabled again after each failure, so the next round can click it.
      assertTrue(login.findViewById<View>(R.id.button_start)!!.isEnabled)
    }
    // No failed login started MainActivity.
    assertNull(shadowOf(login).nextStartedActivity)
  }

  @Test fun savedTokenResumesStraightToMainElseThePermanentTokenLogsIn() {
    Config.token = "live"
    // Queued before the activity is built because the token check is sent during setup.
    server.answer("/api/punch/token_viable", """{"code":0}""")
    val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
    val resumed = controller.get()
    val (path, body) = server.next()
    // The saved token is sent in the token field.
    assertEquals("/api/punch/token_viable" to "live", path to body["token"])
    resumed.opensMain()
    // Back on this screen after a logout, with no tokens left, the form is usable again.
    Config.token = null
    controller.pause().stop().restart().start().resume()
    // After the lifecycle is replayed with no token, the start button is usable.
    assertTrue(resumed.findViewById<View>(R.id.button_start)!!.isEnabled)

    Config.token = "dead"
    Config.permanentToken = "perm"
    // Code 1 marks the token as dead, after which the screen logs in again with the permanent
    // token, so both answers are queued up front.
    server.answer("/api/punch/token_viable", """{"code":1}""")
    server.answer("/winlogin/relogin", """{"code":0,"token":"t3","company_id":7,"break_type":1}""")
    val relogged = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    assertEquals("/api/punch/token_viable", server.next().first)
    assertEquals("/winlogin/relogin" to "perm", server.next().let { it.first to it.second["token"] })
    relogged.opensMain()
    // The relogin token replaces the dead one.
    assertEquals("t3", Config.token)
  }

  @Test fun closeAsksAndYesSendsLogoutAndEndsTheTask() {
    Config.token = "t"
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val confirm = main.findViewById<View>(R.id.view_dialog_0)!!
    main.findViewById<View>(R.id.button_settei)!!.performClick()
    main.findViewById<View>(R.id.button_settei_close)!!.performClick()
    // Closing settings asks for confirmation rather than closing at once.
    assertEquals(View.VISIBLE, confirm.visibility)
    main.findViewById<View>(R.id.button_no)!!.performClick()
    assertEquals(View.INVISIBLE, confirm.visibility)
    // Answering no hides the dialog and sends nothing.
    assertTrue(server.nothingSent())

    server.answer("/api/punch/logout", """{"code":0}""")
    main.findViewById<View>(R.id.button_settei)!!.performClick()
    main.findViewById<View>(R.id.button_settei_close)!!.performClick()
    main.findViewById<View>(R.id.button_yes)!!.performClick()
    assertEquals("/api/punch/logout", server.next().first)
    assertTrue(main.isFinishing)
    // The token is cleared after the logout reply, asynchronously, hence the wait.
    waitUntil { Config.token == null }
    // The close request itself completes once the server answers.
    server.answer("/api/punch/logout", """{"code":0}""")
    // The direct call sends its own logout request, so a second answer is queued; the five-second
    // timeout stops the test from hanging.
    apiRequestClose().timeout(5, TimeUnit.SECONDS).toBlocking().value()
  }
}
