// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.library.transform

/** Marks code that the host's build tooling looks for. */
@Target(AnnotationTarget.FILE, AnnotationTarget.CLASS)
annotation class TransformationClass
