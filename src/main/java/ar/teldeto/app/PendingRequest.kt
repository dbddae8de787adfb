package ar.teldeto.app

/** Solicitud en curso. */
data class PendingRequest(val status: String, val business: String, val createdAt: String, val deadlineAt: String)
