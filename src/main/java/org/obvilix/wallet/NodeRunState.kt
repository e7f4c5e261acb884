/*
 * A marker file written by begin and removed by finish lets interrupted report that an earlier run
 * never finished.
 */
package org.obvilix.wallet

import android.util.AtomicFile
import org.json.JSONObject
import java.io.File

internal object NodeRunState {
    private fun marker(data: File) = File(data, "android-running.json")

    fun interrupted(data: File) = RecoveryMetadata.exists(marker(data))

    fun begin(data: File) {
        RecoveryMetadata.write(marker(data), JSONObject().put("version", 1))
    }

    fun finish(data: File) {
        AtomicFile(marker(data)).delete()
    }
}
