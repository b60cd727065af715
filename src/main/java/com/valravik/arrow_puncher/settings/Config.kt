/*
 * Keeps the app's saved settings in the default SharedPreferences, with one entry per Key name,
 * and every property reads or writes that store directly on each access. The store is looked up
 * lazily from context and then kept, so context must be assigned before any property is first
 * used. Setters use apply(), so a new value is visible to later reads at once while the disk write
 * happens in the background.
 */
package com.valravik.arrow_puncher.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object Config {
    /**
     * The constant names themselves are the preference keys, so renaming one makes values saved
     * under the old name unreachable.
     */
    private enum class Key {
        // appで利用する保存情報
        CompanyCode,
        BranchCode,
        MailAddress,
        Token,
        company_id,
        Type,
        PermanentToken
    }

    /**
     * Reading any property before this is set throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    // SharedPreferenceの呼び出し
    private val sharedPreference by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

// --------------------------------------------------------------------------
    // 保存されていなければnull
    var companyCode: String?
        get() = sharedPreference.getString(Key.CompanyCode.name, null)
        set(value) = sharedPreference.edit().putString(Key.CompanyCode.name, value).apply()

    var branchCode: String?
        get() = sharedPreference.getString(Key.BranchCode.name, null)
        set(value) = sharedPreference.edit().putString(Key.BranchCode.name, value).apply()

    var mailAddress: String?
        get() = sharedPreference.getString(Key.MailAddress.name, null)
        set(value) = sharedPreference.edit().putString(Key.MailAddress.name, value).apply()

    /**
     * Assigning null removes the entry, so the getter returns null again rather than an empty
     * string.
     */
    var token: String?
        get() = sharedPreference.getString(Key.Token.name, null)
        set(value) = sharedPreference.edit().putString(Key.Token.name, value).apply()

    // 保存されていなければ「-1」
    var company_id: Int
        get() = sharedPreference.getInt(Key.company_id.name, -1)
        set(value) = sharedPreference.edit().putInt(Key.company_id.name, value).apply()

    /**
     * Shares the -1 default with company_id, so an unset value cannot be told apart from a stored
     * -1.
     */
    var type: Int
        // 保存されていなければ「-1」
        get() = sharedPreference.getInt(Key.Type.name, -1)
        set(value) = sharedPreference.edit().putInt(Key.Type.name, value).apply()

    // 保存されていなければ「null」
    var permanentToken: String?
        get() = sharedPreference.getString(Key.PermanentToken.name, null)
        set(value) = sharedPreference.edit().putString(Key.PermanentToken.name, value).apply()
}
