/*
 * Panel families. UNKNOWN means neither the model nor the serial matched.
 */
package com.vellenex.visonicalerts.utils

enum class PanelType {
  PMAX,
  NEO,
  DUALPATH,
  UNKNOWN
}
