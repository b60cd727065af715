/*
 * Lets a user pick an employee from a server-loaded list, check that employee's password, and bind
 * a FeliCa card to them by reading its IDm from a USB reader and sending it to the server. Each
 * step is a layout inside this one activity, switched between VISIBLE and INVISIBLE: the password
 * dialog, a confirmation dialog when the employee's card flag is set, the registration dialog, and
 * the final success message. The selectedEmployee field carries the employee across these steps
 * and is cleared whenever a step is cancelled. Server calls run on the io scheduler, and their
 * results are handled on the main thread. Errors play a failure sound and show an error text in
 * place of the dialog's prompt for three seconds, while failing to load the list closes the screen
 * after three seconds.
 */
package com.valravik.arrow_puncher

import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.HandlerCompat
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.valravik.arrow_puncher.databinding.ActivityCardListBinding
import com.valravik.arrow_puncher.databinding.CustomActionbarBinding
import com.valravik.arrow_puncher.list.EmployeeAdapter
import com.valravik.arrow_puncher.server.apiRequestCertifyRegisterCard
import com.valravik.arrow_puncher.server.apiRequestRegisterCard
import com.valravik.arrow_puncher.server.apiRequestViewRegisterCard
import com.valravik.arrow_puncher.server.internal.ServerAPI
import java.util.concurrent.TimeUnit
import jp.evnolia.nfc.USBFelica
import jp.evnolia.nfc.Util
import kotlin.math.ceil
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * カードを登録する従業員を選択する画面
 */
class CardListActivity : AppCompatActivity() {

  companion object {
    private const val TAG = "CardListActivity"
  }

  /**
   * Card reader wrapper tied to this activity's lifecycle: felica.onCreate is called in onCreate
   * and felica.onDestroy in onDestroy. readFelicaIdm checks opened() before each poll.
   */
  private val felica = USBFelica()
  /**
   * Bound to the main looper so delayed runnables (closing the screen, restoring dialog prompts)
   * run on the UI thread that owns the views. Tokens keep its pending tasks apart: each error
   * restore uses its error view as the token, and the finish task uses none.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Built on first access, which is the assignment to the list view in onCreate. It is filled by
   * processResponse once the employee list arrives.
   */
  private val adapter: EmployeeAdapter by lazy { EmployeeAdapter(this) }
  /**
   * Employee the dialogs currently act on. It is set by a row tap or a successful authentication,
   * and cleared by every close or No button, by Back while a dialog is open, and after a
   * successful registration. startCertify and startRegister do nothing while it is null.
   */
  private var selectedEmployee: ServerAPI.RegistrationEmployeeData? = null

  private lateinit var binding: ActivityCardListBinding
  private lateinit var barBinding: CustomActionbarBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()

