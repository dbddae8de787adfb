package ar.teldeto.app

/**
 * Messages with equal ts, author and text share one stableId.
 */
data class Msg(val mine: Boolean, val text: String, val ts: String) {
    /** Id estable derivado de la hora, el autor y el texto del mensaje. */
    val stableId get() = "$ts|${if (mine) "m" else "a"}|${text.hashCode()}"
}
