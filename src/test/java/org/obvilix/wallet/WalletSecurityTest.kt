/*
 * Drives WalletSecurityModule through a running MainActivity the way the JS side would, passing a
 * JsHost.Call as each promise and pumping the main looper. Robolectric shadows act as the user,
 * answering the biometric prompt or the document picker, and the shadow KeyguardManager switches
 * device security on and off. Calls that open a prompt or picker settle only after the shadow
 * answers, so the order is call, pump, answer, then settle.
 */
package org.obvilix.wallet

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class WalletSecurityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var host: JsHost
    private lateinit var security: WalletSecurityModule
    /**
     * This is a small backup in the accepted shape: JSON with the expected format tag and a data
     * field.
     */
    private val backup = """{"format":"obvilix-wallet-encrypted","data":"c2VjcmV0"}"""

    @Before
    fun startApp() {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        host = JsHost(activity)
        // This is the instance held by the React context, which lets the rotation test check that
        // it survives.
        security = host.module("WalletSecurity")
    }

    private fun secure(value: Boolean) =
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(value)

    /**
     * Starts an authentication and pumps so the prompt appears, and the returned promise may still
     * be pending.
     */
    private fun authenticate(): JsHost.Call = JsHost.Call().also { security.authenticate("Unlock the wallet", it); host.pump() }

    @Test
    fun authenticateResolvesTrueWhenTheDeviceAccepts() {
        secure(true)
        val call = authenticate()
        // The prompt title is the reason string the caller passed.
        assertEquals("Unlock the wallet", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(true, host.settle(call).value)
    }

    @Test
    fun authenticateRejectsCancelLockMissingActivityBusyAndTimeout() {
        secure(true)
        val cancelled = authenticate()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        assertEquals("E_AUTH_CANCELLED", host.settle(cancelled).code)

        val pending = authenticate()
        // A second request while one is pending is refused at once.
        assertEquals("E_AUTH_BUSY", authenticate().code)
        // Advancing the looper 60 seconds lets the module's timeout reject the waiting prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("E_AUTH_TIMEOUT", pending.code)

        secure(false)
        // Without a secure lock screen, the module refuses before showing any prompt.
        assertEquals("E_AUTH_LOCK", authenticate().code)
        // A paused activity stays current: the module asks to return to the app.
        controller.pause()
        assertEquals("E_AUTH_BUSY", authenticate().code)
        controller.stop().destroy()
        // Once the activity is destroyed, there is none left to prompt on.
        assertEquals("E_AUTH_ACTIVITY", authenticate().code)
    }

    @Test
    fun generateEntropyGivesFreshHex() {
        val first = host.call { security.generateEntropy(it) }.value as String
        // The result must be 64 lowercase hex characters, which is 32 bytes.
        assertTrue(first.matches(Regex("[0-9a-f]{64}")))
        assertNotEquals(first, host.call { security.generateEntropy(it) }.value)
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    fun getLanguageTagAndIsDeviceSecureFollowTheDevice() {
        // The ko-rKR qualifier sets the device locale, and this method returns its tag directly
        // rather than through a promise.
        assertEquals("ko-KR", security.getLanguageTag())
        // The shadow keyguard starts out insecure.
        assertEquals(false, host.call { security.isDeviceSecure(it) }.value)
        secure(true)
        assertEquals(true, host.call { security.isDeviceSecure(it) }.value)
    }

    /** Answers the picker the module opened with a file, or cancels it with null. */
    private fun answerPicker(action: String, file: File?) {
        // Takes the picker intent the module started and answers it with RESULT_OK and a file URI,
        // or with RESULT_CANCELED and no data.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        val result = file?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(activity).receiveResult(started.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    @Test
    fun exportWritesTheBackupWhereThePickerPoints() {
        // The file already holds longer text, so the equality check below proves the old contents
        // are truncated.
        val target = File(activity.cacheDir, "backup.json").apply { writeText("an older, longer backup file") }
        val call = JsHost.Call().also { security.exportEncryptedBackup(backup, it) }
        host.pump()
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, target)
        assertEquals(true, host.settle(call).value)
        assertEquals(backup, target.readText())

        val cancelled = JsHost.Call().also { security.exportEncryptedBackup(backup, it) }
        host.pump()
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, null)
        // A cancelled picker resolves with null and no code instead of rejecting.
        assertNull(host.settle(cancelled).value)
        assertNull(cancelled.code)
    }

    @Test
    fun exportOutlivesARotationWhileThePickerIsOpen() {
        val target = File(activity.cacheDir, "rotated.json")
        val call = JsHost.Call().also { security.exportEncryptedBackup(backup, it) }
        host.pump()
        // Keeps the request, because the answer must reach the recreated activity under the same
        // request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        // Android destroys the activity and creates it again; the picker answers the new one.
        val rotated = controller.recreate().get()
        assertNotSame(activity, rotated)
        shadowOf(rotated).callOnActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertEquals(true, host.settle(call).value)
        assertEquals(backup, target.readText())
        // The same module instance survives the rotation, so its pending promise is the one that
        // settles.
        assertSame(security, host.module("WalletSecurity"))
    }

    @Test
    fun exportRejectsWhatIsNotAnEncryptedBackup() {
        // A 16 KiB data field makes the whole text longer than 16 KiB.
        val oversized = """{"format":"obvilix-wallet-encrypted","data":"${"a".repeat(16 * 1024)}"}"""
        for (contents in listOf("""{"format":"plain"}""", "not json", oversized)) {
            assertEquals("E_FORMAT", host.call { security.exportEncryptedBackup(contents, it) }.code)
        }
        // Rejected contents must never open a picker.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun importReadsThePickedFileUpToSixteenKilobytes() {
        val source = File(activity.cacheDir, "picked.json").apply { writeText(backup) }
        val call = JsHost.Call().also { security.importEncryptedBackup(it) }
        // The first import is still waiting for its picker, so this second one is refused.
        assertEquals("E_BUSY", host.call { security.importEncryptedBackup(it) }.code)
        host.pump()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, source)
        assertEquals(backup, host.settle(call).value)

        // One byte over 16 KiB makes the read fail with E_BACKUP_IO.
        source.writeText("x".repeat(16 * 1024 + 1))
        val large = JsHost.Call().also { security.importEncryptedBackup(it) }
        host.pump()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, source)
        assertEquals("E_BACKUP_IO", host.settle(large).code)
        assertFalse(shadowOf(activity).nextStartedActivityForResult != null)
    }
}
