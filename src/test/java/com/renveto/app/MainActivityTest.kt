package com.renveto.app

import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val token get() = FirebaseInstanceId.getInstance().instanceId.result?.token
    private val tracker get() = "http://tracker.example/wap_fast.php?e=YOUR_CAMPAIGN_KEY&pub_id=$token&site="

    @Test
    fun linkLoadsTrackerAndSavesSubs() {
        val activity = Launch.start("renveto://open/hsg1_aa_hsg2_bb_hsg3_cc_hsg4_dd_")
        assertEquals(tracker + "aa.bb.cc.dd", Launch.url(activity))
        assertEquals("aa.bb.cc.dd", activity.getSharedPreferences("appPrefs", 0).getString(App.KEY_SUBS, null))
    }
}
