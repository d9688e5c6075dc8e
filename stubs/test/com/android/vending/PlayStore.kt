// Stand-in for the Play Store's install-referrer service, which these machines lack: installs in the
// Robolectric host a Play Store whose service answers with the referrer it was given.
package com.android.vending

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

class PlayStore(private val referrer: String) : IGetInstallReferrerService.Stub() {
    /**
     * Only the referrer is filled in and the request is ignored. The Play Store's service also
     * sends click and install-begin times, which read as zero here.
     */
    override fun c(request: Bundle?) = Bundle().apply { putString("install_referrer", referrer) }

    companion object {
        private val SERVICE = ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

        fun install(app: Application, referrer: String) {
            val packageManager = shadowOf(app.packageManager)
            packageManager.installPackage(PackageInfo().apply {
                packageName = SERVICE.packageName
                versionCode = 80837300
            })
            packageManager.addServiceIfNotPresent(SERVICE)
            packageManager.addIntentFilterForService(SERVICE,
                IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
            shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, PlayStore(referrer))
            // On a device, unbinding reports no disconnect.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        }
    }
}
