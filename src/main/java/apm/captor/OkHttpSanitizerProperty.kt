/*
 * Exposes InterceptorsServiceLocator's okHttpSanitizer as a callable reference for this package.
 */
package apm.captor

import com.instabug.apm.di.InterceptorsServiceLocator

internal val OkHttpSanitizerProperty
    get() = InterceptorsServiceLocator::okHttpSanitizer
