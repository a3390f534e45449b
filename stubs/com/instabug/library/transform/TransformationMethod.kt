// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.library.transform

/** Marks a method that the host's build tooling looks for. */
@Target(AnnotationTarget.FUNCTION)
annotation class TransformationMethod
