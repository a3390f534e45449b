// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.library.map

interface Mapper<From, To> {
    fun map(from: From): To
}
