/*
 * React Native native module that confirms the user with the device screen lock, generates random
 * hex entropy, reports the locale, and saves or loads encrypted backup files through the system
 * file picker. Authentication and document requests share one busy rule: each is refused while
 * either is pending, and the pending Promise is held in a field until it is settled. Results from
 * other activities arrive through one activity listener, which uses the request code to choose the
 * branch. File reads and writes run on a single background thread, and the Promise is then settled
 * back on the main thread. A 60-second timeout rejects an authentication that is never answered.
 */
package org.obvilix.wallet

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.Executors

class WalletSecurityModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Runs the authentication timeout and carries file results back to the main thread, where the
     * Promise fields are read and cleared.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var authenticationPromise: Promise? = null
    private var authenticationPrompt: BiometricPrompt? = null
    /**
     * Non-null only while the confirm-credential screen from API levels below 30 is open, so the
     * listener can link its result to the attempt that started it.
     */
    private var legacyAuthenticationId: Long? = null

    /**
     * Clears the promise before cancelling the prompt, so the error callback that the cancel may
     * trigger reaches finishAuthentication, finds no promise and does nothing.
     */
    private val authenticationTimeout = Runnable {
        val promise = authenticationPromise ?: return@Runnable
        authenticationPromise = null
        authenticationPrompt?.cancelAuthentication()
        authenticationPrompt = null
        reactApplicationContext.currentActivity?.finishActivity(CONFIRM_DEVICE_CREDENTIAL_REQUEST)
        promise.reject("E_AUTH_TIMEOUT", "Device authentication timed out.")
    }

    /**
     * Raised by one for each attempt, and each prompt callback keeps the value that was current
     * when it started, so late callbacks are ignored.
     */
    private var authenticationId = 0L
    private var documentPromise: Promise? = null
    private var exportContents: String? = null
    private val documentExecutor = Executors.newSingleThreadExecutor()

    fun finishAuthentication(success: Boolean, id: Long) {
        // Ignore results that belong to an earlier, already finished attempt.
        if (id != authenticationId) return
        // Null when the timeout or invalidate has already settled this attempt.
        val promise = authenticationPromise ?: return
        authenticationPromise = null
        authenticationPrompt = null
        mainHandler.removeCallbacks(authenticationTimeout)
        if (success) promise.resolve(true)
        else promise.reject("E_AUTH_CANCELLED", "Device authentication was cancelled.")
    }

    private val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity, requestCode: Int, resultCode: Int, data: Intent?,
        ) {
            if (requestCode == CONFIRM_DEVICE_CREDENTIAL_REQUEST) {
                // A confirm-credential result is ignored when no legacy attempt is pending.
                val id = legacyAuthenticationId ?: return
                legacyAuthenticationId = null
                finishAuthentication(resultCode == Activity.RESULT_OK, id)
                return
            }

            if (requestCode != CREATE_BACKUP_REQUEST && requestCode != IMPORT_BACKUP_REQUEST) return
            val promise = documentPromise ?: return
            // The export text is taken and cleared before any branch, so it is not kept after the
            // picker returns.
            val contents = exportContents
            exportContents = null
            val uri = data?.data
            // A cancelled picker resolves with null instead of rejecting.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                documentPromise = null
                promise.resolve(null)
                return
            }

            documentExecutor.execute {
                try {
                    val resolver = reactApplicationContext.contentResolver
                    val resolved = if (requestCode == CREATE_BACKUP_REQUEST) {
                        // Mode "wt" truncates the file, so a shorter backup leaves no old bytes at
                        // the end; contents is set only by exportEncryptedBackup for this request
                        // code.
                        resolver.openOutputStream(uri, "wt")?.use { stream ->
                            stream.write(contents!!.toByteArray(Charsets.UTF_8))
                        } ?: throw IllegalStateException("Cannot open output")
                        // The save branch resolves true, and the import branch resolves the file
                        // text.
                        true
                    } else {
                        resolver.openInputStream(uri)?.use { stream ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(2048)
                            while (true) {
                                val read = stream.read(buffer)
                                if (read < 0) break
                                // Checks the size before writing. Example: with 16000 bytes
                                // buffered and 2048 more read, 18048 > 16384, so the read stops
                                // and the call rejects with E_BACKUP_IO.
                                if (output.size() + read > MAX_BACKUP_BYTES) {
                                    throw IllegalArgumentException("File too large")
                                }
                                output.write(buffer, 0, read)
                            }
                            // Java's String constructor replaces malformed UTF-8 sequences and
                            // does not throw.
                            String(output.toByteArray(), Charsets.UTF_8)
                        } ?: throw IllegalStateException("Cannot open input")
                    }

                    // Settle only if the promise was not already settled or replaced meanwhile.
                    mainHandler.post {
                        if (documentPromise === promise) {
                            documentPromise = null
                            promise.resolve(resolved)
                        }
                    }
                } catch (_: Exception) {
                    mainHandler.post {
                        if (documentPromise === promise) {
                            documentPromise = null
                            promise.reject("E_BACKUP_IO", "Unable to read or save the wallet backup file.")
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered once here and removed in invalidate.
     */
    init {
        context.addActivityEventListener(listener)
    }

    override fun getName(): String = "WalletSecurity"

    /**
     * Runs synchronously on the JS thread and returns the BCP 47 tag of the first configured
     * locale, such as "en-US".
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getLanguageTag(): String =
        reactApplicationContext.resources.configuration.locales[0].toLanguageTag()

    @ReactMethod
    fun isDeviceSecure(promise: Promise) {
        val keyguard = reactApplicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        promise.resolve(keyguard.isDeviceSecure)
    }

    @ReactMethod
    fun authenticate(title: String, promise: Promise) {
        val activity = reactApplicationContext.currentActivity as? FragmentActivity
        if (activity == null) {
            promise.reject("E_AUTH_ACTIVITY", "Unable to open the authentication screen.")
            return
        }

        activity.runOnUiThread {
            // Only one authentication or picker can run at a time, and only while the activity is
            // in the foreground.
            if (authenticationPromise != null || legacyAuthenticationId != null || documentPromise != null ||
                !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                promise.reject("E_AUTH_BUSY", "Return to the app and authenticate again.")
                return@runOnUiThread
            }
            val keyguard = reactApplicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (!keyguard.isDeviceSecure) {
                promise.reject("E_AUTH_LOCK", "Set up an Android screen lock first.")
                return@runOnUiThread
            }

            // The new id makes callbacks from any earlier attempt stale.
            val id = ++authenticationId
            authenticationPromise = promise
            // Scheduled before the UI launches; a launch failure goes through
            // finishAuthentication, which removes it again.
            mainHandler.postDelayed(authenticationTimeout, AUTHENTICATION_TIMEOUT_MS)
            try {
            // AndroidX BiometricPrompt accepts BIOMETRIC_STRONG combined with DEVICE_CREDENTIAL
            // only from API 30, so older devices use the keyguard intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val prompt = BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            finishAuthentication(true, id)
                        }

                        // Every error, including a user cancel, rejects with E_AUTH_CANCELLED.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            finishAuthentication(false, id)
                        }
                    },
                )
                authenticationPrompt = prompt
                // The title is cut to 100 characters, and no negative button is set because the
                // device credential is allowed.
                prompt.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title.take(100))
                        .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                        )
                        .setConfirmationRequired(true)
                        .build(),
                )
            } else {
                // Returns null when no secure lock is set, and that case goes to the catch below.
                val intent = keyguard.createConfirmDeviceCredentialIntent(
                    title.take(100),
                    reactApplicationContext.getString(R.string.wallet_authorization_reason),
                ) ?: throw IllegalStateException("Device credential unavailable")
                // Set before the activity starts, so the listener can match its result.
                legacyAuthenticationId = id
                activity.startActivityForResult(intent, CONFIRM_DEVICE_CREDENTIAL_REQUEST)
            }
            } catch (_: Exception) {
                // The id is still current here, so this rejects the promise and removes the
                // timeout.
                legacyAuthenticationId = null
                finishAuthentication(false, id)
            }
        }
    }

    /**
     * Settles any pending promise with E_CLOSED, and shutdownNow stops queued file jobs. Any
     * result posted later finds documentPromise null and is dropped.
     */
    override fun invalidate() {
        mainHandler.removeCallbacks(authenticationTimeout)
        authenticationPromise?.reject("E_CLOSED", "Authentication ended.")
        authenticationPromise = null
        authenticationPrompt?.cancelAuthentication()
        authenticationPrompt = null
        reactApplicationContext.removeActivityEventListener(listener)
        documentPromise?.reject("E_CLOSED", "The operation ended.")
        documentPromise = null
        exportContents = null
        documentExecutor.shutdownNow()
        super.invalidate()
    }

    @ReactMethod
    fun generateEntropy(promise: Promise) {
        // 32 random bytes give 64 hex characters.
        val bytes = ByteArray(32)
        try {
            SecureRandom().nextBytes(bytes)
            // Masking with 0xFF makes a negative byte such as -1 format as "ff" rather than a
            // sign-extended value.
            promise.resolve(bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) })
        } catch (_: Exception) {
            promise.reject("E_SECURE_RANDOM", "Android secure random generation failed")
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Shared by save and load. It claims documentPromise and stores the export text, and then the
     * listener completes the work when the picker returns.
     */
    private fun openDocument(
        intent: Intent,
        code: Int,
        promise: Promise,
        contents: String? = null,
    ) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("E_BUSY", "Unable to open the file picker.")
            return
        }
        activity.runOnUiThread {
            // The promise is claimed here, on the UI thread like authenticate's busy check and
            // before the picker opens, so a second request is rejected as busy.
            if (documentPromise != null || authenticationPromise != null) {
                promise.reject("E_BUSY", "Unable to open the file picker.")
                return@runOnUiThread
            }
            documentPromise = promise
            exportContents = contents
            try {
                // Starting the activity can throw, for example when no picker can handle the
                // intent, and this releases the claim.
                activity.startActivityForResult(intent, code)
            } catch (_: Exception) {
                documentPromise = null
                exportContents = null
                promise.reject("E_PICKER", "Unable to open the file picker.")
            }
        }
    }

    @ReactMethod
    fun exportEncryptedBackup(contents: String, promise: Promise) {
        try {
            // The size is counted in UTF-8 bytes, which matches the import limit. A failed
            // require, invalid JSON or a missing "format" field all end in E_FORMAT.
            require(contents.toByteArray(Charsets.UTF_8).size <= MAX_BACKUP_BYTES)
            require(JSONObject(contents).getString("format") == "obvilix-wallet-encrypted")
        } catch (_: Exception) {
            promise.reject("E_FORMAT", "Only encrypted wallet files can be saved.")
            return
        }
        openDocument(
            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/json"
                // Only a suggested name, which the user can change in the picker.
                putExtra(Intent.EXTRA_TITLE, "ObviLix-Wallet-Backup.rsatwallet")
            },
            CREATE_BACKUP_REQUEST,
            promise,
            contents,
        )
    }

    @ReactMethod
    fun importEncryptedBackup(promise: Promise) {
        openDocument(
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Any MIME type can be chosen here; only the size is limited, while reading.
                type = "*/*"
            },
            IMPORT_BACKUP_REQUEST,
            promise,
        )
    }

    /**
     * The request codes tell results apart in the shared listener; MAX_BACKUP_BYTES is 16384.
     */
    private companion object {
        const val MAX_BACKUP_BYTES = 16 * 1024
        const val CREATE_BACKUP_REQUEST = 51781
        const val IMPORT_BACKUP_REQUEST = 51782
        const val CONFIRM_DEVICE_CREDENTIAL_REQUEST = 51783
        const val AUTHENTICATION_TIMEOUT_MS = 60_000L
    }
}
