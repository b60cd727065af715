/*
 * Restricts an Int to the PUNCH_FEATURE_RESTABLE constant for lint checks.
 */
package com.valravik.arrow_puncher.server

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention.RUNTIME

@IntDef(PUNCH_FEATURE_RESTABLE)
@Retention(RUNTIME) annotation class PunchFeatures
