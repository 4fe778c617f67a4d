package live.chuangfeng.printrelay

/**
 * An order snapshot to print; later fields have defaults, so callers may omit them.
 */
data class PrintOrder(
    val id: String, val number: String, val createdAt: Long,
    val diningType: String, val table: String, val note: String, val status: String,
    val items: List<PrintItem>, val total: Int = 0, val customer: String = "",
    val phone: String = "", val paid: Boolean = false
)