    binding = ActivityCardListBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // Pads the root by the system bar insets because edge-to-edge drawing lets content extend
    // under the status and navigation bars. The insets are returned unconsumed so children still
    // receive them.
    ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
      val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
      insets
    }

    // アクションバーのレイアウト変更
    supportActionBar?.let { actionBar ->
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
      // barBinding is assigned only here, when the theme provides an action bar, and is not read
      // anywhere else in this class.
      barBinding = CustomActionbarBinding.inflate(layoutInflater)
      actionBar.customView = barBinding.root
      barBinding.textviewCustomActionbarTitle.setText(R.string.card_list_title)
    }

    binding.listviewEmployees.adapter = adapter
    // A row tap opens the password dialog for that employee with an empty field and the prompt
    // showing rather than an error. Rows whose item is not a RegistrationEmployeeData are ignored
    // through the safe cast.
    binding.listviewEmployees.setOnItemClickListener { parent, _, position, _ ->
      val employee = parent.adapter.getItem(position) as? ServerAPI.RegistrationEmployeeData
      employee ?: return@setOnItemClickListener
      selectedEmployee = employee
      binding.textviewPasswordMessage.text = employee.employee_name + getString(R.string.dialog_message_2)
      binding.edittextPassword.setText(null)
      binding.textviewPasswordMessage.visibility = View.VISIBLE
      binding.textviewPasswordError.visibility = View.INVISIBLE
      binding.layoutDialogPassword.visibility = View.VISIBLE
    }

    binding.buttonPasswordClose.setOnClickListener {
      selectedEmployee = null
      binding.layoutDialogPassword.visibility = View.INVISIBLE
    }

    binding.buttonAuth.setOnClickListener {
      startCertify()
    }

    binding.buttonConfirmYes.setOnClickListener {
      // Yes carries the selection on to the registration dialog. If the selection was already
      // cleared, the confirm dialog still closes but nothing follows.
      selectedEmployee?.also { showRegisterDialog(it) }
      binding.layoutDialogConfirm.visibility = View.INVISIBLE
    }
    binding.buttonConfirmNo.setOnClickListener {
      selectedEmployee = null
      binding.layoutDialogConfirm.visibility = View.INVISIBLE
    }

    binding.buttonRegisterClose.setOnClickListener {
      selectedEmployee = null
      binding.layoutDialogRegister.visibility = View.INVISIBLE
    }
    binding.buttonRegister.setOnClickListener {
      startRegister()
    }

    binding.buttonRegisteredClose.setOnClickListener {
      selectedEmployee = null
      binding.layoutDialogRegistered.visibility = View.INVISIBLE
    }
    // OK closes the whole screen after a successful registration, while the close button only
    // hides the message and stays on the list.
    binding.buttonRegisteredOk.setOnClickListener {
      finish()
    }

    felica.onCreate(this)

    addMenuProvider(object: MenuProvider {
      override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.close, menu)
      }
      // Returns true for every item, so any menu item is reported as handled, but only close
      // finishes the activity.
      override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.close) {
          finish()
        }
        return true
      }
    })
  }

  override fun onDestroy() {
    super.onDestroy()
    felica.onDestroy(this)
  }

  @Suppress("DEPRECATION")
  override fun onBackPressed() {
    // 表示中のダイアログを閉じる
    val dialogs = arrayOf(
      binding.layoutDialogPassword,
      binding.layoutDialogConfirm,
      binding.layoutDialogRegister,
      binding.layoutDialogRegistered,
    ).filter { it.visibility == View.VISIBLE }
    // All visible dialogs are hidden in a single press and the selection is dropped. The next
    // press, with nothing showing, leaves the screen.
    if (dialogs.isNotEmpty()) {
      selectedEmployee = null
      dialogs.forEach { it.visibility = View.INVISIBLE }
      return
    }
    // 前の画面に戻る
    onBackPressedDispatcher.onBackPressed()
  }

  override fun onStart() {
    super.onStart()
    // Runs on every start, so coming back to this screen reloads the employee list from the
    // server.
    startReadEmployees()
  }

  /**
   * FeliCa からカードIDを読み取る
   */
  private fun readFelicaIdm(): Pair<Int?, String?> {
    // When the reader is not open, this returns before polling and without calling rfOff.
    if (!felica.opened()) {
      // リーダーが開かれていない
      return R.string.main_error_0 to null
    }
    val returnCode = felica.polling(0xFFFF)
    val error: Int?
    val idm: String?
    if (returnCode == 0) { // 成功
      error = null
      idm = Util.toHexString(felica.idm)
    } else {
      // 読み取り失敗
      error = R.string.main_error_1
      idm = null
    }
    // The RF field is switched off after the poll whether or not it succeeded.
    felica.rfOff()
    // Exactly one half of the pair is non-null: either an error string resource or the hex IDm.
    // startRegister relies on this when it calls checkNotNull on the IDm.
    return error to idm
  }

  /**
   * 従業員情報を取得するAPIリクエストを送信する
   */
  private fun startReadEmployees() {
    // The error branch covers exceptions from the request. An answer that arrives null or empty is
    // handled by processResponse instead, and both paths end in showReadEmployeesErrorAndClose.
    apiRequestViewRegisterCard()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { response ->
          processResponse(response)
        },
        { error ->
          Log.w(TAG, error)
          showReadEmployeesErrorAndClose(R.string.api_error_employees_exception)
        }
      )
  }
  private fun processResponse(response: Array<ServerAPI.RegistrationEmployeeData>?) {
    if (response.isNullOrEmpty()) {
      showReadEmployeesErrorAndClose(R.string.api_error_employees_empty)
    } else {
      adapter.setEmployees(response)
    }
  }
  private fun showReadEmployeesErrorAndClose(@StringRes msg: Int) {
    audioPlayNo()
    binding.textviewEmployeesError.setText(msg)
    binding.listviewEmployees.visibility = View.INVISIBLE
    binding.textviewEmployeesError.visibility = View.VISIBLE
    // The finish task is posted without a token. The dialog error helpers call
    // removeCallbacksAndMessages with their own view as the token, so they do not cancel it.
    handler.postDelayed( { finish() }, TimeUnit.SECONDS.toMillis(3))
  }

  /**
   * ICカード登録のための従業員認証を行う
   */
  private fun startCertify() {
    // Copied into a local so the response applies to the employee whose password was sent, even if
    // selectedEmployee changes while the request is in flight.
    val selectedEmployee = selectedEmployee ?: return
    val employeeId = selectedEmployee.employee_id
    val password = binding.edittextPassword.text.toString() // NotNull
    apiRequestCertifyRegisterCard(employeeId, password)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { response ->
          processResponse(response, selectedEmployee)
        },
        { error ->
          Log.w(TAG, error)
          showCertifyDialogError(R.string.api_error_certify_exception)
        },
      )
  }
  /**
   * Code 0 means success, 1, 2 and 100 have their own messages, and anything else gets the generic
   * message.
   */
  private fun processResponse(response: ServerAPI.RegistrationAuthResult, selectedEmployee: ServerAPI.RegistrationEmployeeData) {
    when (response) {
      ServerAPI.RegistrationAuthResult.Success -> { // 認証成功
        // Confirm and register act on the authenticated employee, even if another was picked since.
        this.selectedEmployee = selectedEmployee
        // 選択された従業員にICカードが登録済みか確認する
        if (selectedEmployee.card) {
          binding.textviewConfirmMessage.text = selectedEmployee.employee_name + getString(R.string.dialog_message_3)
          binding.layoutDialogConfirm.visibility = View.VISIBLE
        } else {
          showRegisterDialog(selectedEmployee)
        }
        // The password dialog is hidden only on success. On every failure it stays open with the
        // error showing, so the user can try again.
        binding.layoutDialogPassword.visibility = View.INVISIBLE
      }
      ServerAPI.RegistrationAuthResult.AuthenticationFailed -> {
        showCertifyDialogError(R.string.api_error_certify_code_1)
      }
      ServerAPI.RegistrationAuthResult.AuthInfoNotServed -> {
        showCertifyDialogError(R.string.api_error_certify_code_2)
      }
      ServerAPI.RegistrationAuthResult.Failed -> {
        showCertifyDialogError(R.string.api_error_certify_code_10)
      }
      else -> {
        showCertifyDialogError(R.string.api_error_certify_code_other)
      }
    }
  }
  private fun showCertifyDialogError(@StringRes msg: Int) {
    audioPlayNo()
    binding.textviewPasswordError.setText(msg)
    binding.textviewPasswordMessage.visibility = View.INVISIBLE
    binding.textviewPasswordError.visibility = View.VISIBLE
    // The error replaces the prompt for 3 seconds, then the prompt returns; an earlier error's
    // pending restore is dropped.
    handler.removeCallbacksAndMessages(binding.textviewPasswordError)
    HandlerCompat.postDelayed(handler, {
      binding.textviewPasswordMessage.visibility = View.VISIBLE
      binding.textviewPasswordError.visibility = View.INVISIBLE
    }, binding.textviewPasswordError, TimeUnit.SECONDS.toMillis(3))
  }

  /**
   * ICカードIDを登録する
   */
  private fun showRegisterDialog(selectedEmployee: ServerAPI.RegistrationEmployeeData) {
    // Resets the dialog to show its prompt instead of an error left over from an earlier attempt.
    binding.textviewRegisterTitle.text = selectedEmployee.employee_name + getString(R.string.dialog_title_7)
    binding.textviewRegisterMessage.visibility = View.VISIBLE
    binding.textviewRegisterError.visibility = View.INVISIBLE
    binding.layoutDialogRegister.visibility = View.VISIBLE
  }
  private fun startRegister() {
    // The card is read on the main thread before any request is made. A reader or poll error is
    // shown in the registration dialog, and no request is sent.
    val selectedEmployee = selectedEmployee ?: return
    val employeeId = selectedEmployee.employee_id
    val (error, idm) = readFelicaIdm()
    if (error != null) {
      showRegisterDialogError(error)
      return
    }
    apiRequestRegisterCard(employeeId, checkNotNull(idm))
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { response ->
          processResponse(response, selectedEmployee)
        },
        { error2 ->
          Log.w(TAG, error2)
          showRegisterDialogError(R.string.api_error_certify_exception)
        },
      )
  }
  private fun processResponse(response: ServerAPI.RegistrationResult, selectedEmployee: ServerAPI.RegistrationEmployeeData) {
    when (response) {
      ServerAPI.RegistrationResult.Success -> { // 登録成功
        // On success the registration dialog gives way to the completion message and the selection
        // is cleared. On the other results the registration dialog stays open, so another card can
        // be presented.
        showRegisteredDialog(selectedEmployee.employee_name + getString(R.string.api_register_code_0))
        this.selectedEmployee = null
        binding.layoutDialogRegister.visibility = View.INVISIBLE
      }
      ServerAPI.RegistrationResult.AlreadyUsed -> {
        showRegisterDialogError(R.string.api_error_register_code_1)
      }
      ServerAPI.RegistrationResult.Failed -> {
        showRegisterDialogError(R.string.api_error_register_code_10)
      }
      else -> {
        showRegisterDialogError(R.string.api_error_register_code_other)
      }
    }
  }
  private fun showRegisterDialogError(@StringRes msg: Int) {
    audioPlayNo()
    binding.textviewRegisterError.setText(msg)
    binding.textviewRegisterMessage.visibility = View.INVISIBLE
    binding.textviewRegisterError.visibility = View.VISIBLE
    // Uses the same three-second swap between error and prompt as showCertifyDialogError. It is
    // keyed on the register error view, so the two dialogs' pending restores do not cancel each
    // other.
    handler.removeCallbacksAndMessages(binding.textviewRegisterError)
    HandlerCompat.postDelayed(handler, {
      binding.textviewRegisterMessage.visibility = View.VISIBLE
      binding.textviewRegisterError.visibility = View.INVISIBLE
    }, binding.textviewRegisterError, TimeUnit.SECONDS.toMillis(3))
  }

  private fun showRegisteredDialog(msg: String) {
    // Plays the success sound, whereas the error helpers play the failure sound.
    audioPlayYes()
    binding.textviewRegisteredMessage.text = msg
    binding.layoutDialogRegistered.visibility = View.VISIBLE
  }

  /**
   * 物理密度と解像度が異なる端末向けにDensityを補正する
   */
  private fun overwriteDensity(res: Resources) {
    val metrics = res.displayMetrics
    // Both values are absolute differences: scaledDensity compared with densityDpi/xdpi, and with
    // its inverse xdpi/densityDpi.
    val diffFromDpiPerXdpi = (
      (metrics.densityDpi.toFloat() / metrics.xdpi)
        - (metrics.scaledDensity)
      ).let { if (it < 0) (-it) else it }
    val diffFromXdpiPerDpi = (
      (metrics.scaledDensity)
        - (metrics.xdpi / metrics.densityDpi.toFloat())
      ).let { if (it < 0) (-it) else it }
    // Correction happens only when scaledDensity is more than 0.3 away from both ratios. It then
    // takes whichever ratio is nearer. For example, densityDpi 320, xdpi 400 and scaledDensity 2.0
    // give diffFromDpiPerXdpi 1.2 and diffFromXdpiPerDpi 0.75, so density becomes 1.3.
    if (diffFromDpiPerXdpi > 0.3f && diffFromXdpiPerDpi > 0.3f) {
      // 補正方法を判定
      if (diffFromXdpiPerDpi > diffFromDpiPerXdpi) {
        // Rounds the ratio up to one decimal, so 1.25 becomes 1.3 and 0.81 becomes 0.9. Density
        // and scaledDensity both get the same value.
        val density = ceil((metrics.densityDpi.toDouble() / metrics.xdpi.toDouble()) * 10.0) / 10.0
        metrics.scaledDensity = density.toFloat()
        metrics.density = density.toFloat()
      } else {
        val density = ceil((metrics.xdpi.toDouble() / metrics.densityDpi.toDouble()) * 10.0) / 10.0
        metrics.scaledDensity = density.toFloat()
        metrics.density = density.toFloat()
      }
    }
  }
  /**
   * The correction is applied on every call. After one correction the density lies within 0.1 of
   * the chosen ratio, which is below the 0.3 threshold, so later calls leave it unchanged.
   */
  override fun getResources(): Resources {
    return super.getResources().also {
      overwriteDensity(it)
    }
  }

  /**
   * 音声再生
   */
  private var mpy: MediaPlayer? = null
  private var mpn: MediaPlayer? = null
  // 再生
  private fun audioPlayYes() {
    if (mpy == null) {
      mpy = MediaPlayer.create(this, R.raw.yes)
      // Lets the hardware volume keys adjust the music stream while this activity is in front.
      volumeControlStream = AudioManager.STREAM_MUSIC
    } else {
      mpy?.stop()
      mpy?.reset()
      mpy?.release()
      mpy = MediaPlayer.create(this, R.raw.yes)
      volumeControlStream = AudioManager.STREAM_MUSIC
    }
    mpy?.start()
    // On completion, audioStopYes frees the player so it does not stay allocated between sounds.
    mpy?.setOnCompletionListener {
      audioStopYes()
    }
  }
  private fun audioStopYes() {
    mpy?.stop()  //停止する
    mpy?.reset()  //リセットする
    mpy?.release()  //メモリから解放する
    mpy = null
  }
  // 再生
  private fun audioPlayNo() {
    // Works like audioPlayYes but has its own field, so the success and failure sounds can overlap
    // without releasing each other.
    if (mpn == null) {
      mpn = MediaPlayer.create(this, R.raw.no)
      volumeControlStream = AudioManager.STREAM_MUSIC
    } else {
      mpn?.stop()
      mpn?.reset()
      mpn?.release()
      mpn = MediaPlayer.create(this, R.raw.no)
      volumeControlStream = AudioManager.STREAM_MUSIC
    }
    mpn?.start()
    mpn?.setOnCompletionListener {
      audioStopNo()
    }
  }
  private  fun audioStopNo() {
    mpn?.stop()  //停止する
    mpn?.reset()  //リセットする
    mpn?.release()  //メモリから解放する
    mpn = null
  }
}
