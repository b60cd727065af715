/*
 * Holds at most one pending punch request, so that a punch the server answered with
 * branch-selection-required, or with no-shift for a punch-in, can be resent within 300 seconds.
 * remember stores the request, and then select or confirm uses it once, adding branch_id or an
 * employee_id with an out-of-shift punch-in type. Both clear the session whether or not they
 * succeed. Every method is synchronized on the instance, and a revision counter bumped by each
 * clear lets callers pass generation() to remember so that stale results are dropped.
 */
package com.valravik.arrow_puncher.server

import com.valravik.arrow_puncher.server.internal.ServerAPI

/** Keeps a short-lived pending punch request for branch selection or confirmation. */
internal class PunchRequestSession(
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private var pending: Map<String, Any?>? = null
    private var employeeId = -1
    private var responseCode = -1
    private var branchIds = emptyList<Int>()
    private var expiresAt = 0L
    private var revision = 0L
    @Synchronized fun generation(): Long = revision
    @Synchronized fun clear() {
        revision++
        pending = null
        employeeId = -1
        responseCode = -1
        branchIds = emptyList()
    }

    @Synchronized fun remember(
        request: Map<String, Any?>,
        code: Int,
        employee: Int,
        confirmation: String?,
        branches: List<Int>,
        expectedGeneration: Long = revision,
    ): Boolean {
        // Example: generation() returned 4, then a select cleared the session (revision is now 5).
        // remember with expectedGeneration 4 stores nothing and returns false.
        if (expectedGeneration != revision) return false
        clear()
        // Any other code leaves the session cleared and still returns true.
        if (code != ServerAPI.Code.BranchSelectionRequired.code && (code != ServerAPI.Code.NoShift.code || request["punch_type"] != ServerAPI.PunchType.PunchIn.type)) return true
        pending = request.toMutableMap().apply {
            confirmation?.let { this["confirmation_token"] = it }
        }
        employeeId = employee
        responseCode = code
        branchIds = branches.toList()
        // now() is in milliseconds, so 300_000 gives a 5-minute window.
        expiresAt = now() + 300_000L
        return true
    }
    @Synchronized fun select(branchId: Int): MutableMap<String, Any?>? {
        val source = pending
        val selectable = source != null &&
            responseCode == ServerAPI.Code.BranchSelectionRequired.code &&
            branchId in branchIds &&
            now() < expiresAt
        clear()
        return selectable.takeIf { it }?.let { source?.toMutableMap()?.apply { this["branch_id"] = branchId } }
    }

    @Synchronized fun confirm(employee: Int): MutableMap<String, Any?>? {
        val source = pending
        val confirmable = source != null &&
            responseCode == ServerAPI.Code.NoShift.code &&
            employee == employeeId &&
            now() < expiresAt
        clear()
        return confirmable.takeIf { it }?.let {
            source?.toMutableMap()?.apply {
                this["employee_id"] = employee
                this["punch_type"] = ServerAPI.PunchType.OutOfShiftPunchIn.type
            }
        }
    }
}
