/*
 * Exposes InterceptorsServiceLocator's postNetworkLoggingTask as a function that accepts a
 * no-argument callback.
 */
package apm.captor

import com.instabug.apm.di.InterceptorsServiceLocator

internal val PostNetworkLoggingFunction: (() -> Unit) -> Unit
    get() = InterceptorsServiceLocator::postNetworkLoggingTask
