/*
 * Restricts an Int to the going or leaving punch-type constants.
 */
package com.valravik.arrow_puncher.server

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention.RUNTIME

@IntDef(PUNCH_TYPE_GOING, PUNCH_TYPE_LEAVING)
@Retention(RUNTIME)
annotation class PunchType
