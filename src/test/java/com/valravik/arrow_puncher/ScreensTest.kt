/*
 * Checks under Robolectric that the application object is MyApplication and is Config's context,
 * and that the launcher intent starts LoginActivity with all its fields shown. It also checks that
 * MainActivity starts with its auth dialog hidden, and that CardListActivity starts and sends its
 * request to /api/punch/register_view, which ScriptedServer answers.
 */
package com.valravik.arrow_puncher

import android.view.View
import com.valravik.arrow_puncher.settings.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
  private val server = ScriptedServer()

  @After fun tearDown() = server.close()

  @Test fun launcherStartsLoginUnderMyApplicationAndTheOtherScreensOpen() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MyApplication)
    assertEquals(app, Config.context)
    // Both tokens are cleared before LoginActivity is built from the launcher intent.
    Config.token = null
    Config.permanentToken = null

    val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
    val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
    listOf(R.id.editText_company_ID, R.id.editText_branch_ID, R.id.editText_mail, R.id.editText_pass,
      R.id.checkbox_id_message, R.id.checkbox_password_message, R.id.button_start)
      .forEach { assertTrue(login.findViewById<View>(it)!!.isShown) }

    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(main.findViewById<View>(R.id.button_syukkin)!!.isShown)
    assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.view_dialog_auth)!!.visibility)

    // The answer must be queued before CardListActivity is set up, because setup sends the request
    // that next() then reads.
    server.answer("/api/punch/register_view", """{"code":0,"employees":[{"employee_id":1,"employee_name":"Ann","card":false}]}""")
    val cards = Robolectric.buildActivity(CardListActivity::class.java).setup().get()
    assertEquals("/api/punch/register_view", server.next().first)
    assertTrue(cards.findViewById<View>(R.id.listview_employees)!!.isShown)
  }
}
