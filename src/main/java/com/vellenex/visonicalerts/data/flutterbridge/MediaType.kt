/*
 * Names the two kinds of shared media: video and image.
 */
package com.vellenex.visonicalerts.data.flutterbridge

enum class MediaType {
    VIDEO,
    IMAGE;
}
