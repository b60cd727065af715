/*
 * Runs a punch-clock screen. An employee picks card or password mode and presses a punch-in,
 * punch-out or rest button. Card mode reads an IDm from a USB FeliCa reader, and password mode
 * opens a login overlay. Either way the punch goes out through the ServerAPI request functions on
 * an io thread, and the reply comes back on the main thread to a per-mode processor. The processor
 * opens a confirmation overlay, a branch picker, a yes/no force-punch prompt or a three-second
 * error banner, each with a sound. mPunch_type and checkedRadioId must be set before startPunch
 * runs, and the controls stay disabled while a request is in flight.
 */
package com.valravik.arrow_puncher

import android.app.Dialog
import android.content.Intent
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.HandlerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.valravik.arrow_puncher.databinding.ActivityMainBinding
import com.valravik.arrow_puncher.databinding.CustomActionbarBinding
import com.valravik.arrow_puncher.server.PUNCH_FEATURE_RESTABLE
import com.valravik.arrow_puncher.server.apiRequestClose
import com.valravik.arrow_puncher.server.apiRequestPunchBranch
import com.valravik.arrow_puncher.server.apiRequestPunchCard
import com.valravik.arrow_puncher.server.apiRequestPunchForce
import com.valravik.arrow_puncher.server.apiRequestPunchPassword
import com.valravik.arrow_puncher.server.internal.ServerAPI
import com.valravik.arrow_puncher.settings.Config
import com.valravik.arrow_puncher.ui.BranchSelectionDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.evnolia.nfc.USBFelica
import jp.evnolia.nfc.Util
import kotlin.math.abs
import kotlin.math.ceil
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * The auth, yes/no, OK, exit-confirmation and settings overlays are views in the one layout, shown
 * and hidden by visibility. Only the branch picker is a separate BranchSelectionDialog.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * Set only when the activity has a support action bar; nothing else in the class reads it
     * after the title is set.
     */
    private lateinit var barBinding: CustomActionbarBinding
    /**
     * Held so onDestroy can dismiss a branch picker that is still on screen; both picker callbacks
     * clear it.
     */
    private var branchDialog: Dialog? = null
    /**
     * Player for the success sound. It is non-null only from audioPlayYes until its playback
     * completes and audioStopYes releases it.
     */
    private var mpy: MediaPlayer? = null
    /**
     * Player for the failure sound, with the same lifetime rule as mpy, through audioPlayNo and
     * audioStopNo.
     */
    private var mpn: MediaPlayer? = null
    /**
     * Employee id taken from a NoShift response and sent by startPunchForce when the user presses
     * YES. It is not reset afterwards, so it holds the id from the last NoShift reply.
     */
    private var mEmployee_Id = 0
    /**
     * Replaced by init before every punch. This first instance is not opened until onCreate calls
     * init.
     */
    private var mUSBFelica = USBFelica()
    /**
     * Hex IDm of the last card read. readFelicaIdm empties it first, so it is empty after any
     * failed read, and startPunch stops on empty.
     */
    private var mIdm: String = ""
    /**
     * Kind of punch chosen by the last button. It is sent with the card and password requests and
     * picks the titles and colours of the auth and OK overlays.
     */
    private var mPunch_type = ServerAPI.PunchType.PunchIn
    /**
     * Collects the punch requests so onDestroy can unsubscribe them all at once, and no result
     * callback touches the views after the activity is gone.
     */
    private val punchSubscriptions = CompositeSubscription()
    /**
     * Mode read by startPunch, showDialogYesNo and showDialogOk. Only the two radio click
     * listeners change it, and it starts in card mode.
     */
    private var checkedRadioId = R.id.radioButton_card
    /**
     * Runs the clock and the error banner's restore; onDestroy removes what is still pending.
     */
    private val handler = Handler(Looper.getMainLooper())

        override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pads the root by the system-bar insets so the content sits inside the bars. The insets
        // are returned unconsumed, so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Without a support action bar this block is skipped and barBinding stays uninitialised.
        supportActionBar?.let {
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            barBinding = CustomActionbarBinding.inflate(layoutInflater)
            it.setCustomView(barBinding.root)
            barBinding.textviewCustomActionbarTitle.setText(R.string.main_title)
        }

        // Rest buttons are active only when bit 1 of the configured type is set
        if (Config.type and PUNCH_FEATURE_RESTABLE == 0) {
            binding.buttonRestStart.visibility = View.GONE
            binding.buttonRestEnd.visibility = View.GONE
        } else {
            // Every punch button follows the same order: set mPunch_type, reopen the reader
            // through init, then call startPunch. startPunch and the overlays read mPunch_type, so
            // it must be set first.
            binding.buttonRestStart.setOnClickListener {
                mPunch_type = ServerAPI.PunchType.RestStart
                init()
                startPunch()
            }
            binding.buttonRestEnd.setOnClickListener {
                mPunch_type = ServerAPI.PunchType.RestEnd
                init()
                startPunch()
            }
        }

        //登録
        binding.buttonTouroku.setOnClickListener {
            // Opens CardListActivity on top of this one; this activity stays in the back stack
            // beneath it.
            val intent = Intent(this, CardListActivity::class.java)
            startActivity(intent)
        }
        //出勤
        binding.buttonSyukkin.setOnClickListener {
            mPunch_type = ServerAPI.PunchType.PunchIn
            init()
            startPunch()
        }
        //退勤
        binding.buttonTaikin.setOnClickListener {
            mPunch_type = ServerAPI.PunchType.PunchOut
            init()
            startPunch()
        }
        //設定
        binding.buttonSettei.setOnClickListener {
            // Shows the settings layer. Tapping its background hides it again, while its close
            // button hides it and opens the exit confirmation, viewDialog0.
            binding.buttonSetteiClose.visibility = View.VISIBLE
            binding.viewSetteiBackground.visibility = View.VISIBLE
        }

        //ダミーラジオボタン状態更新
        val fnDummyRadioButtonCheckChange:(Int)->Unit={ checkedId ->
            when(checkedId){
                // Shows the lit card dummy and the unlit password dummy. Any id other than the two
                // radio ids falls to else and gets this same card look.
                R.id.radioButton_card -> {
                    binding.dummyRadioButtonCard.visibility = View.VISIBLE
                    binding.dummyRadioButtonCardOff.visibility = View.INVISIBLE
                    binding.dummyRadioButtonPass.visibility = View.INVISIBLE
                    binding.dummyRadioButtonPassOff.visibility = View.VISIBLE

                }

                R.id.radioButton_pass -> {
                    binding.dummyRadioButtonCard.visibility = View.INVISIBLE
                    binding.dummyRadioButtonCardOff.visibility = View.VISIBLE
                    binding.dummyRadioButtonPass.visibility = View.VISIBLE
                    binding.dummyRadioButtonPassOff.visibility = View.INVISIBLE

                }

                else -> {
                    binding.dummyRadioButtonCard.visibility = View.VISIBLE
                    binding.dummyRadioButtonCardOff.visibility = View.INVISIBLE
                    binding.dummyRadioButtonPass.visibility = View.INVISIBLE
                    binding.dummyRadioButtonPassOff.visibility = View.VISIBLE

                }
            }
        }

            //カードをタッチ　ラジオボタンチェック切り替え
        binding.radioButtonCard.setOnClickListener {
            // Both checked states are set explicitly on every click. checkedRadioId, not the
            // buttons' own state, is what the punch code reads.
            binding.radioButtonCard.isChecked = true
            binding.radioButtonPass.isChecked = false
            checkedRadioId = R.id.radioButton_card
            fnDummyRadioButtonCheckChange(R.id.radioButton_card)
        }

        //パスワードをタッチ　ラジオボタンチェック切り替え
        binding.radioButtonPass.setOnClickListener {
            binding.radioButtonCard.isChecked = false
            binding.radioButtonPass.isChecked = true
            checkedRadioId = R.id.radioButton_pass
            fnDummyRadioButtonCheckChange(R.id.radioButton_pass)

        }

        //日時表示
        handler.post( object : Runnable {
            // Each run reschedules itself, so the clock ticks every second until onDestroy removes
            // all callbacks. It is posted without a token, so showError's token-based removal
            // never stops it.
            override fun run() {
                // The trailing ":ss" of this pattern is the part showDialogOk cuts off, leaving
                // the time to the minute.
                val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE) //表示形式、ロケール設定
                val date = Date()                       // 現在日時の取得
                binding.textDatetime.text = sdf.format(date)   // TextViewに現在日時を表示
                handler.postDelayed( this, 1000 )       // 1000ミリ秒後に再び実行
            }
        } )

        // Opens the first reader instance at startup; each punch button reopens it again through
        // init.
        init()

        //ダイアログ表示中のクリックイベント遮断
        binding.viewDialogAuth.setOnClickListener {  }
        // Setting any click listener makes a view clickable, so these empty listeners make the
        // overlay backgrounds consume taps instead of passing them to the buttons underneath.
        binding.viewDialogYesNo.setOnClickListener {  }
        binding.viewDialogOk.setOnClickListener {  }
        binding.viewDialog0.setOnClickListener {  }
        // The settings background closes the settings layer without opening the exit confirmation;
        // only the close button does that.
        binding.viewSetteiBackground.setOnClickListener {
            binding.buttonSetteiClose.visibility = View.INVISIBLE
            binding.viewSetteiBackground.visibility = View.INVISIBLE
        }

        //ダイアログ認証×ボタン
        binding.dialogClose.setOnClickListener {
            // Closing the auth overlay abandons the punch: it calls cancelPendingPunch and wipes
            // the password. The mail field is kept until showDialogAuth clears both fields the
            // next time it opens.
            ServerAPI.cancelPendingPunch()
            binding.dialogAuthEditTextPass.text.clear()
            binding.viewDialogAuth.visibility = View.INVISIBLE
        }

        //ダイアログ認証ボタン
        binding.dialogButtonAuth.setOnClickListener {
            // Sends whatever the mail and password fields hold; empty fields are not checked here.
            startPunchPassword()
        }

        //ダイアログ YESボタン 強制打刻
        binding.dialogButtonYes.setOnClickListener {
            // YES on the NoShift prompt sends the force punch for mEmployee_Id. The prompt and the
            // auth overlay are hidden at once, before the request returns.
            startPunchForce()
            binding.viewDialogYesNo.visibility = View.INVISIBLE
            binding.viewDialogAuth.visibility = View.INVISIBLE
        }

        //ダイアログ NOボタンボタン
        binding.dialogButtonNo.setOnClickListener {
            // NO abandons the NoShift flow. In password mode the auth overlay stays open, with the
            // password cleared, for another attempt.
            ServerAPI.cancelPendingPunch()
            binding.dialogAuthEditTextPass.text.clear()
            binding.viewDialogYesNo.visibility = View.INVISIBLE
        }

        //ダイアログ OKボタン
        binding.dialogButtonOk.setOnClickListener {
            binding.viewDialogOk.visibility = View.INVISIBLE
        }

        //YESボタン
        binding.buttonYes.setOnClickListener {
            // The close request runs on an io thread with no main-thread observer, its result is
            // dropped and an error is only logged. It is not added to punchSubscriptions, and
            // finishAndRemoveTask runs at once without waiting for it.
            apiRequestClose()
                .subscribeOn(Schedulers.io())
                .subscribe({}, { e ->
                    Log.w(TAG, e)
                })
            finishAndRemoveTask()
        }

        //NOボタン
        binding.buttonNo.setOnClickListener {
            // NO only hides the exit confirmation; the settings layer was already hidden when it
            // opened.
            binding.viewDialog0.visibility = View.INVISIBLE
        }

        //設定画面×ボタン
        binding.buttonSetteiClose.setOnClickListener {
            binding.buttonSetteiClose.visibility = View.INVISIBLE
            binding.viewSetteiBackground.visibility = View.INVISIBLE
            binding.viewDialog0.visibility = View.VISIBLE
        }
    }


    /**
     * Back never leaves this screen because super is not called. It calls cancelPendingPunch,
     * wipes the password and hides whichever overlays are visible; with none visible it does
     * nothing more.
     */
    override fun onBackPressed() {
        ServerAPI.cancelPendingPunch()
        binding.dialogAuthEditTextPass.text.clear()
        // buttonSetteiClose is listed beside viewSetteiBackground so the settings layer closes as
        // a pair.
        val dialogs = listOf(binding.viewDialog0, binding.viewDialogAuth, binding.viewDialogYesNo,binding.viewDialogOk, binding.viewSetteiBackground, binding.buttonSetteiClose)
            .filter { it.visibility == View.VISIBLE }
        if(dialogs.isNotEmpty()){
            dialogs.forEach { it.visibility = View.INVISIBLE }
            return
        }
    }

    /**
     * Card mode reads the IDm synchronously first. If the read fails, the banner is already shown
     * and nothing is sent. Otherwise the UI is locked, the card request runs on an io thread, and
     * its result or error is handled on the main thread before the UI is unlocked. Password mode
     * only opens the auth overlay, and startPunchPassword sends the request later.
     */
    private fun startPunch() {
        // Each press begins with cancelPendingPunch, as the close, NO, back and picker-cancel
        // paths also do.
        ServerAPI.cancelPendingPunch()
        // cardTab
        if(checkedRadioId == R.id.radioButton_card)
        {
            // Fills mIdm, or leaves it empty and shows main_error_0 or main_error_1.
            readFelicaIdm()
            if (mIdm == "") {
                return
            }
            setEnabledUI(false)
            val subscription = apiRequestPunchCard(mIdm, mPunch_type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({result ->
                    processPunchCardResponse(result)
                    setEnabledUI(true)
                }, { e ->
                    Log.w(TAG, e)
                    showError(R.string.api_error_card_exception)
                    setEnabledUI(true)
                })
            // onDestroy unsubscribes everything added here; a request that has already finished
            // stays in the composite until then.
            punchSubscriptions.add(subscription)
        }else
        {
            showDialogAuth()
        }
    }


    /**
     * Sends the overlay's mail and password with mPunch_type, and routes the result to
     * processPunchPasswordResponse. That processor keeps the overlay open on credential and state
     * errors, so the user can retry without reopening it.
     */
    private fun startPunchPassword() {
        setEnabledUI(false)
        val subscription = apiRequestPunchPassword(binding.dialogAuthEditTextMail.text.toString(), binding.dialogAuthEditTextPass.text.toString(), mPunch_type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({result ->
                processPunchPasswordResponse(result)
                setEnabledUI(true)
            }, { e ->
                Log.w(TAG, e)
                showError(R.string.api_error_pass_exception)
                setEnabledUI(true)
            })
        punchSubscriptions.add(subscription)
    }

    /**
     * Reached only from the YES button of the NoShift prompt, so mEmployee_Id already holds that
     * reply's id. No punch type is passed, and processPunchForceResponse treats only
     * NonShiftPunchInSucceeded as success.
     */
    private fun startPunchForce() {
        setEnabledUI(false)
        val subscription = apiRequestPunchForce(mEmployee_Id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({result ->
                processPunchForceResponse(result)
                setEnabledUI(true)
            }, { e ->
                Log.w(TAG, e)
                showError(R.string.api_error_force_exception)
                setEnabledUI(true)
            })
        punchSubscriptions.add(subscription)
    }

    /**
     * Opens the branch picker for a BranchSelectionRequired reply. Choosing a branch sends
     * apiRequestPunchBranch with only the branch id, and routes the reply to the card or password
     * processor chosen by card. A second BranchSelectionRequired would therefore open the picker
     * again. Cancelling calls cancelPendingPunch and wipes the password.
     */
    private fun showBranchSelection(response: ServerAPI.PunchResponse, card: Boolean) {
        val dialog = BranchSelectionDialog(
            this,
            response.employeeName,
            response.branches,
            { branchId ->
                branchDialog = null
                setEnabledUI(false)
                val subscription = apiRequestPunchBranch(branchId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({result ->
                        if (card) {
                            processPunchCardResponse(result)
                        } else {
                            processPunchPasswordResponse(result)
                        }
                        // The password is kept only for NoShift. In that case the YES/NO prompt
                        // follows, and its NO button clears the password itself.
                        if (result.code != ServerAPI.Code.NoShift) {
                            binding.dialogAuthEditTextPass.text.clear()
                        }
                        setEnabledUI(true)
                    }, { e ->
                        ServerAPI.cancelPendingPunch()
                        // A failed branch request ends the flow like a cancel, and the banner text
                        // follows the mode given by card.
                        binding.dialogAuthEditTextPass.text.clear()
                        Log.w(TAG, e)
                        showError(if (card) R.string.api_error_card_exception else R.string.api_error_pass_exception)
                        setEnabledUI(true)
                    })
                punchSubscriptions.add(subscription)
            },
            {
                branchDialog = null
                ServerAPI.cancelPendingPunch()
                binding.dialogAuthEditTextPass.text.clear()
            }
        )
        branchDialog = dialog
        dialog.show()
    }

    //エラー表示
    private fun showError(messageID: Int) {
        // The error replaces the status message for 3000 ms, after which the message is shown
        // again; an earlier error's pending restore is dropped.
        binding.textError.text = getText(messageID)
        // The banner and the status message swap visibility, so only one of them shows at a time.
        binding.textError.visibility = View.VISIBLE
        binding.textMessage.visibility = View.INVISIBLE
        audioPlayNo()
        // Removing by the binding.textError token leaves the untagged clock runnable scheduled.
        handler.removeCallbacksAndMessages(binding.textError)
        HandlerCompat.postDelayed(handler, object : Runnable {
            override fun run() {

                binding.textError.visibility = View.INVISIBLE
                binding.textMessage.visibility = View.VISIBLE

            }
        }, binding.textError, 3000)
    }

    /**
     * Same banner, sound and 3000 ms restore as the one-argument overload. The employee name is
     * put directly in front of the message text with no separator.
     */
    private fun showError(messageID: Int, employee_name:String) {
        binding.textError.text = employee_name + getText(messageID)
        binding.textError.visibility = View.VISIBLE
        binding.textMessage.visibility = View.INVISIBLE
        audioPlayNo()
        handler.removeCallbacksAndMessages(binding.textError)
        HandlerCompat.postDelayed(handler, object : Runnable {
            override fun run() {

                binding.textError.visibility = View.INVISIBLE
                binding.textMessage.visibility = View.VISIBLE

            }
        }, binding.textError, 3000)
    }

    //ダイアログ表示 認証
    private fun showDialogAuth() {
        // Opens the auth overlay styled for mPunch_type and clears both fields and the message.
        // This undoes any red color7 error text that processPunchPasswordResponse left from an
        // earlier attempt. For a type outside the four, only the visibility changes.
        binding.viewDialogAuth.visibility = View.VISIBLE
        if (mPunch_type == ServerAPI.PunchType.PunchIn) {
            binding.dialogAuthTitle.setBackgroundColor(getColor( R.color.color4 ))
            binding.dialogAuthTitle.text = getText( R.string.dialog_title_3 )
            binding.dialogButtonAuth.text = getText( R.string.dialog_button_syukkin )
            binding.dialogAuthMessage.text = getText( R.string.dialog_message_1 )
            binding.dialogAuthMessage.setTextColor(getColor(R.color.color4))
            binding.dialogAuthEditTextMail.text.clear()
            binding.dialogAuthEditTextPass.text.clear()
        } else if (mPunch_type == ServerAPI.PunchType.PunchOut) {
            binding.dialogAuthTitle.setBackgroundColor(getColor( R.color.color5 ))
            binding.dialogAuthTitle.text = getText( R.string.dialog_title_4 )
            binding.dialogButtonAuth.text = getText( R.string.dialog_button_taikin )
            binding.dialogAuthMessage.text = getText( R.string.dialog_message_1 )
            binding.dialogAuthMessage.setTextColor(getColor(R.color.color5))
            binding.dialogAuthEditTextMail.text.clear()
            binding.dialogAuthEditTextPass.text.clear()
        }else if (mPunch_type == ServerAPI.PunchType.RestStart) {
            binding.dialogAuthTitle.setBackgroundColor(getColor(R.color.color4))
            binding.dialogAuthTitle.text = getText(R.string.dialog_title_11)
            binding.dialogButtonAuth.text = getText(R.string.button_text_1)
            binding.dialogAuthMessage.text = getText(R.string.dialog_message_1)
            binding.dialogAuthMessage.setTextColor(getColor(R.color.color4))
            binding.dialogAuthEditTextMail.text.clear()
            binding.dialogAuthEditTextPass.text.clear()
        } else if (mPunch_type == ServerAPI.PunchType.RestEnd) {
            binding.dialogAuthTitle.setBackgroundColor(getColor(R.color.color5))
            binding.dialogAuthTitle.text = getText(R.string.dialog_title_12)
            binding.dialogButtonAuth.text = getText(R.string.button_text_2)
            binding.dialogAuthMessage.text = getText(R.string.dialog_message_1)
            binding.dialogAuthMessage.setTextColor(getColor(R.color.color5))
            binding.dialogAuthEditTextMail.text.clear()
            binding.dialogAuthEditTextPass.text.clear()
        }
    }

    //ダイアログ確認
    private fun showDialogYesNo(employee_name:String) {
        // The title differs by mode, while the colour and the message are the same. An empty name
        // leaves only the dialog_message_6 text.
        binding.viewDialogYesNo.visibility = View.VISIBLE
        if (checkedRadioId == R.id.radioButton_card) {
            binding.dialogYesNoTitle.setBackgroundColor(getColor( R.color.color4 ))
            binding.dialogYesNoTitle.text = getText( R.string.dialog_title_1 )
            binding.dialogYesNoMessage.text = employee_name + getText( R.string.dialog_message_6 )
            binding.dialogYesNoMessage.setTextColor(getColor(R.color.color4))
        } else {
            binding.dialogYesNoTitle.setBackgroundColor(getColor( R.color.color4 ))
            binding.dialogYesNoTitle.text = getText( R.string.dialog_title_3 )
            binding.dialogYesNoMessage.text = employee_name + getText( R.string.dialog_message_6 )
            binding.dialogYesNoMessage.setTextColor(getColor(R.color.color4))
        }
    }

    //ダイアログ通知
    private fun showDialogOk(messageID: Int, employee_name:String) {
        // Also hides the auth overlay, so every password-mode success ends up closing it here.
        binding.viewDialogOk.visibility = View.VISIBLE
        binding.viewDialogAuth.visibility = View.INVISIBLE
        // The time is read back from the clock view rather than formatted anew, so the shown time
        // matches the clock. Cutting the last three characters of "yyyy/MM/dd HH:mm:ss" drops
        // ":ss" and keeps hours and minutes.
        val textDatetime: CharSequence = binding.textDatetime.text
        // Both modes colour punch-in and rest start with color4 and color8, and punch-out and rest
        // end with color5 and color9. Rest titles differ by mode: card mode uses dialog_title_9
        // and 10, password mode uses 11 and 12.
        if (checkedRadioId == R.id.radioButton_card) {
            if (mPunch_type == ServerAPI.PunchType.PunchIn) {
                binding.dialogOkTitle.setBackgroundColor(getColor( R.color.color4 ))
                binding.dialogOkTitle.text = getText( R.string.dialog_title_1 )
                binding.dialogOkDatetime.text = textDatetime.subSequence(0, textDatetime.length-3).toString()
                binding.dialogOkMessage.text = employee_name + getText( messageID )
                binding.dialogOkMessage.setTextColor(getColor(R.color.color4))
                binding.imageView3.setColorFilter(getColor(R.color.color8));
            } else if (mPunch_type == ServerAPI.PunchType.PunchOut) {
                binding.dialogOkTitle.setBackgroundColor(getColor( R.color.color5 ))
                binding.dialogOkTitle.text = getText( R.string.dialog_title_2 )
                binding.dialogOkDatetime.text = textDatetime.subSequence(0, textDatetime.length-3).toString()
                binding.dialogOkMessage.text = employee_name + getText( messageID )
                binding.dialogOkMessage.setTextColor(getColor(R.color.color5))
                binding.imageView3.setColorFilter(getColor(R.color.color9));
            } else if (mPunch_type == ServerAPI.PunchType.RestStart) {
                binding.dialogOkTitle.setBackgroundColor(getColor(R.color.color4))
                binding.dialogOkTitle.text = getText(R.string.dialog_title_9)
                binding.dialogOkDatetime.text =
                    textDatetime.subSequence(0, textDatetime.length - 3).toString()
                binding.dialogOkMessage.text = employee_name + getText(messageID)
                binding.dialogOkMessage.setTextColor(getColor(R.color.color4))
                binding.imageView3.setColorFilter(getColor(R.color.color8));
            } else if (mPunch_type == ServerAPI.PunchType.RestEnd) {
                binding.dialogOkTitle.setBackgroundColor(getColor(R.color.color5))
                binding.dialogOkTitle.text = getText(R.string.dialog_title_10)
                binding.dialogOkDatetime.text =
                    textDatetime.subSequence(0, textDatetime.length - 3).toString()
                binding.dialogOkMessage.text = employee_name + getText(messageID)
                binding.dialogOkMessage.setTextColor(getColor(R.color.color5))
                binding.imageView3.setColorFilter(getColor(R.color.color9));
            }
        } else {
            if (mPunch_type == ServerAPI.PunchType.PunchIn) {
                binding.dialogOkTitle.setBackgroundColor(getColor( R.color.color4 ))
                binding.dialogOkTitle.text = getText( R.string.dialog_title_3 )
                binding.dialogOkDatetime.text = textDatetime.subSequence(0, textDatetime.length-3).toString()
                binding.dialogOkMessage.text = employee_name + getText( messageID )
                binding.dialogOkMessage.setTextColor(getColor(R.color.color4))
                binding.imageView3.setColorFilter(getColor(R.color.color8));
            } else if (mPunch_type == ServerAPI.PunchType.PunchOut) {
                binding.dialogOkTitle.setBackgroundColor(getColor( R.color.color5 ))
                binding.dialogOkTitle.text = getText( R.string.dialog_title_4 )
                binding.dialogOkDatetime.text = textDatetime.subSequence(0, textDatetime.length-3).toString()
                binding.dialogOkMessage.text = employee_name + getText( messageID )
                binding.dialogOkMessage.setTextColor(getColor(R.color.color5))
                binding.imageView3.setColorFilter(getColor(R.color.color9));
            } else if (mPunch_type == ServerAPI.PunchType.RestStart) {
                binding.dialogOkTitle.setBackgroundColor(getColor(R.color.color4))
                binding.dialogOkTitle.text = getText(R.string.dialog_title_11)
                binding.dialogOkDatetime.text = textDatetime.subSequence(0, textDatetime.length-3).toString()
                binding.dialogOkMessage.text = employee_name + getText(messageID)
                binding.dialogOkMessage.setTextColor(getColor(R.color.color4))
                binding.imageView3.setColorFilter(getColor(R.color.color8));
            } else if (mPunch_type == ServerAPI.PunchType.RestEnd) {
                binding.dialogOkTitle.setBackgroundColor(getColor(R.color.color5))
                binding.dialogOkTitle.text = getText(R.string.dialog_title_12)
                binding.dialogOkDatetime.text = textDatetime.subSequence(0, textDatetime.length-3).toString()
                binding.dialogOkMessage.text = employee_name + getText(messageID)
                binding.dialogOkMessage.setTextColor(getColor(R.color.color5))
                binding.imageView3.setColorFilter(getColor(R.color.color9));
            }
        }
        // The success sound plays once the overlay has been filled.
        audioPlayYes()
    }

    /**
     * Replaces the reader with a new USBFelica instance opened on this activity, releasing the one
     * held before. Every punch button calls this before startPunch.
     */
    private fun init() {
        mUSBFelica.onDestroy(this)
        mUSBFelica = USBFelica()
        mUSBFelica.onCreate(this)
    }

    /**
     * Locks the main and rest buttons, the radio buttons, the dialog buttons and both text fields
     * while a request is in flight.
     */
    private fun setEnabledUI(isEnabled: Boolean) {
        // The settings, settings-close and exit YES/NO buttons are not in this list, so they stay
        // enabled during a request.
        val views = listOf(binding.buttonTouroku,binding.buttonSyukkin,binding.buttonTaikin,binding.buttonRestStart,binding.buttonRestEnd,binding.radioButtonCard,binding.radioButtonPass,binding.dialogButtonAuth,binding.dialogButtonYes,binding.dialogButtonNo,binding.dialogButtonOk)
        views.forEach{it.isEnabled = isEnabled}

        binding.dialogAuthEditTextMail.isEnabled = isEnabled
        binding.dialogAuthEditTextPass.isEnabled = isEnabled
    }

    /**
     * BranchSelectionRequired is checked before the when, so the picker opens with card set to
     * true. Every other code becomes a confirmation overlay, the NoShift prompt or an error
     * banner. A non-empty name is put in front of the message, and otherwise an empty string or
     * the name-less overload gives the plain text.
     */
    private fun processPunchCardResponse(response: ServerAPI.PunchResponse) {
        if (response.code == ServerAPI.Code.BranchSelectionRequired) {
            showBranchSelection(response, true)
            return
        }
        when (response.code) {
            // PunchInSucceeded, PunchOutSucceeded, NonShiftPunchInSucceeded and both rest
            // successes differ only in the message string given to showDialogOk.
            ServerAPI.Code.PunchInSucceeded -> //窓
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_7, response.employeeName)
                } else
                    showDialogOk(R.string.dialog_message_7, "")
            ServerAPI.Code.NoShift -> {
                // Saved for the YES button, which sends the force punch for this employee.
                mEmployee_Id = response.employeeId
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogYesNo(response.employeeName)
                } else
                    showDialogYesNo("")

            }
            ServerAPI.Code.PunchOutSucceeded ->
                //窓
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_9, response.employeeName)
                } else
                    showDialogOk(R.string.dialog_message_9, "")
            ServerAPI.Code.NonShiftPunchInSucceeded -> //窓
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_8, response.employeeName)
                } else
                    showDialogOk(R.string.dialog_message_8, "")
            // State errors in card mode go to the banner, prefixed with the name when one is
            // present.
            ServerAPI.Code.AlreadyPunchedIn ->
                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_3, response.employeeName)
                } else
                    showError(R.string.main_error_3)
            ServerAPI.Code.NotPunchedIn ->
                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_2, response.employeeName)
                } else
                    showError(R.string.main_error_2)
            //指定された cardId のカードに対応する社員ID、社員名は存在しない
            ServerAPI.Code.NotRegistered -> showError(R.string.main_error_4)
            ServerAPI.Code.CannotPunchOutWhileResting ->
                //休憩中なのに休憩終了を打刻していない（退勤できない）
                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_8, response.employeeName)
                } else
                    showError(R.string.main_error_8)
            ServerAPI.Code.AlreadyResting ->{
                //休憩中なのに休憩開始を打刻している（休憩中に休憩開始できない）
                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_9, response.employeeName)
                } else
                showError(R.string.main_error_9)}
            ServerAPI.Code.NotResting -> {
                //休憩していないのに休憩終了を打刻している（休憩中でないのに休憩終了できない）
                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_10, response.employeeName)
                } else
                showError(R.string.main_error_10)}
            // Failed and any unlisted code both end on the api_error_card_other banner.
            ServerAPI.Code.Failed ->
                //その他の原因で失敗
                showError(R.string.api_error_card_other)

            ServerAPI.Code.RestStartSucceeded -> {
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_10, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_10, "")
                }
            }

            ServerAPI.Code.RestEndSucceeded -> {
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_11, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_11, "")
                }
            }

            // Shows its banner without the employee name, even when the reply carries one.
            ServerAPI.Code.TooManyRests -> {
                showError(R.string.main_error_11)
            }

            else ->
                showError(R.string.api_error_card_other)
        }


    }

    /**
     * Unlike card mode, credential and state errors are written into the auth overlay's message in
     * color7 with the failure sound, and the overlay stays open with its fields. Failed and
     * unlisted codes close the overlay and show the banner. Successes close it through
     * showDialogOk.
     */
    private fun processPunchPasswordResponse(response: ServerAPI.PunchResponse) {
        if (response.code == ServerAPI.Code.BranchSelectionRequired) {
            showBranchSelection(response, false)
            return
        }
        when (response.code) {
            // The message stays red until showDialogAuth resets it on the next password punch.
            ServerAPI.Code.AuthenticationFailed -> {
                //認証されない
                binding.dialogAuthMessage.text = getText(R.string.main_error_7)
                binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                audioPlayNo()
            }

            ServerAPI.Code.PunchInSucceeded -> { //窓
                binding.viewDialogAuth.visibility = View.INVISIBLE
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_7, response.employeeName)
                } else
                    showDialogOk(R.string.dialog_message_7, "")
            }
            ServerAPI.Code.NoShift -> {
                // Saved as in card mode; the auth overlay stays open under the YES/NO prompt.
                mEmployee_Id = response.employeeId
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogYesNo(response.employeeName)
                } else
                    showDialogYesNo("")
            }
            ServerAPI.Code.PunchOutSucceeded -> {
                //窓
                binding.viewDialogAuth.visibility = View.INVISIBLE
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_9, response.employeeName)
                } else
                    showDialogOk(R.string.dialog_message_9, "")
            }
            ServerAPI.Code.NonShiftPunchInSucceeded -> {
                //窓
                binding.viewDialogAuth.visibility = View.INVISIBLE
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_8, response.employeeName)
                } else
                    showDialogOk(R.string.dialog_message_8, "")
            }
            ServerAPI.Code.AlreadyPunchedIn -> {
                if (!response.employeeName.isNullOrEmpty()) {
                    binding.dialogAuthMessage.text =
                        response.employeeName + getText(R.string.main_error_3)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                } else {
                    binding.dialogAuthMessage.text = getText(R.string.main_error_3)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                }

                audioPlayNo()
            }

            ServerAPI.Code.NotPunchedIn -> {
                if (!response.employeeName.isNullOrEmpty()) {
                    binding.dialogAuthMessage.text =
                        response.employeeName + getText(R.string.main_error_2)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                } else {
                    binding.dialogAuthMessage.text = getText(R.string.main_error_2)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                }

                audioPlayNo()
            }

            ServerAPI.Code.CannotPunchOutWhileResting -> {
                //休憩中なのに休憩終了を打刻していない（退勤できない）
                if (!response.employeeName.isNullOrEmpty()) {
                    binding.dialogAuthMessage.text =
                        response.employeeName + getText(R.string.main_error_8)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                } else {
                    showError(R.string.main_error_8)
                    binding.dialogAuthMessage.text = getText(R.string.main_error_8)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                }
                audioPlayNo()
            }

            ServerAPI.Code.AlreadyResting -> {
                //休憩中なのに休憩開始を打刻している（休憩中に休憩開始できない）
                if (!response.employeeName.isNullOrEmpty()) {
                    binding.dialogAuthMessage.text =
                        response.employeeName + getText(R.string.main_error_9)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                } else {
                    binding.dialogAuthMessage.text = getText(R.string.main_error_9)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                }
                audioPlayNo()
            }

            ServerAPI.Code.NotResting -> {
                //休憩していないのに休憩終了を打刻している（休憩中でないのに休憩終了できない）
                if (!response.employeeName.isNullOrEmpty()) {
                    binding.dialogAuthMessage.text =
                        response.employeeName + getText(R.string.main_error_10)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                } else {
                    binding.dialogAuthMessage.text = getText(R.string.main_error_10)
                    binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                }
                audioPlayNo()
            }
            ServerAPI.Code.Failed -> {
                //その他の原因で失敗
                binding.viewDialogAuth.visibility = View.INVISIBLE
                showError(R.string.api_error_pass_other)
            }

            // Rest successes do not hide the auth overlay themselves; showDialogOk does.
            ServerAPI.Code.RestStartSucceeded -> {
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_10, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_10, "")
                }
            }

            ServerAPI.Code.RestEndSucceeded -> {
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_11, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_11, "")
                }
            }

            ServerAPI.Code.TooManyRests -> {
                binding.dialogAuthMessage.text = getText(R.string.main_error_11)
                binding.dialogAuthMessage.setTextColor(getColor(R.color.color7))
                audioPlayNo()
            }

            else -> {
                binding.viewDialogAuth.visibility = View.INVISIBLE
                showError(R.string.api_error_pass_other)
            }
        }
    }

    /**
     * Only NonShiftPunchInSucceeded opens the confirmation; Failed and every other code show the
     * same force error banner.
     */
    private fun processPunchForceResponse(response: ServerAPI.PunchResponse) {
        when (response.code) {
            ServerAPI.Code.NonShiftPunchInSucceeded -> //窓
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_8, response.employeeName)
                } else
                    showDialogOk(R.string.dialog_message_8, "")
            ServerAPI.Code.Failed ->
                //その他の原因で失敗
                showError(R.string.api_error_force_other)
            else ->
                showError(R.string.api_error_force_other)
        }
    }

    /**
     * Reads one card synchronously on the calling thread, which is the main thread when called
     * from startPunch. An unopened reader shows main_error_0 and returns before rfOff. A polling
     * result other than 0 shows main_error_1. On success the IDm bytes become a hex string through
     * Util.toHexString.
     */
    private fun readFelicaIdm() {
        mIdm = ""
        if (!mUSBFelica.opened()) {
            showError(R.string.main_error_0)
            return
        }
        if (mUSBFelica.polling(65535) == 0) {
            mIdm = Util.toHexString(mUSBFelica.idm)
        } else {
            showError(R.string.main_error_1)
        }
        // Runs after every poll, whether it succeeded or not.
        mUSBFelica.rfOff()
    }

    /**
     * Unsubscribes first, so no pending request callback reaches the views after this point. In
     * RxJava a CompositeSubscription that has been unsubscribed also unsubscribes anything added
     * to it later.
     */
    override fun onDestroy() {
        punchSubscriptions.unsubscribe()
        // A null token removes every callback and message, stopping both the clock and any pending
        // banner restore.
        handler.removeCallbacksAndMessages(null)
        branchDialog?.dismiss()
        branchDialog = null
        ServerAPI.cancelPendingPunch()
        mUSBFelica.onDestroy(this)
        super.onDestroy()
    }


    /**
     * Compares scaledDensity with the two ratios xdpi/densityDpi and densityDpi/xdpi. Only when it
     * is more than 0.3 from both does it overwrite density and scaledDensity. The new value is the
     * ratio nearer to the current scaledDensity, rounded up to one decimal.
     */
    private fun overwriteDensity(res: Resources) {
        val displayMetrics = res.displayMetrics
        val xdpi = displayMetrics.xdpi
        val densityDpi = displayMetrics.densityDpi
        // densityDpi / xdpi を小数第1位に切り上げた値
        val newDensity = ceil(densityDpi.toDouble() / xdpi * 10.0) / 10.0
        val deltaA = abs(displayMetrics.scaledDensity - xdpi / densityDpi)
        val deltaB = abs(displayMetrics.scaledDensity - densityDpi / xdpi)
        // どちらの比とも離れている場合のみ密度を補正する
        val deltaThreshold = 0.3f
        // Example: densityDpi 240, xdpi 160 and scaledDensity 3.0 give deltaA about 2.33 and
        // deltaB 1.5, both over 0.3. deltaA is larger, so both fields become 1.5, and on a later
        // call deltaB is 0 and nothing changes.
        if (deltaA > deltaThreshold && deltaB > deltaThreshold) {
            if (deltaA > deltaB) {
                displayMetrics.density = newDensity.toFloat()
                displayMetrics.scaledDensity = newDensity.toFloat()
            } else {
                // Here xdpi/densityDpi is the nearer ratio, rounded up in the same way; xdpi 160
                // and densityDpi 320 give 0.5.
                displayMetrics.density = (ceil(xdpi / densityDpi.toDouble() * 10.0) / 10.0).toFloat()
                displayMetrics.scaledDensity = (ceil(xdpi / densityDpi.toDouble() * 10.0) / 10.0).toFloat()
            }
        }
    }

    /**
     * Every getResources call reapplies the check to this Resources' DisplayMetrics. A corrected
     * value is within 0.1 of its ratio, under the 0.3 threshold, so repeated calls leave it
     * unchanged.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        overwriteDensity(res)
        return res
    }

    /**
     * Each call stops and releases any player left from an earlier call and creates a new one, so
     * a repeated success restarts the sound rather than overlapping it. MediaPlayer.create returns
     * null when it cannot build a player, and the safe calls then skip playback.
     */
    private fun audioPlayYes() {
        if (mpy == null) {
            mpy = MediaPlayer.create(this, R.raw.yes)
            // Makes the hardware volume keys adjust the music stream while this activity is in
            // front.
            volumeControlStream = AudioManager.STREAM_MUSIC
        } else {
            mpy?.stop()
            mpy?.reset()
            mpy?.release()
            mpy = MediaPlayer.create(this, R.raw.yes)
            volumeControlStream = AudioManager.STREAM_MUSIC
        }
        mpy?.start()

        mpy?.setOnCompletionListener { audioStopYes() }
    }

    /**
     * Runs from the completion listener. It leaves mpy null, so the next audioPlayYes takes the
     * create-only branch.
     */
    private fun audioStopYes() {
        mpy?.stop()
        mpy?.reset()
        mpy?.release()
        mpy = null
    }

    /**
     * Same restart-and-release pattern as audioPlayYes, for the failure sound that both the
     * banners and the password-mode error messages trigger.
     */
    private fun audioPlayNo() {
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
        mpn?.setOnCompletionListener { audioStopNo() }
    }

    /**
     * Runs from the completion listener and leaves mpn null for the next audioPlayNo.
     */
    private fun audioStopNo() {
        mpn?.stop()
        mpn?.reset()
        mpn?.release()
        mpn = null
    }
}
