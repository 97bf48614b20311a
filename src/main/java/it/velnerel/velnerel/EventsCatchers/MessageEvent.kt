package it.velnerel.velnerel.EventsCatchers

import android.content.Context
import it.velnerel.velnerel.Velnerel

/**
 * Only usable inside this class's scope; the cast throws ClassCastException unless the application
 * is Velnerel.
 */
class MessageEvent (messagePar: String, linkedPar: Boolean, url : String) {
    val message = messagePar
    val linked = linkedPar
    val url = url
    val Context.myApp get() = applicationContext as Velnerel
}
