package ar.teldeto.app

/** Sitio con id, nombre y URL. */
data class Site(val id: String, val name: String, val url: String)
