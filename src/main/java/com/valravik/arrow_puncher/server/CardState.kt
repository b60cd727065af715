/*
 * Restricts an Int to the unregistered or registered card-state constants.
 */
package com.valravik.arrow_puncher.server

import androidx.annotation.IntDef

@IntDef(CARD_STATE_UNREGISTERED, CARD_STATE_REGISTERED)
@Retention(
    AnnotationRetention.RUNTIME
)
annotation class CardState
