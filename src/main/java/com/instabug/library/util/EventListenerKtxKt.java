/*
 * Wraps an OkHttp event listener factory in the APM listener factory, returning an existing APM
 * factory unchanged so repeated calls never nest wrappers.
 */
package com.instabug.library.util;

import com.instabug.library.apm_okhttp_event_listener.InstabugApmOkHttpEventListener;
import com.instabug.library.transform.TransformationClass;
import com.instabug.library.transform.TransformationMethod;

import okhttp3.EventListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@TransformationClass
public final class EventListenerKtxKt {
    @TransformationMethod
    public static final @NotNull EventListener.Factory wrapInInstabugListenerFactory(@Nullable EventListener.Factory factory) {
        // A null factory fails the instanceof test, so it is wrapped as well.
        return factory instanceof InstabugApmOkHttpEventListener.Factory ? factory : new InstabugApmOkHttpEventListener.Factory(factory);
    }
}
