package live.chuangfeng.printrelay

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    @Test
    fun createdServicePostsForegroundNotification() {
        val service = Robolectric.buildService(RelayService::class.java).create().get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("準備中…", n.extras.getString(Notification.EXTRA_TEXT))
    }
}
