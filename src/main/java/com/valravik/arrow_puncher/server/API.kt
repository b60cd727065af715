/*
 * Thin top-level functions that pass each login, punch, card-registration and shutdown request
 * straight to ServerAPI and return its RxJava Single unchanged, so callers don't use ServerAPI
 * directly. The integer constants below feed the IntDef annotations CardState, PunchFeatures and
 * PunchType in this package.
 */
package com.valravik.arrow_puncher.server

import com.valravik.arrow_puncher.server.internal.ServerAPI
import com.fasterxml.jackson.databind.ObjectMapper
import rx.Single

const val CARD_STATE_UNREGISTERED = 0
const val CARD_STATE_REGISTERED = 1

const val PUNCH_FEATURE_NONE = 0
const val PUNCH_FEATURE_RESTABLE = 1

/**
 * These going and leaving values are separate from the ServerAPI.PunchType values that the punch
 * functions below take.
 */
const val PUNCH_TYPE_GOING = 0
const val PUNCH_TYPE_LEAVING = 1

private val objectMapper = ObjectMapper()

/**
 * ログイン
 */
fun apiRequestLogin(companyCode: String, branchCode: String, mail: String, password: String, permanent: Boolean): Single<ServerAPI.LaunchResponse> {
    // Both login paths return ServerAPI.LaunchResponse, so callers can handle a password login and
    // a token login the same way.
    return ServerAPI.launch(companyCode, branchCode, mail, password, permanent)
}

/**
 * 永続トークンでのログイン
 */
fun apiRequestPermanentLogin(permanentToken: String): Single<ServerAPI.LaunchResponse> {
    return ServerAPI.launchByPermanentToken(permanentToken)
}

/**
 * 打刻リクエストの送信(カード)
 */
fun apiRequestPunchCard(idm: String, punchType: ServerAPI.PunchType): Single<ServerAPI.PunchResponse> {
    return ServerAPI.punchWithCard(idm, punchType)
}

/**
 * 打刻リクエストの送信(パスワード)
 */
fun apiRequestPunchPassword(mail: String, password: String, punchType: ServerAPI.PunchType): Single<ServerAPI.PunchResponse> {
    return ServerAPI.punchWithPassword(mail, password, punchType)
}

/**
 * 打刻リクエストの送信(強制打刻)
 */
fun apiRequestPunchForce(employeeId: Int): Single<ServerAPI.PunchResponse> {
    // Only the employee id is sent, with no card idm or password.
    return ServerAPI.forcePunchIn(employeeId)
}

/**
 * カード登録用の従業員一覧を取得する
 */
fun apiRequestViewRegisterCard(): Single<Array<ServerAPI.RegistrationEmployeeData>> {
    return ServerAPI.fetchRegistrationEmployeeList()
}

/**
 * 対象のIDMとIDを送信し、登録するカードを設定させる
 */
fun apiRequestRegisterCard(employeeId: Int, idm: String): Single<ServerAPI.RegistrationResult> {
    return ServerAPI.registerCard(employeeId, idm)
}

/**
 * IDとパスワードを送り、カード登録のための認証リクエストを送る
 */
fun apiRequestCertifyRegisterCard(employeeId: Int, password: String): Single<ServerAPI.RegistrationAuthResult> {
    return ServerAPI.authForRegistration(employeeId, password)
}

/**
 * 終了処理のリクエスト
 */
fun apiRequestClose(): Single<Unit> {
    return ServerAPI.cleanup()
}

/**
 * 複数支店の選択肢の中から、選択された支店からの打刻リクエスト
 */
fun apiRequestPunchBranch(branchId: Int): Single<ServerAPI.PunchResponse> {
    return ServerAPI.punchAtBranch(branchId)
}
