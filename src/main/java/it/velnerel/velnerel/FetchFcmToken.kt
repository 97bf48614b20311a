/*
 * Suspends until MainWebView's retrieveFCMToken returns the token, which may be null.
 */
package it.velnerel.velnerel

suspend fun fetchFcmToken(mainWebView: MainWebView): String? {
    return mainWebView.retrieveFCMToken()
}
