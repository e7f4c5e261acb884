package org.obvilix.wallet

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Robolectric's lstat answers a missing path with an empty stat; a device fails with ENOENT,
 * which NodeFiles.remove relies on.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DeviceLinux : ShadowLinux() {
    @Implementation
    override fun lstat(path: String): StructStat {
        if (!Files.exists(Paths.get(path), LinkOption.NOFOLLOW_LINKS)) throw ErrnoException("lstat", OsConstants.ENOENT)
        return super.lstat(path)
    }
}
