/*
 * Adds an InstabugAPMOkhttpInterceptor to an OkHttpClient builder unless one is already there.
 */
@file:TransformationClass
package com.instabug.library.util

import com.instabug.library.apmokhttplogger.InstabugAPMOkhttpInterceptor
import com.instabug.library.transform.TransformationClass
import com.instabug.library.transform.TransformationMethod
import okhttp3.OkHttpClient

@TransformationMethod
fun OkHttpClient.Builder.addInstabugApmInterceptor() {
    // Repeated calls on the same builder therefore add no duplicate interceptor.
    if (this.interceptors().all { it !is InstabugAPMOkhttpInterceptor }) {
        this.addInterceptor(InstabugAPMOkhttpInterceptor())
    }
}
