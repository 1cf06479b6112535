/*
 * Callback that receives shared media as string values, with an optional name and its kind.
 */
package com.vellenex.visonicalerts.data.flutterbridge

interface OnMediaShareListener {
    fun onMediaShare(values: List<String>, name: String?, mediaType: MediaType)
}
