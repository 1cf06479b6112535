/*
 * Turns a PushMessage into either one readable string or an array of items. Each entry point
 * builds a fresh generator, which picks a data strategy from the panel type. It then runs the
 * strategy's fillData into a new Field collector and formats or copies the collected items.
 */
package com.vellenex.visonicalerts.push

import android.content.Context
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.utils.PanelModelHelper
import com.vellenex.visonicalerts.utils.PanelType

class PushMessageGenerator private constructor(private val pushMessage: PushMessage, private val context: Context) {

    private val pushDataStrategy: PushDataStrategy

    init {
        // Unknown panels are handled with the PowerMaster rules.
        pushDataStrategy = when (PanelModelHelper.getPanelType(pushMessage.panel, pushMessage.panelModel)) {
            PanelType.PMAX -> PowerMasterPushDataStrategy()
            PanelType.NEO -> NeoPspPushDataStrategy()
            PanelType.DUALPATH -> DualPathPushDataStrategy()
            PanelType.UNKNOWN -> PowerMasterPushDataStrategy()
        }
    }

    companion object {
        @JvmStatic
        fun makeDetailedMessage(androidContext: Context, pushMessage: PushMessage): String =
                PushMessageGenerator(pushMessage, androidContext).makeString()

        @JvmStatic
        fun makeDetailedMessageItems(androidContext: Context, pushMessage: PushMessage): Array<PushMessageItem> =
                PushMessageGenerator(pushMessage, androidContext).makeArray()
    }

    private fun makeString(): String {
        val field = Field(context)
        pushDataStrategy.fillData(field, pushMessage)
        // Two items give "Zone: 3;\nUser: 5." and no items give just ".".
        return field.result.joinToString(prefix = "", separator = ";\n", postfix = ".") {
            "${it.name}: ${it.value}"
        }
    }

    private fun makeArray(): Array<PushMessageItem> {
        val field = Field(context)
        pushDataStrategy.fillData(field, pushMessage)
        return field.result.toTypedArray()
    }

    /**
     * Collects items in call order, and a fresh one is made per formatting call so results never
     * mix.
     */
    class Field(private val context: Context) {
        val result = mutableListOf<PushMessageItem>()
        /**
         * The value is stored via toString, so a predicate that lets null through stores the text
         * "null".
         */
        fun <T> field(eventProfile: EventProfile, type: PushMessageItemType, nameId: Int, value: T, show: (T) -> Boolean = {it != null}) {
            if (show(value)) {
                result.add(PushMessageItem(eventProfile, type, context.getString(nameId), value.toString()))
            }
        }
    }
}
