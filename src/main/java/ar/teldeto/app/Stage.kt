package ar.teldeto.app

/** Una fase del flujo de la app. */
enum class Stage { SPLASH, LOGIN, CODE, HOME, REQUEST, CHAT }
