// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.library.networkv2

object BodyBufferHelper {
    private const val MAX_BODY_SIZE = 1024L * 1024

    fun isMultipartType(contentType: String) = contentType.startsWith("multipart/", ignoreCase = true)

    /** Up to 1 MB; an unknown size (-1) is allowed. */
    fun isBodySizeAllowed(size: Long) = size <= MAX_BODY_SIZE
}
