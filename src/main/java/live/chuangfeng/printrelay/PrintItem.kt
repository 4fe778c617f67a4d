package live.chuangfeng.printrelay

// ===== Models =====
data class PrintItem(val name: String, val qty: Int, val price: Int = 0)
