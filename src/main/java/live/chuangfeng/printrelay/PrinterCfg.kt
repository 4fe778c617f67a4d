/*
 * A configured printer, stored by Prefs as JSON and keyed by id.
 */
package live.chuangfeng.printrelay

data class PrinterCfg(val id: String, val name: String, val mac: String, val stationId: String)
