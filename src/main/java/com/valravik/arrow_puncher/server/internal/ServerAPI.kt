/*
 * Wraps the time clock's HTTP JSON API and its socket.io channel in one static companion. Login,
 * token check, logout, punching and card registration each build a payload map, send it through
 * execRpc as a POST with the current token added, and turn the Gson-parsed reply into one of the
 * result enums below. A successful login stores the token and company id in Config and in memory,
 * stamps the company id into the reusable emit templates, and opens a fresh socket that registers
 * on connect. Punches keep their last request in punchSession so a branch choice or a forced
 * punch-in can resend it, and successful punches and card registrations are announced over the
 * socket.
 */
package com.valravik.arrow_puncher.server.internal

import com.valravik.arrow_puncher.server.PUNCH_FEATURE_RESTABLE
import com.valravik.arrow_puncher.server.PunchRequestSession
import com.valravik.arrow_puncher.settings.Config
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import rx.Single

class ServerAPI
{
    companion object
    {
        // registrationEmployee and registrationConfirmation pair the employee last passed to
        // authForRegistration with the token its reply gave; -1 means no employee yet.
        private var registrationEmployee = -1
        private var registrationConfirmation:String? = null
        // Holds the pending punch state that punchAtBranch and forcePunchIn read back;
        // cancelPendingPunch, initToken, cleanup, punchWithCard and punchWithPassword clear it.
        private val punchSession = PunchRequestSession()

        // Reused, mutated emit templates: id and table are parallel arrays, so id[1] here belongs
        // to "Shift" and id[0] in the other two to "Employee"; initToken writes company_id into
        // all three.
        var cuTemplateShift = NodeCURequest(0, arrayOf(1, 0), arrayOf("Company", "Shift"), 0)
        var cuTemplateEmployee = NodeCURequest(0, arrayOf(0), arrayOf("Employee"), 0)
        var cuTemplateCard = NodeCURequest(0, arrayOf(0), arrayOf("Employee"), 0)

        fun cancelPendingPunch()
        {
            punchSession.clear()
        }

        // Restores the in-memory token and company id from Config, for example after a restart,
        // and drops any pending punch through initToken; with Config.token null nothing changes.
        fun reloadToken()
        {
            // トークンが残っていれば、再初期化する
            if(Config.token != null) {
                initToken(Config.token ?: "", Config.company_id, Config.type)
            }
        }
        // The system property timeclock.origin (e.g. http://127.0.0.1:8082) points every URL at
        // that server instead, for runs and tests on this machine.
        val EndPointV2 get() = (System.getProperty("timeclock.origin") ?: "https://timeclock.example") + "/api/punch/"
        val PUNCH_V2 = "punch"
        val LOGIN_V2 = "login"
        val REGISTER_VIEW_V2 = "register_view"
        val REGISTER_CERTIFY_V2 = "register_certify"
        val REGISTER_V2 = "register"
        val LOGOUT_V2 = "logout"
        val TOKEN_VIABLE_V2 = "token_viable"
        // Same origin override as EndPointV2; launch uses it for permanent logins and
        // launchByPermanentToken for relogin.
        val WinLogin get() = (System.getProperty("timeclock.origin") ?: "https://timeclock.example") + "/winlogin/"
        val PERMANENT_RELOGIN = "relogin"

        // Added by execRpc to every payload that has no "token" key; empty before login and after
        // a successful logout.
        var token = ""
        var companyId:Int = 0

        // The pending punch is dropped first, so a branch choice or forced punch-in cannot resend
        // a request built under the previous session. Config and the fields here then get the same
        // values, and the company id is copied into every template so later emits carry the
        // current company.
        private fun initToken(_token:String, _companyId: Int, _breakType:Int)
        {
            cancelPendingPunch()
            Config.token = _token
            Config.company_id = _companyId
            Config.type = _breakType
            token = _token
            companyId = _companyId
            cuTemplateShift.company_id = _companyId
            cuTemplateEmployee.company_id = _companyId
            cuTemplateCard.company_id = _companyId
        }

        // Set by onLoginResponse on each successful login; every emitting path checks
        // ::socket.isInitialized first, since reading it before any login throws.
        lateinit var socket: Socket

        // The payload has no "token" key, so execRpc adds the current one, which is empty before
        // any login. permanent only switches the POST from EndPointV2 + login to WinLogin + login;
        // onLoginResponse reads either reply.
        fun launch(company_code:String, branch_code:String, email:String, password:String, permanent:Boolean): Single<LaunchResponse>
        {
            val request = mutableMapOf<String, Any?>("company_code" to company_code, "branch_code" to branch_code, "mail" to email, "pass" to password)
            return Single.create<LaunchResponse>{ subscriber ->
                execRpc(LOGIN_V2, request, endpoint = if(permanent) WinLogin else EndPointV2).subscribe({
                    subscriber.onSuccess(onLoginResponse(it))
                }, { subscriber.onError(it) })

            }
        }

        fun launchByPermanentToken(permanentToken: String): Single<LaunchResponse>
        {
            // Putting the permanent token under "token" keeps execRpc from replacing it with the
            // session token.
            val request = mutableMapOf<String, Any?>("token" to permanentToken)
            return Single.create<LaunchResponse>{ subscriber ->
                execRpc(PERMANENT_RELOGIN, request, endpoint = WinLogin).subscribe({
                    subscriber.onSuccess(onLoginResponse(it))
                }, { subscriber.onError(it) })

            }
        }

        // Gson parses JSON numbers in an untyped map as Double, which is why every number is
        // tested with is Double. A missing or non-numeric code gives LaunchResult.Unknown, and
        // fromInt maps unlisted codes to Unknown too.
        private fun onLoginResponse(result: Map<String, Any?>): ServerAPI.LaunchResponse
        {
            //LOGIN_V2のレスポンスを解釈する共通関数
            val code = result["code"]
            val status = if(code is Double) LaunchResult.fromInt(code.toInt()) else LaunchResult.Unknown
            val token = result["token"]
            val companyId = result["company_id"]
            val breakType = result["break_type"]
            val permanentToken = result["permanentToken"] as String?

            // break_type is a number whose bit 1 allows rests, as MainActivity reads Config.type.
            val returnValue = LaunchResponse(status, breakType is Double && breakType.toInt() and PUNCH_FEATURE_RESTABLE != 0, permanentToken)

            // The session is stored and the socket opened only when the code is Success and token,
            // company_id and break_type all have the expected types; otherwise the response still
            // reports the status but nothing is stored. E.g. code 0.0, token "abc", company_id
            // 12.0 and break_type 0.0 store company 12 with break type 0.
            if(status == LaunchResult.Success && token is String && companyId is Double && breakType is Double) {
                //成功
                initToken(token, companyId.toInt(), breakType.toInt())
                //Node接続
                // A socket from an earlier login must not go on reconnecting and registering.
                if(::socket.isInitialized) socket.disconnect()
                // The connect handler runs on each connect event, registering with user_id 0 and
                // the companyId current at that moment.
                socket = IO.socket(EndPointNode)
                socket.on(Socket.EVENT_CONNECT){
                    val newRegist = NodeRegistRequest(0, ServerAPI.companyId)
                    execNodeEmit(REGIST, newRegist)
                }
                socket.connect()
            }
            return returnValue
        }

        // Local punch and registration state is cleared before the request, whatever its outcome.
        // The token in memory and in Config is cleared only when the logout call succeeds, so on
        // error the session stays usable.
        fun cleanup(): Single<Unit> {
            // 未完了のpunch状態をクリア
            punchSession.clear()
            registrationConfirmation = null
            val request = hashMapOf<String, Any?>()
            return Single.create<Unit> { subscriber ->
                execRpc(LOGOUT_V2, request).subscribe({
                    token = ""
                    Config.token = null
                    subscriber.onSuccess(Unit)
                }, { subscriber.onError(it) })
            }
        }

        fun checkTokenViability(): Single<Boolean>
        {
            // The saved token is checked; token itself is only loaded by reloadToken afterwards.
            val request = hashMapOf<String, Any?>("token" to Config.token)
            return Single.create<Boolean> { subscriber ->
                execRpc(TOKEN_VIABLE_V2, request).subscribe({
                    val code = it["code"]
                    // A missing or non-numeric code counts as 1, so only an explicit code 0
                    // reports the token as viable; transport failures reach onError rather than
                    // false.
                    val codeInt = if(code is Double) code.toInt() else 1
                    if(codeInt == 0) {
                        subscriber.onSuccess(true)
                    }
                    else {
                        subscriber.onSuccess(false)
                    }
                }, { subscriber.onError(it) })

            }
        }

        // Starting a new punch drops any pending branch or confirmation state before the first
        // request.
        fun punchWithCard(idm:String, type: PunchType): Single<PunchResponse>
        {
            punchSession.clear()
            val request = mutableMapOf<String, Any?>(
                    "punch_type" to type.type,
                    "idm" to idm)
            return executePunch(request)
        }

        fun punchWithPassword(email:String, password: String, type: PunchType): Single<PunchResponse>
        {
            punchSession.clear()
            val request = mutableMapOf<String, Any?>(
                    "punch_type" to type.type,
                    "mail" to email,
                    "pass" to password)
            return executePunch(request)
        }

        // Resends whatever request punchSession.select returns for this branch; when it returns
        // null, a Failed response with employee -1 is returned without any network call.
        fun punchAtBranch(branchId:Int): Single<PunchResponse>
        {
            val request = this.punchSession.select(branchId) ?:
                return Single.just(PunchResponse(Code.Failed, -1, ""))
            return executePunch(request)
        }

        // Same pattern as punchAtBranch, but the stored request is looked up through confirm with
        // the employee id.
        fun forcePunchIn(employee_id: Int): Single<PunchResponse>
        {
            // 前回のrequestを取得
            val request = this.punchSession.confirm(employee_id) ?:
                return Single.just(PunchResponse(Code.Failed, -1, ""))
            return executePunch(request)
        }

        // Captures the session generation before sending. After the reply, remember receives the
        // request, code, employee, confirmation token, branch ids and that generation; a false
        // result becomes an IllegalStateException, so the caller gets an error instead of a
        // result. execRpc inserts "token" into this same map before sending, so the map handed to
        // remember already holds it.
        private fun executePunch(request: MutableMap<String, Any?>): Single<PunchResponse>
        {
            val generation = this.punchSession.generation()
            return execRpc(PUNCH_V2, request).map { it ->
                val code = Code fromInt ((it["code"] as? Number)?.toInt() ?: Code.Unknown.code)
                val employeeId = (it["employee_id"] as? Number)?.toInt() ?: -1
                val employeeName = it["employee_name"] as? String ?: ""
                val branchMaps = (it["branches"] as? List<*>) ?: emptyList<Any>()
                val branches = branchMaps.mapNotNull { branch ->
                    val branchMap = branch as? Map<*, *>
                    val id = (branchMap?.get("branch_id") as? Number)?.toInt()
                    val name = branchMap?.get("branch_name") as? String
                    if (id != null && name != null && id > 0) PunchBranch(id, name) else null
                }

                if (!this.punchSession.remember(
                        request,
                        code.code,
                        employeeId,
                        it["confirmation_token"] as? String,
                        branches.map { it.id },
                        generation)) {
                    throw IllegalStateException("Punch operation was cancelled")
                }


                val shiftId = (it["shift_id"] as? Number)?.toInt()
                // Codes 1 to 5 are the Succeeded values of Code; only those, with a shift id, a
                // positive employee id and an existing socket, are broadcast.
                if(code.code in 1..5 && shiftId != null && employeeId > 0)
                {
                    // emit処理
                    if(::socket.isInitialized)
                    {
                        // A create pair is sent only for an out-of-shift punch-in (type 4) whose
                        // reply has create_shift exactly true; every other broadcast punch sends
                        // updates.
                        if(request["punch_type"] == PunchType.OutOfShiftPunchIn.type && it["create_shift"] == true)
                        {
                            emitPunchCreate(shiftId, employeeId)
                        }
                        else {
                            emitPunchUpdate(shiftId, employeeId)
                        }
                    }
                }
                PunchResponse(code, employeeId, employeeName, branches = branches)
        }.doOnError {
                // The session is cleared on error only while its generation still matches the
                // captured one, so a later operation's state is not wiped by this failure.
                if (this.punchSession.generation() == generation) {
                    this.punchSession.clear()
                }
            }
        }

        // Gson yields JSON arrays as ArrayList, and entries that are not objects are skipped.
        // Missing or mistyped fields become -1, "" and false, and a missing employees list gives
        // an empty array.
        fun fetchRegistrationEmployeeList(): Single<Array<RegistrationEmployeeData>>
        {
            val request = hashMapOf<String, Any?>()
            return Single.create<Array<RegistrationEmployeeData>> { subscriber ->
                execRpc(REGISTER_VIEW_V2, request).subscribe({
                    val employees = it["employees"]
                    val returnValues = ArrayList<RegistrationEmployeeData>()
                    if(employees is ArrayList<*>){
                        employees.forEach {
                            if(it is Map<*, *>)
                            {
                                val employeeId = it["employee_id"]
                                val employeeName = it["employee_name"]
                                val card = it["card"]

                                val data = RegistrationEmployeeData(
                                        if(employeeId is Double) employeeId.toInt() else -1,
                                        employeeName as? String ?: "",
                                        card as? Boolean ?: false
                                )
                                returnValues.add(data)
                            }
                        }
                    }
                    subscriber.onSuccess(returnValues.toTypedArray())
                }, { subscriber.onError(it) })

            }
        }

        // The employee id is recorded before the call so registerCard can match it; a confirmation
        // token is stored only on Success, and stays null when that reply carries no string token.
        fun authForRegistration(employee_id:Int, password: String): Single<RegistrationAuthResult>
        {
            // 未完了の登録状態をクリア
            registrationConfirmation = null
            registrationEmployee = employee_id
            val request = mutableMapOf<String, Any?>( "employee_id" to employee_id,
                                                            "pass" to password)


            return Single.create<RegistrationAuthResult> {subscriber ->
                execRpc(REGISTER_CERTIFY_V2, request).subscribe({
                    val rawCode = it["code"]
                    val code = if(rawCode is Double) RegistrationAuthResult.fromInt(rawCode.toInt()) else RegistrationAuthResult.Unknown
                    when (code) {
                        RegistrationAuthResult.Success -> {
                            // 登録確定トークンを受け取る
                            registrationConfirmation = it["confirmation_token"] as? String
                        }
                        else -> {
                        }
                    }
                    subscriber.onSuccess(code)
                }, { subscriber.onError(it) })
            }
        }

        // The confirmation token is spent here whatever happens: it is sent only if employee_id
        // matches the last authForRegistration, and cleared either way. E.g. after authenticating
        // employee 7, registerCard(8, idm) sends no token and discards 7's, so a following
        // registerCard(7, idm) has none.
        fun registerCard(employee_id: Int, idm:String): Single<RegistrationResult>
        {
            val request = mutableMapOf<String, Any?>()
            // 同じ社員の場合のみtokenを送信
            if(registrationEmployee == employee_id && registrationConfirmation != null)
            {
                request.put("confirmation_token", registrationConfirmation)
            }
            // tokenは一回限り(成否関わらず)
            registrationConfirmation = null
            request.put("employee_id", employee_id)
            request.put("idm", idm)
            return Single.create<RegistrationResult> {subscriber ->
                execRpc(REGISTER_V2, request).subscribe({
                    val code = it["code"]
                    val result = if(code is Double) RegistrationResult.fromInt(code.toInt()) else RegistrationResult.Unknown
                    // 登録した社員のカード状態を通知
                    if(result == RegistrationResult.Success && ::socket.isInitialized) emitCardUpdate(employee_id)
                    subscriber.onSuccess(result)
                }, { subscriber.onError(it) })
            }
        }



        // With timeclock.origin set, the socket uses that origin as given; otherwise port 8082 on
        // the same host, without the /api/punch/ path.
        val EndPointNode get() = System.getProperty("timeclock.origin") ?: "https://timeclock.example:8082"
        // Event names passed to execNodeEmit.
        val REGIST = "regist"
        val UPDATE = "update"
        val CREATE = "create"

        // Shared by execRpc for requests and replies and by execNodeEmit for socket payloads.
        val gson = Gson()
        val http = OkHttpClient()

        // Mutates the shared templates before each emit; execNodeEmit serializes at once, so each
        // event carries the id set just before it.
        private fun emitPunchUpdate(shift_id:Int, employee_id:Int)
        {
            // shiftを更新
            cuTemplateShift.id[1] = shift_id
            execNodeEmit(UPDATE, cuTemplateShift)
            // employeeのステータスを更新
            cuTemplateEmployee.id[0] = employee_id
            execNodeEmit(UPDATE, cuTemplateEmployee)
        }

        // Sends the same two templates as emitPunchUpdate, under CREATE instead of UPDATE.
        private fun emitPunchCreate(shift_id:Int, employee_id: Int)
        {
            // shiftの作成を通知
            cuTemplateShift.id[1] = shift_id
            execNodeEmit(CREATE, cuTemplateShift)
            // employeeのステータスを更新
            cuTemplateEmployee.id[0] = employee_id
            execNodeEmit(CREATE, cuTemplateEmployee)
        }

        // Only the employee id changes; the table stays "Employee" and the company id is the one
        // initToken wrote.
        private fun emitCardUpdate(employee_id: Int)
        {
            cuTemplateCard.id[0] = employee_id
            execNodeEmit(UPDATE, cuTemplateCard)
        }

        // サーバーへのリクエスト送信
        // Singleに囲まれた形でreturnされる
        // メインスレッドで呼び出すと大変なことになる
        private fun execRpc(method:String, payload:MutableMap<String, Any?>,
                            endpoint: String = EndPointV2): Single<Map<String, Any?>>
        {
            // 既に値が存在したら、上書きされてはならない
            if(!payload.containsKey("token"))
                // The token goes in when execRpc is called, not when the Single is subscribed, and
                // it stays in the caller's map.
                payload["token"] = token
            // The HTTP call runs synchronously inside create, on whichever thread subscribes; the
            // HTTP status is not checked, so any body is parsed as a JSON object.
            return Single.create { subscriber ->
                val url = endpoint + method
                val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), gson.toJson(payload))
                val request = Request.Builder().url(url).post(body).build()
                val response = http.newCall(request).execute().body
                // 応答処理
                if (response != null) {
                    val text = response.string()
                    val type = object: TypeToken<Map<String, Any?>>() {}.type
                    subscriber.onSuccess(gson.fromJson<Map<String, Any?>>(text, type))
                }
                else {
                    // A reply without a body yields an empty map, so callers fall back to their
                    // defaults such as Unknown, -1 or false.
                    subscriber.onSuccess(mutableMapOf<String, Any?>())
                }
            }
        }
        // socketio serverへのリクエスト送信
        private fun execNodeEmit(method: String, obj:Any)
        {
            // Goes through a Gson string into org.json's JSONObject so the socket client sends a
            // JSON object; socket must already be initialized.
            socket.emit(method, JSONObject(gson.toJson(obj)))
        }

    }

    data class RegistrationEmployeeData(
        val employee_id:Int,
        val employee_name:String,
        val card:Boolean
    )
    // id and table are index-aligned, and the templates above are shared, so any change to id is
    // seen by the next emit.
    data class NodeCURequest(
        val user_id:Int,
        var id:Array<Int>,
        val table:Array<String>,
        var company_id:Int
    )
    data class NodeRegistRequest(
        val user_id:Int,
        val company_id:Int
    )
    // break_type is already reduced to whether rests are allowed; permanentToken is the string the
    // login reply carried, or null.
    data class LaunchResponse(
        val code:LaunchResult,
        val break_type:Boolean,
        val permanentToken:String?,
    )

    enum class LaunchResult(val code:Int)
    {
        Success(0),
        NotRegistered(1),
        AuthenticationFailed(2),
        Failed(100),
        Unknown(256),
        ;

        companion object
        {
            // Unlisted codes fall back to Unknown, e.g. fromInt(3) gives Unknown.
            infix fun fromInt(value:Int) = LaunchResult.values().firstOrNull { it.code == value } ?: LaunchResult.Unknown
        }
    }

    // type is sent as punch_type; executePunch compares it with OutOfShiftPunchIn's 4 to choose
    // create events.
    enum class PunchType(val type:Int)
    {
        PunchIn(0),
        PunchOut(1),
        RestStart(2),
        RestEnd(3),
        OutOfShiftPunchIn(4),
    }

    // Mirrors the punch reply code; 1 to 5 are the successes executePunch broadcasts, and 256
    // stands for a missing or unmapped code.
    enum class Code(val code:Int)
    {
        NoShift(0),
        NonShiftPunchInSucceeded(1),
        PunchInSucceeded(2),
        PunchOutSucceeded(3),
        RestStartSucceeded(4),
        RestEndSucceeded(5),
        NotRegistered(10),
        AuthenticationFailed(11),
        AlreadyPunchedIn(12),
        NotPunchedIn(13),
        AlreadyResting(14),
        NotResting(15),
        CannotPunchOutWhileResting(16),
        BranchSelectionRequired(20),
        Failed(100),
        TooManyRests(255),
        Unknown(256)
        ;
        companion object
        {
            infix fun fromInt(value:Int) = Code.values().firstOrNull{it.code == value} ?: Unknown
        }
    }
    data class PunchBranch(val id:Int, val name:String)
    // branches defaults to empty; employeeId is -1 when the reply lacks it or no stored request
    // was found.
    data class PunchResponse(val code:Code, val employeeId:Int, val employeeName:String, val branches:List<PunchBranch> = emptyList())

    // Read by authForRegistration; only Success stores a confirmation token.
    enum class RegistrationAuthResult(val code:Int)
    {
        Success(0),
        AuthenticationFailed(1),
        AuthInfoNotServed(2),
        Failed(100),
        Unknown(256)
        ;
        companion object
        {
            infix fun fromInt(value:Int) = RegistrationAuthResult.values().firstOrNull{it.code == value} ?: Unknown
        }
    }

    // Read by registerCard; Success also triggers emitCardUpdate when a socket exists.
    enum class RegistrationResult(val code:Int)
    {
        Success(0),
        AlreadyUsed(1),
        Failed(100),
        Unknown(256)
        ;
        companion object
        {
            infix fun fromInt(value:Int) = RegistrationResult.values().firstOrNull{it.code == value} ?: Unknown
        }
    }

}
