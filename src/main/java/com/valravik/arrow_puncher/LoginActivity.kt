/*
 * Login screen that signs the user in and then opens MainActivity. Each onStart fills the ID
 * fields from Config and tries to resume a session on its own: a stored token is checked on an io
 * thread, and if it is not viable the stored permanent token is used instead. The button path
 * reads the fields, saves or clears the remembered IDs, and sends a full login. Every reply goes
 * through processLoginResponse, and setEnabledUI locks the inputs while a request runs. All
 * requests are held in loginSubscriptions so onDestroy can cancel them, and getResources adjusts
 * the display density each time it is called.
 */
package com.valravik.arrow_puncher

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.valravik.arrow_puncher.databinding.ActivityLoginBinding
import com.valravik.arrow_puncher.databinding.CustomActionbarBinding
import com.valravik.arrow_puncher.server.apiRequestLogin
import com.valravik.arrow_puncher.server.apiRequestPermanentLogin
import com.valravik.arrow_puncher.server.internal.ServerAPI
import com.valravik.arrow_puncher.settings.Config
import kotlin.math.abs
import kotlin.math.ceil
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LoginActivity"
    }

    private lateinit var binding: ActivityLoginBinding
    private lateinit var barBinding: CustomActionbarBinding

    /**
     * Holds every token check and login request so that all of them can be unsubscribed in
     * onDestroy, and no callback touches a destroyed screen.
     */
    private val loginSubscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.enableEdgeToEdge()

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        supportActionBar?.let {
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            barBinding = CustomActionbarBinding.inflate(layoutInflater)
            it.customView = barBinding.root
            barBinding.textviewCustomActionbarTitle.setText(R.string.main_title)
        }

        binding.buttonStart.setOnClickListener {
            startLogin()
        }
    }

    override fun onStart() {
        super.onStart()

        binding.editTextCompanyID.setText(Config.companyCode)
        binding.editTextBranchID.setText(Config.branchCode)
        binding.editTextMail.setText(Config.mailAddress)
        // The remember-ID box starts checked when any one of the three saved values is non-null,
        // because startLogin writes all three only when the box is checked.
        binding.checkboxIdMessage.isChecked =
            Config.companyCode != null || Config.branchCode != null || Config.mailAddress != null

        // Controls left disabled when this screen last passed to MainActivity are usable again.
        setEnabledUI(true)
        val permanentToken = Config.permanentToken

        val token = Config.token
        // With no stored token, the permanent token is tried only if one exists; with neither, the
        // screen waits for the button.
        if (token.isNullOrEmpty()) {
            if (!permanentToken.isNullOrEmpty()) {
                tryPermanentRelogin(permanentToken)
            }
        }
        else {
            // check viability of token
            val subscription = ServerAPI.checkTokenViability()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { viable ->
                        if (viable == true) {
                            // reload token
                            ServerAPI.reloadToken()
                            // ready to pass to MainActivity
                            setEnabledUI(false)
                            // Controls were disabled just before this so they cannot be used
                            // during the switch; onStart enables them again when the user returns
                            // here.
                            startMainActivity()
                        } else {
                            // If the token is not viable and no permanent token is stored, no
                            // message is shown and the user must log in by hand.
                            if (!permanentToken.isNullOrEmpty()) {
                                // try permanent token
                                tryPermanentRelogin(permanentToken)
                            }
                        }
                    },
                    { e ->
                        Log.w(TAG, e)
                        showMessage(R.string.api_error_login_exception)
                        setEnabledUI(true)
                    }
                )
            loginSubscriptions.add(subscription)
        }
    }

    /**
     * Logs in with the stored permanent token and handles the reply the same way as a button
     * login. It enables the UI again on every outcome, including Success, where MainActivity is
     * also being started.
     */
    private fun tryPermanentRelogin(permanentToken: String) {
        val subscription = apiRequestPermanentLogin(permanentToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    processLoginResponse(response)
                    setEnabledUI(true)
                },
                { e ->
                    Log.w(TAG, e)
                    showMessage(R.string.api_error_login_exception)
                    setEnabledUI(true)
                }
            )
        loginSubscriptions.add(subscription)
    }

    private fun startLogin() {

        // Disabling first stops a second tap from sending a duplicate request; the success or
        // error callback enables the controls again.
        setEnabledUI(false)

        val companyCode = binding.editTextCompanyID.text.toString()
        val branchCode = binding.editTextBranchID.text.toString()
        val mailAddress = binding.editTextMail.text.toString()
        val password = binding.editTextPass.text.toString()
        // When this box is checked, the server is asked for a permanent login.
        // processLoginResponse saves any permanentToken that comes back.
        val permanent = binding.checkboxPasswordMessage.isChecked

        // The IDs are saved or cleared before the request is sent, so this happens even when the
        // login fails. The password is never written to Config.
        if (binding.checkboxIdMessage.isChecked) {
            Config.companyCode = companyCode
            Config.branchCode = branchCode
            Config.mailAddress = mailAddress
        }
        else {
            Config.companyCode = null
            Config.branchCode = null
            Config.mailAddress = null
        }

        val subscription = apiRequestLogin(
            companyCode, branchCode, mailAddress, password, permanent
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    processLoginResponse(response)
                    setEnabledUI(true)
                },
                { e ->
                    Log.w(TAG, e)
                    showMessage(R.string.api_error_login_exception)
                    setEnabledUI(true)
                }
            )
        loginSubscriptions.add(subscription)
    }

    override fun onDestroy() {
        // After unsubscribe, any callbacks still pending do not run against the views of this
        // destroyed screen.
        loginSubscriptions.unsubscribe()
        super.onDestroy()
    }

    /**
     * Turns the server's result code into either the move to MainActivity or a red error message,
     * and on Success stores a new permanent token.
     */
    private fun processLoginResponse(response: ServerAPI.LaunchResponse) {

        when (response.code) {
            // A missing code gets its own message, separate from the else branch used for unlisted
            // result values.
            null -> {
                showMessage(R.string.api_error_login_code_other)
            }

            ServerAPI.LaunchResult.Success -> {
                // save permanents
                response.permanentToken?.let {
                    // A Success reply without a permanentToken leaves the one already stored
                    // unchanged.
                    Config.permanentToken = it
                }
                // ready to pass to MainActivity
                startMainActivity()
            }

            ServerAPI.LaunchResult.NotRegistered -> {
                // show message
                showMessage(R.string.api_error_login_code_1)
            }

            ServerAPI.LaunchResult.AuthenticationFailed -> {
                // show message
                showMessage(R.string.api_error_login_code_2)
            }

            ServerAPI.LaunchResult.Failed -> {
                // show message
                showMessage(R.string.api_error_login_code_10)
            }

            else -> {
                // Covers any other LaunchResult value not listed above.
                showMessage(R.string.api_error_login_other)
            }
        }
    }

    private fun setEnabledUI(isEnabled: Boolean) {
        binding.editTextCompanyID.isEnabled = isEnabled
        binding.editTextBranchID.isEnabled = isEnabled
        binding.editTextMail.isEnabled = isEnabled
        binding.editTextPass.isEnabled = isEnabled
        binding.checkboxIdMessage.isEnabled = isEnabled
        binding.checkboxPasswordMessage.isEnabled = isEnabled
        binding.buttonStart.isEnabled = isEnabled
    }

    private fun showMessage(messageId: Int) {
        // The message stays on screen until another one replaces it; a later success does not
        // clear it.
        binding.textMessage.text= getText(messageId)
        binding.textMessage.setTextColor(getColor(R.color.red))
    }

    private fun startMainActivity() {
        val intent: Intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    // Replaces density and scaledDensity when scaledDensity is far from both dpi ratios
    private fun overwriteDensity(res: Resources) {
        val metrics = res.displayMetrics
        // For example, take xdpi 320, densityDpi 480 and scaledDensity 3.0. Then diff0 is about
        // 2.33 (3.0 minus 0.667) and diff1 is 1.5 (3.0 minus 1.5). Both are above 0.30 and diff0
        // is the larger, so the first branch runs.
        val diff0 = abs(metrics.scaledDensity - (metrics.xdpi / metrics.densityDpi))
        val diff1 = abs(metrics.scaledDensity - (metrics.densityDpi / metrics.xdpi))
        if (diff0 > 0.30f && diff1 > 0.30f) {
            if (diff0 > diff1) {
                // The ratio is rounded up to one decimal place: ceil(480/320*10)/10 gives 1.5.
                // Density is then set to match, so dp and sp scale the same way.
                metrics.scaledDensity =
                    ((ceil(metrics.densityDpi.toDouble() / metrics.xdpi * 10) / 10)).toFloat()
                metrics.density = metrics.scaledDensity
            } else {
                metrics.scaledDensity =
                    ((ceil(metrics.xdpi.toDouble() / metrics.densityDpi * 10) / 10)).toFloat()
                metrics.density = metrics.scaledDensity
            }
        }
    }

    override fun getResources(): Resources {
        val res = super.getResources()
        // This runs on every getResources call, and it changes the returned DisplayMetrics in
        // place.
        overwriteDensity(res)
        return res
    }
}
