/*
 * Reads the Play install referrer on request and passes four tagged values from it to a listener.
 * onCreate builds the client, and getSub stores the listener and opens the connection. On an OK
 * answer, each value runs from its prefix to the next underscore; any other answer or a disconnect
 * calls the listener with all four null.
 */
package com.renveto.app

import android.app.Application
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

class App : Application() {

    var referrerClient: InstallReferrerClient? = null
    /**
     * Set by getSub and read by the connection callbacks, so a later getSub call replaces the
     * earlier listener.
     */
    var subsListener: SubsListener? = null

    interface SubsListener {
        fun check(sub1: String? = null, sub2: String? = null, sub3: String? = null, sub4: String? = null)
    }

    companion object {
        val SUB_NAME_1 = "hsg1_"
        val SUB_NAME_2 = "hsg2_"
        val SUB_NAME_3 = "hsg3_"
        val SUB_NAME_4 = "hsg4_"
        const val KEY_SUBS = "subs"
    }

    override fun onCreate() {
        super.onCreate()

        referrerClient = InstallReferrerClient.newBuilder(this).build()
    }

    /**
     * This relies on onCreate having built referrerClient first.
     */
    fun getSub(subsListener: SubsListener) {
        this.subsListener = subsListener

        startReferrerConnection()
    }

    private fun startReferrerConnection() {
        referrerClient?.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val referrer = referrerClient?.installReferrer?.installReferrer ?: ""

                        // sub1 starts empty while the others start as "null"; if extraction throws
                        // partway, values already assigned stay and the rest keep these defaults.
                        var sub1 = ""
                        var sub2 = "null"
                        var sub3 = "null"
                        var sub4 = "null"

                        // Without the first prefix nothing is searched, so a referrer holding only
                        // "hsg2_" still yields sub1 "" and the rest "null".
                        if (referrer.contains(SUB_NAME_1)) {
                            try {
                                sub1 = extractSub(referrer, SUB_NAME_1)
                                sub2 = extractSub(referrer, SUB_NAME_2)
                                sub3 = extractSub(referrer, SUB_NAME_3)
                                sub4 = extractSub(referrer, SUB_NAME_4)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        subsListener?.check(sub1, sub2, sub3, sub4)
                    }
                    else -> {
                        // Called with no arguments, so all four values arrive as null.
                        subsListener?.check()
                    }
                }
                // Whatever the answer, the connection is ended once the check is made.
                referrerClient?.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
                subsListener?.check()
            }
        })
    }

    // Returns the text between the last occurrence of name and the next "_".
    private fun extractSub(referrer: String, name: String) : String {
        if (!referrer.contains(name)) {
            return "null"
        }

        var indexStart = referrer.lastIndexOf(name)
        var indexEnd = indexStart + name.length
        val result = referrer.substring(indexEnd)

        indexStart = indexEnd
        // With no "_" after the prefix, indexOf gives -1, the end lands before the start and
        // substring throws. Example: "hsg1_abc_hsg2_d_" gives "abc" for "hsg1_".
        indexEnd = indexStart + result.indexOf("_")

        return referrer.substring(indexStart, indexEnd)
    }

}
