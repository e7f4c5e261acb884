package org.obvilix.wallet

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainActivityStartsTheAppWithItsModules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application as MainApplication
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals("ObvilixWallet", activity.reactActivityDelegate.mainComponentName)
        val context = app.reactHost.currentReactContext!!
        assertTrue(context.getNativeModule("WalletSecurity") is WalletSecurityModule)
        assertTrue(context.getNativeModule("FullNode") is FullNodeModule)
        assertEquals(activity, context.currentActivity)
        assertEquals("Confirm it is you to use the wallet.", app.getString(R.string.wallet_authorization_reason))
    }
}
