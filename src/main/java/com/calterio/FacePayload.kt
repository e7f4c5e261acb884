/*
 * Declares one module-internal Long constant, 100, named as a face detection throttle in
 * milliseconds.
 */
package com.calterio

internal const val DEFAULT_FACE_DETECTION_THROTTLE_MS = 100L
