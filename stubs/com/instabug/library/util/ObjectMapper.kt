// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.library.util

import org.json.JSONObject

object ObjectMapper {
    @JvmStatic
    fun toJson(map: Map<String, String>) = JSONObject(map)
}
