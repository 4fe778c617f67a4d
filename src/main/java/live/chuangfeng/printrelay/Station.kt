/*
 * A kitchen station from the store profile, kept by Prefs and matched against printers' stationId.
 */
package live.chuangfeng.printrelay

data class Station(val id: String, val name: String)
