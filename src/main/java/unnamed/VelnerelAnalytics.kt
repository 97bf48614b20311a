/*
 * Turns JSON strings from the web page into Firebase Analytics and Facebook AppEventsLogger
 * events, reaching both through Velnerel.instance. trackGAAppOpen and trackGA follow one path:
 * parse, act only if "target" exists, apply the "init" object as user id and user properties, drop
 * "init" and "gtm.uniqueEventId", then log. trackGAAppOpen builds campaign parameters from the utm
 * fields in "data". trackGA first logs a screen view of the opened URL and then flattens the
 * remaining keys and an ecommerce item list into one event. trackFB sets user data from "init" and
 * "customer" before logging the "fbevent" value. Malformed JSON throws JSONException, which no
 * method here catches.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent

import it.velnerel.velnerel.Velnerel

import org.json.JSONObject

class VelnerelAnalytics {
    var context: Context? = null;

    fun init(context: Context) {
        this.context = context;
        Log.i("VelnerelAnalytics: Init", "GMS Version");
    }

    fun customEvent(eventName: String) {
    }

    fun traceStartup() {

    }

    fun traceView(viewName: String) {

    }

    fun trackGAAppOpen(gaparams: String) {
        // Example: {"target":"t","init":{"userId":"42","plan":"pro"},"data":{"utm_source":"news"}}
        // calls setUserId("42") and setUserProperty("plan","pro"), then logs campaign_details and
        // app_open, each with source "news". A payload without "target" logs nothing.
        val payload = JSONObject(gaparams)
        if (payload.has("target")) {
            if (payload.has("init")) {
                // Every init key except userId becomes a user property of the same name; getString
                // turns numbers into their text.
                val initKeys = payload.getJSONObject("init").keys()
                while (initKeys.hasNext()) {
                    val initKey = initKeys.next()
                    if (initKey == "userId")
                        Velnerel.instance.firebaseAnalytics.setUserId(payload.getJSONObject("init").getString("userId"))
                    else
                        Velnerel.instance.firebaseAnalytics.setUserProperty(initKey, payload.getJSONObject("init").getString(initKey))
                }
                payload.remove("init")
            }

            if (payload.has("gtm.uniqueEventId")) payload.remove("gtm.uniqueEventId")

            val campaignDetails = Bundle()

            if (payload.has("data")) {
                val dataBundle = payload.getJSONObject("data")
                // A utm field is copied only when it exists and is non-empty; the four fields map
                // to Firebase's source, medium, campaign and content parameters.
                if (dataBundle.has("utm_source") && dataBundle.getString("utm_source") != null && dataBundle.getString("utm_source") != "") {
                    campaignDetails.putString(
                        FirebaseAnalytics.Param.SOURCE,
                        dataBundle.getString("utm_source")
                    )
                }
                if (dataBundle.has("utm_medium") && dataBundle.getString("utm_medium") != null && dataBundle.getString("utm_medium") != "") {
                    campaignDetails.putString(
                        FirebaseAnalytics.Param.MEDIUM,
                        dataBundle.getString("utm_medium")
                    )
                }
                if (dataBundle.has("utm_campaign") && dataBundle.getString("utm_campaign") != null && dataBundle.getString("utm_campaign") != "") {
                    campaignDetails.putString(
                        FirebaseAnalytics.Param.CAMPAIGN,
                        dataBundle.getString("utm_campaign")
                    )
                }
                if (dataBundle.has("utm_content") && dataBundle.getString("utm_content") != null && dataBundle.getString("utm_content") != "") {
                    campaignDetails.putString(
                        FirebaseAnalytics.Param.CONTENT,
                        dataBundle.getString("utm_content")
                    )
                }
            }

            // With at least one utm value, the same bundle is sent twice, as campaign_details and
            // as app_open; with none, app_open is logged without parameters.
            if (!campaignDetails.isEmpty()) {
                Velnerel.instance.firebaseAnalytics.logEvent("campaign_details", campaignDetails)
                Velnerel.instance.firebaseAnalytics.logEvent("app_open", campaignDetails)
            } else {
                Velnerel.instance.firebaseAnalytics.logEvent("app_open", null)
            }
        }
    }

    fun trackGA(gaparams: String) {
        val cleanScreenUri = Uri.parse(Velnerel.instance.openedUrl)
        val cleanScreenUriBuilder = cleanScreenUri.buildUpon()
        cleanScreenUriBuilder.clearQuery()
        Velnerel.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(
                FirebaseAnalytics.Param.SCREEN_NAME,
                cleanScreenUriBuilder.build().toString()
            )
            param(
                FirebaseAnalytics.Param.SCREEN_CLASS,
                cleanScreenUriBuilder.build().toString()
            )
        }

        val payload = JSONObject(gaparams)
        if (payload.has("target")) {
            if (payload.has("init")) {
                val initKeys = payload.getJSONObject("init").keys()
                while (initKeys.hasNext()) {
                    val initKey = initKeys.next()
                    if (initKey == "userId")
                        Velnerel.instance.firebaseAnalytics.setUserId(payload.getJSONObject("init").getString("userId"))
                    else
                        Velnerel.instance.firebaseAnalytics.setUserProperty(initKey, payload.getJSONObject("init").getString(initKey))
                }
                // Removed so the flattening loop below does not send init as a parameter.
                payload.remove("init")
            }

            if (payload.has("gtm.uniqueEventId")) payload.remove("gtm.uniqueEventId")
            // Filled with one Bundle per ecommerce item and attached at the end as the ITEMS
            // array.
            val itemsList = arrayListOf<Bundle>()

            // An explicit JSON null for ecommerce fails this check; otherwise the key is removed
            // after the items are read, so the loop below does not send it as text.
            if (payload.has("ecommerce") && payload.isNull("ecommerce") == false) {
                if (payload.getJSONObject("ecommerce").has("items")) {
                    val ecommerceItems = payload.getJSONObject("ecommerce").getJSONArray("items")
                    // Each item becomes one Bundle, and only the keys it has are copied; price is
                    // read with getDouble and quantity with getInt, so a value that cannot be
                    // converted throws JSONException.
                    for (e in 0 until ecommerceItems.length()) {
                        val itemBundle = Bundle()
                        if (ecommerceItems.getJSONObject(e).has("item_id"))
                            itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ecommerceItems.getJSONObject(e).getString("item_id"))
                        if (ecommerceItems.getJSONObject(e).has("item_name"))
                            itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ecommerceItems.getJSONObject(e).getString("item_name"))
                        // Category fields whose text is "null" or "undefined" are left out; the
                        // other fields are copied whatever their text.
                        if (ecommerceItems.getJSONObject(e).has("item_category") &&
                            ecommerceItems.getJSONObject(e).getString("item_category") != "null" &&
                            ecommerceItems.getJSONObject(e).getString("item_category") != "undefined")
                            itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ecommerceItems.getJSONObject(e).getString("item_category"))
                        if (ecommerceItems.getJSONObject(e).has("item_category2") &&
                            ecommerceItems.getJSONObject(e).getString("item_category2") != "null" &&
                            ecommerceItems.getJSONObject(e).getString("item_category2") != "undefined")
                            itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY2, ecommerceItems.getJSONObject(e).getString("item_category2"))
                        if (ecommerceItems.getJSONObject(e).has("item_category3") &&
                            ecommerceItems.getJSONObject(e).getString("item_category3") != "null" &&
                            ecommerceItems.getJSONObject(e).getString("item_category3") != "undefined")
                            itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY3, ecommerceItems.getJSONObject(e).getString("item_category3"))
                        if (ecommerceItems.getJSONObject(e).has("item_category4") &&
                            ecommerceItems.getJSONObject(e).getString("item_category4") != "null" &&
                            ecommerceItems.getJSONObject(e).getString("item_category4") != "undefined")
                            itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY4, ecommerceItems.getJSONObject(e).getString("item_category4"))
                        if (ecommerceItems.getJSONObject(e).has("item_category5") &&
                            ecommerceItems.getJSONObject(e).getString("item_category5") != "null" &&
                            ecommerceItems.getJSONObject(e).getString("item_category5") != "undefined")
                            itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY5, ecommerceItems.getJSONObject(e).getString("item_category5"))
                        if (ecommerceItems.getJSONObject(e).has("item_variant"))
                            itemBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, ecommerceItems.getJSONObject(e).getString("item_variant"))
                        if (ecommerceItems.getJSONObject(e).has("item_brand"))
                            itemBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, ecommerceItems.getJSONObject(e).getString("item_brand"))
                        if (ecommerceItems.getJSONObject(e).has("price"))
                            itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, ecommerceItems.getJSONObject(e).getDouble("price"))
                        if (ecommerceItems.getJSONObject(e).has("affiliation"))
                            itemBundle.putString(FirebaseAnalytics.Param.AFFILIATION, ecommerceItems.getJSONObject(e).getString("affiliation"))
                        if (ecommerceItems.getJSONObject(e).has("quantity"))
                            itemBundle.putInt(FirebaseAnalytics.Param.QUANTITY, ecommerceItems.getJSONObject(e).getInt("quantity"))
                        if (ecommerceItems.getJSONObject(e).has("currency"))
                            itemBundle.putString(FirebaseAnalytics.Param.CURRENCY, ecommerceItems.getJSONObject(e).getString("currency"))
                        if (ecommerceItems.getJSONObject(e).has("item_list_name"))
                            // The list name and id are stored under plain string keys instead of
                            // Param constants.
                            itemBundle.putString("item_list_name", ecommerceItems.getJSONObject(e).getString("item_list_name"))
                        if (ecommerceItems.getJSONObject(e).has("item_list_id"))
                            itemBundle.putString("item_list_id", ecommerceItems.getJSONObject(e).getString("item_list_id"))

                        itemsList.add(itemBundle)
                    }
                }
                payload.remove("ecommerce")
            }

            // "target" names the event. It stays in payload, so it is also sent as a parameter.
            val eventName = payload.getString("target")

            Velnerel.instance.firebaseAnalytics.logEvent(eventName) {
                // Every remaining key is sent as a string parameter; numbers and nested objects
                // become their JSON text. Example: {"target":"add_to_cart","value":9.5} logs
                // add_to_cart with target "add_to_cart" and value "9.5".
                for (paramName in payload.keys()) {
                    val paramValue = payload.getString(paramName)
                    param(paramName, paramValue)
                }
                // Items are attached only when at least one item was built; Firebase takes them as
                // an Array<Bundle>.
                if (!itemsList.isEmpty()) param(FirebaseAnalytics.Param.ITEMS, itemsList.toTypedArray())
            }
        }
    }

    fun trackFB(fbparams: String) {
        val payload = JSONObject(fbparams)
        // Nothing is logged unless "fbevent" exists; "customer" and "init" are read with getString
        // and parsed again, so they work both as nested objects and as JSON text.
        if (payload.has("fbevent")) {
            var userGendr = "N/A"
            var userId: String? = null
            var customerDetails: JSONObject? = null;
            if (payload.has("customer")) {
                // customer is removed here, before the bundle is built, so it never reaches the
                // event.
                customerDetails = JSONObject(payload.getString("customer"));
                payload.remove("customer");
            }
            if (payload.has("init")) {
                val initData = JSONObject(payload.getString("init"))
                var userMail = "N/A"
                var userName = "N/A"
                var userLastName = "N/A"
                val userPhone = "N/A"
                val userCity = "N/A"
                var userCountry = "N/A"
                val userPostCode = "N/A"

                // Fields missing from init stay "N/A"; phone, city and post code are fixed at
                // "N/A", and the country from customer is used only when init is also present.
                if (initData.has("em")) userMail = initData.getString("em")
                if (initData.has("fn")) userName = initData.getString("fn")
                if (initData.has("ln")) userLastName = initData.getString("ln")
                if (initData.has("ge")) userGendr = initData.getString("ge")
                if (customerDetails != null) {
                    if (customerDetails.has("country")) userCountry = customerDetails.getString("country");
                }

                AppEventsLogger.setUserData(
                        userMail,
                        userName,
                        userLastName,
                        userPhone,
                        "N/A",
                        userGendr,
                        userPostCode,
                        userCity,
                        userPostCode,
                        userCountry
                )
                // userId is held aside and added to the bundle as "UserID" after the remaining
                // keys are copied.
                if (initData.has("userId")) userId = initData.getString("userId")
                payload.remove("init")
            }

            val mBundle = Bundle()

            if (payload.has("gtm.uniqueEventId")) payload.remove("gtm.uniqueEventId")

            // All keys left after the removals, fbevent included, go into the bundle as strings.
            for (param in payload.keys()) {
                val valueData = payload.getString(param)
                mBundle.putString(param, valueData)
            }

            if (userId != null) mBundle.putString("UserID", userId)

            // A new logger is created on each call with the application singleton as Context, and
            // the fbevent value is used as the event name.
            AppEventsLogger.newLogger(Velnerel.instance)
                    .logEvent(payload.getString("fbevent"), mBundle)
        }
    }
}
