/*
 * Signed-in user's phone, sites, pending request and server time.
 */
package ar.teldeto.app

data class Me(
    val phone: String,
    val sites: List<Site>,
    val request: PendingRequest?,
    val serverTime: String,
)
