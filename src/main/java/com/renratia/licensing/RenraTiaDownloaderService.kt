package com.renratia.licensing

import com.google.android.vending.expansion.downloader.impl.DownloaderService
import com.renratia.TocaConfiguration

/** The expansion file's download service: the store that serves the file checks this app's licence. */
class RenraTiaDownloaderService : DownloaderService() {
    /**
     * Must be the app's Google Play licensing public key, or the download's licence check cannot
     * verify.
     */
    override fun getPublicKey(): String = TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY
}
