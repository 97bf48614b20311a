/*
 * Builds the start URL in mainWebView.urlToOpen and loads it into the web view. On a first load it
 * appends the first-open flag and, depending on storeReference, tracking parameters, then stores
 * firstLoading=false in the shared preferences. Every run then turns the http form of the site
 * prefix into https, records the result in Velnerel.instance.openedUrl and hands it to loadUrl.
 * Because urlToOpen is changed in place, each run builds on whatever value the field currently
 * holds.
 */
package it.velnerel.velnerel

class UrlLoadRunnable(private val mainWebView: MainWebView) : Runnable {

    override fun run() {
        if (mainWebView.isFirstLoading) {
            // Picks the separator: "page" becomes "page?bantoaisfirstopenapp=t", while "page?x=1"
            // becomes "page?x=1&bantoaisfirstopenapp=t".
            if (mainWebView.urlToOpen.contains("?")) {
                mainWebView.urlToOpen += "&bantoaisfirstopenapp=t"
            } else {
                mainWebView.urlToOpen += "?bantoaisfirstopenapp=t"
            }
            // The URL now always has a query, so "&" is correct below. The branches are tested in
            // order and only the first match adds anything: an organic referrer is appended
            // verbatim, each other match adds fixed utm_source, utm_campaign and utm_medium
            // values, and an unmatched referrer adds nothing.
            if (mainWebView.storeReference.contains("utm_medium=organic")) {
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&" + mainWebView.storeReference
            } else if (mainWebView.storeReference.contains("adsplayload")) {
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_source=googleads"
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_campaign=playstoreads"
                mainWebView.urlToOpen = mainWebView.urlToOpen + "&utm_medium=cpc"
            } else if (mainWebView.storeReference.contains("instagram") || mainWebView.storeReference.contains(
                    "Instagram"
                )
            ) {
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_source=instagram"
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_campaign=instawithoutcamp"
                mainWebView.urlToOpen = mainWebView.urlToOpen + "&utm_medium=cpc"
            } else if (mainWebView.storeReference.contains("apps.facebook.com")) {
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_source=facebook"
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_campaign=fbwithoutcamp"
                mainWebView.urlToOpen = mainWebView.urlToOpen + "&utm_medium=cpc"
            } else if (mainWebView.storeReference.contains("gclid")) {
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_source=googleads"
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_campaign=googlewithoutcamp"
                mainWebView.urlToOpen = mainWebView.urlToOpen + "&utm_medium=cpc"
            } else if (mainWebView.storeReference.contains("playinline")) {
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_source=velnerel"
                mainWebView.urlToOpen =
                    mainWebView.urlToOpen + "&utm_campaign=playstoreinline"
                mainWebView.urlToOpen = mainWebView.urlToOpen + "&utm_medium=velnerel"
            }
            // commit writes synchronously, so the flag is saved before the page load starts.
            val editor = Velnerel.instance.globalShared.edit()
            editor.putBoolean("firstLoading", false)
            editor.commit()
        }
        // String.replace changes every occurrence, including any inside query values.
        if (mainWebView.urlToOpen.contains("http://www.velnerel")) {
            mainWebView.urlToOpen =
                mainWebView.urlToOpen.replace("http://www.velnerel", "https://www.velnerel")
        }
        // Recorded before loading, so openedUrl holds exactly the URL handed to the view.
        Velnerel.instance.openedUrl = mainWebView.urlToOpen
        // The !! throws if the web view has not been created yet.
        mainWebView.xWalkWebView!!.loadUrl(mainWebView.urlToOpen)
    }
}
