/*
 * Defines a closed set of notification kinds as singleton objects in four sealed families:
 * pre-soft-lock, soft-lock, countdown and general. Each object fixes a name text, an action
 * string, an optional request code and an order. The first three of these fill the members
 * overridden from h_2. Because every family is sealed, a `when` over NotificationType or over one
 * family can be exhaustive without an else branch.
 */
package org.tordanor.tordanor.manager.notifications

import Rg.h_2

/**
 * Every action string below is distinct, but request codes are not: all five SoftLock objects
 * share 16. Of the shown values, only action tells the objects apart. As data objects, each one's
 * toString returns its object name, such as After5Minutes, not the name text.
 */
sealed class NotificationType(
    override val name: String,
    override val action: String,
    override val requestCode: Int?,
    open val order: Int? = null,
) : h_2 {

    /**
     * Holds four steps ordered 0 to 3, with request codes 28 to 31 in the same sequence.
     */
    sealed class PreSoftLock(
        name: String,
        action: String,
        requestCode: Int,
        order: Int
    ) : NotificationType(name, action, requestCode, order) {

        data object After5Minutes : PreSoftLock(
            order = 0,
            name = "Almost there…",
            action = "ACTION_5_MIN",
            requestCode = 28
        )

        data object After20Minutes : PreSoftLock(
            order = 1,
            name = "Parent approved! \uD83D\uDC4D",
            action = "ACTION_20_MIN",
            requestCode = 29
        )

        data object After1Hour : PreSoftLock(
            order = 2,
            name = "Let’s do this together! \uD83D\uDCAA",
            action = "ACTION_60_MIN",
            requestCode = 30
        )

        data object After24Hours : PreSoftLock(
            order = 3,
            name = "Let us help you bring out the best in your little one! \uD83D\uDC9A",
            action = "ACTION_24_H",
            requestCode = 31
        )
    }

    sealed class SoftLock(
        name: String,
        action: String,
        requestCode: Int,
        order: Int
    ) : NotificationType(name, action, requestCode, order) {

        data object TimerFirst : SoftLock(
            order = 0,
            name = "FREE activities for you! \uD83E\uDD70",
            action = "action_softlock_active",
            requestCode = 16
        )

        data object TimerSecond : SoftLock(
            order = 1,
            name = "Encourage words and sounds for FREE! \uD83D\uDCAA",
            action = "action_softlock_active_second",
            requestCode = 16
        )

        data object TimerThird : SoftLock(
            order = 2,
            name = "Warning! ⚠\uFE0F",
            action = "action_softlock_active_third",
            requestCode = 16
        )

        data object TimerFourth : SoftLock(
            order = 3,
            name = "Our latest 5-star review \uD83E\uDD29",
            action = "action_softlock_active_fourth",
            requestCode = 16
        )

        data object TimerFifth : SoftLock(
            order = 4,
            name = "Together, we can do it! \uD83E\uDD70",
            action = "action_softlock_active_fifth",
            requestCode = 16
        )
    }

    /**
     * Unlike the other families, requestCode here is nullable and defaults to null, which lets
     * Offer have no request code.
     */
    sealed class Countdown(
        name: String,
        action: String,
        requestCode: Int? = null,
        order: Int,
    ) : NotificationType(name, action, requestCode, order) {

        data object Offer : Countdown(
            order = 0,
            name = "Lucky you! \uD83C\uDF40",
            action = "ACTION_OFFER",
            requestCode = null
        )

        data object Countdown10 : Countdown(
            order = 1,
            name = "10 MINUTES left! ⏳",
            action = "ACTION_10_UNTIL",
            requestCode = 35
        )


        data object Countdown5 : Countdown(
            order = 2,
            name = "5 MINUTES left! \uD83D\uDE80",
            action = "ACTION_5_UNTIL",
            requestCode = 36
        )


        data object Countdown1 : Countdown(
            order = 3,
            name = "60 SECONDS left! \uD83C\uDF1F",
            action = "ACTION_1_UNTIL",
            requestCode = 37
        )
    }


    sealed class General(
        name: String,
        action: String,
        requestCode: Int,
        order: Int,
    ) : NotificationType(name, action, requestCode, order) {

        data object Reminders : General(
            order = 0,
            name = "Time for Speech Blubs!",
            action = "ACTION_REMINDERS",
            requestCode = 46
        )
    }
}
