package live.chuangfeng.printrelay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestoreApiTest {
    private val app = TestEnv.app()
    private val stub = TestEnv.stub

    /** Sets the tokens that FirestoreApi holds in memory, as a new process (null) or forged ones. */
    private fun holdToken(token: String?, refresh: String? = null) {
        for ((field, value) in listOf("idToken" to token, "refreshToken" to refresh, "expiresAt" to 0L)) {
            FirestoreApi::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
    }

    @Test
    fun anonymousAccountIsMadeOnceRefreshedBeforeItExpiresAndReusedAfterRestart() {
        holdToken(null)
        val signUps = stub.signUps
        val refreshes = stub.refreshes
        assertTrue(FirestoreApi.ensureAuth(app))
        assertTrue(FirestoreApi.ensureAuth(app))
        assertEquals(signUps + 1, stub.signUps)

        holdToken(null)
        assertTrue(FirestoreApi.ensureAuth(app))
        assertEquals(signUps + 1, stub.signUps)
        assertEquals(refreshes, stub.refreshes)

        val sp = app.getSharedPreferences("relay_auth", 0)
        sp.edit().putLong("expires_at", System.currentTimeMillis() + 30_000).commit()
        holdToken(null)
        assertTrue(FirestoreApi.ensureAuth(app))
        assertEquals(refreshes + 1, stub.refreshes)
        assertEquals(signUps + 1, stub.signUps)
        assertTrue(sp.getLong("expires_at", 0) > System.currentTimeMillis() + 3_000_000)
        assertEquals(3, FirestoreApi.fetchRecentOrders(20).size)
    }

    @Test
    fun fetchesStationsItemMapTimingAndNewestOrders() {
        assertTrue(FirestoreApi.ensureAuth(app))
        val (stations, items, timing) = FirestoreApi.fetchStationsAndItemMap(app)
        assertEquals(listOf(Station("kitchen", "廚房"), Station("drink", "飲料台")), stations)
        assertEquals(mapOf("雞排" to "kitchen", "滷肉飯" to "kitchen", "紅茶" to "drink", "珍珠奶茶" to "drink"), items)
        assertEquals("dinein_immediate_takeout_confirm", timing)

        val orders = FirestoreApi.fetchRecentOrders(2)
        assertEquals(listOf("A003", "A002"), orders.map { it.number })
        val a2 = orders[1]
        assertEquals(listOf(PrintItem("滷肉飯", 1, 50), PrintItem("珍珠奶茶", 1, 60)), a2.items)
        assertEquals(listOf("外帶", "pending", "少冰", "王小明", "0912345678"),
            listOf(a2.diningType, a2.status, a2.note, a2.customer, a2.phone))
        assertEquals(110, a2.total)
        assertTrue(a2.paid)
        assertFalse(orders[0].paid)
    }

    @Test
    fun requestsWithATokenTheServerNeverIssuedFail() {
        holdToken("forged")
        val (stations, items, timing) = FirestoreApi.fetchStationsAndItemMap(app)
        assertEquals(Triple(emptyList<Station>(), emptyMap<String, String>(), "dinein_immediate_takeout_confirm"),
            Triple(stations, items, timing))
        val error = runCatching { FirestoreApi.fetchRecentOrders() }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().startsWith("HTTP 401"))

        val signUps = stub.signUps
        holdToken("stale", refresh = "revoked")
        assertFalse(FirestoreApi.ensureAuth(app))
        assertTrue(FirestoreApi.ensureAuth(app))
        assertEquals(signUps + 1, stub.signUps)
        assertEquals(3, FirestoreApi.fetchRecentOrders(20).size)
        holdToken(null)
    }
}
