/*
 * Tests PunchRequestSession by itself. Its clock is injected as a lambda over a mutable field, so
 * expiry is tested by moving a number rather than by waiting. remember keeps a punch, and select
 * (for a branch) or confirm (for an employee) takes it back once; remember also refuses an answer
 * whose generation was read before clear.
 */
package com.valravik.arrow_puncher.server

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class PunchRequestSessionTest {
  private var clock = 0L
  private val session = PunchRequestSession { clock }

  /** Keeps a punch of punchType answered with code for employee 42, offering branches 3 and 5. */
  private fun keep(code: Int, punchType: Int = 0) =
    session.remember(mapOf("idm" to "01", "punch_type" to punchType), code, 42, "ct", listOf(3, 5))

  @Test fun keepsOnlyABranchChoiceOrAnOutOfShiftPunchIn() {
    // Code 20 is kept for any punch type, but code 0 is kept only with punch_type 0.
    for ((code, punchType, kept) in listOf(Triple(20, 1, true), Triple(0, 0, true), Triple(0, 1, false))) {
      keep(code, punchType)
      val request = if (code == 20) session.select(5) else session.confirm(42)
      assertEquals("code $code, punch_type $punchType", kept, request != null)
    }
  }

  @Test fun aKeptRequestExpiresAfterFiveMinutes() {
    for ((code, use) in listOf<Pair<Int, () -> Any?>>(20 to { session.select(5) }, 0 to { session.confirm(42) })) {
      // The clock keeps growing across iterations, but each keep records its own time: 299 999 ms
      // later the punch is still there, and 300 000 ms later it is gone.
      for ((age, kept) in listOf(299_999L to true, 300_000L to false)) {
        keep(code)
        clock += age
        assertEquals("code $code after $age ms", kept, use() != null)
      }
    }
  }

  /**
   * A choice the keep did not offer, branch 9 or employee 7, still uses up the punch, so the right
   * choice after it gets null.
   */
  @Test fun aKeptRequestIsUsedOnceEvenByAWrongChoice() {
    keep(20)
    assertNotNull(session.select(5))
    assertNull(session.select(5))
    keep(20)
    assertNull(session.select(9))
    assertNull(session.select(3))
    keep(0)
    assertNull(session.confirm(7))
    assertNull(session.confirm(42))
  }

  @Test fun anAnswerFromAStaleGenerationIsRefused() {
    val generation = session.generation()
    session.clear()
    // remember returns false for the generation read before clear, and keeps nothing.
    assertFalse(session.remember(mapOf("punch_type" to 0), 20, 42, null, listOf(5), generation))
    assertNull(session.select(5))
  }
}
