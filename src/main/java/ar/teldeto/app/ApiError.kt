/*
 * Error holding an HTTP status and slug, with a message such as "502 http_502".
 */
package ar.teldeto.app

class ApiError(val code: Int, val slug: String) : Exception("$code $slug")
