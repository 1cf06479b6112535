/*
 * Maps a panel's model name, or failing that its serial length, to a PanelType.
 */
package com.vellenex.visonicalerts.utils

import java.util.Locale

object PanelModelHelper {

  fun getPanelType(panelSerial: String?, panelModel: String? = null): PanelType {

    // The model match ignores case, and English casing gives the same result on any device. A null
    // or unlisted model falls through to the serial check.
    panelModel?.lowercase(Locale.ENGLISH)?.let {
      when (it) {
        "bgs210", "bgs220kit", "bgs220box", "ble320" -> return PanelType.DUALPATH
        "hs2016", "hs2016-4", "hs2032", "hs2064", "hs2128", "hs3016", "hs3032", "hs3064", "hs3128", "hs3248" -> return PanelType.NEO
        "powermaster 10", "powermaster 33", "powermaster-33e", "powermaster 10 triple", "powermaster 30", "powermaster 360", "powermaster 360r", "express", "pro", "complete" -> return PanelType.PMAX
      }
    }

    // For example, the serial "123456" has length 6 and gives PMAX. A null serial gives UNKNOWN.
    return when (panelSerial?.length) {
      6 -> PanelType.PMAX
      8 -> PanelType.DUALPATH
      12 -> PanelType.NEO
      else -> PanelType.UNKNOWN
    }
  }
}
