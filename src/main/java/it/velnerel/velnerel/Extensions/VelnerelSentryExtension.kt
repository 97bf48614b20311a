/*
 * Wraps the Sentry SDK: `initSentry` must run first, because it sets up sampling, the platform and
 * version tags, and `sentryActive`. Every capture method does nothing until that flag is set.
 * Before sending, each capture makes sure the Sentry scope user matches
 * `Velnerel.instance.currentsession`. The methods with `cat` and `type` set those tags on the
 * shared scope, and the plain variants remove them. A `beforeSend` callback then walks a ten-slot
 * `weights` mask with `callcounter` to decide which events go out.
 */
package it.velnerel.velnerel.Extensions

import android.content.Context
import io.sentry.Hint
import io.sentry.HubAdapter
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.protocol.User
import it.velnerel.velnerel.R
import it.velnerel.velnerel.Velnerel
import it.velnerel.velnerel.Interfaces.VelnerelBridgeInterface

class VelnerelSentryExtension(context: Context) {
    public var sentryHub : HubAdapter? = null
    public var sentryActive = false;
    var context : Context?

    var callcounter : Int = 0
    /**
     * Sampling mask indexed by `callcounter`: a 1 lets the event through. While it stays all ones
     * (before `applySampleRate`), every event passes as long as `sampleRate` is non-null.
     */
    var weights : Array<Int> = arrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1, 1)
    init {
        this.context = context
    }

    public fun initSentry(){
        Sentry.init { options ->
            options.dsn = context?.getString(R.string.sentry_dsn)
            options.setBeforeSend(SentryOptions.BeforeSendCallback { event : SentryEvent, hint: Hint ->
                callcounter = (callcounter+1)%10
                if(Velnerel.instance.sampleRate != null){
                    if(callcounter < weights.size){
                        if(weights[callcounter] == 1)
                            return@BeforeSendCallback event
                    }
                }
                return@BeforeSendCallback null
            })
        }
        //register Sentry custom tags
        sentryHub = HubAdapter.getInstance();
        if (context != null) {
            Sentry.configureScope { scope ->
                scope.setTag("platform", "Android");
                scope.setTag("version", VelnerelBridgeInterface(context!!).getVersion());
            }
        }
        sentryActive = true;
    }

    //Generating weight for each sentry log before sending it
    public fun applySampleRate(){
        // Resets every slot to 0 first, so a null `sampleRate` leaves the mask dropping
        // everything.
        weights = arrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        if(Velnerel.instance.sampleRate != null){
            // Sets the first 10×rate slots to 1. For example, a rate of 0.5 sets slots 0 to 4, so
            // five of every ten events are sent. A rate above 1.0 is capped by the size check.
            for(i in 0 until (10*Velnerel.instance.sampleRate!!).toInt()){
                if(i < weights.size){
                    weights[i] = 1
                }
            }
        }
    }

    public fun initUser(){
        if(!Velnerel.instance.currentsession.equals("") && sentryActive){
            //Set username for sessions on Sentry
            Sentry.configureScope {scope -> //Set user target
                val user = User()
                user.id = Velnerel.instance.currentsession
                scope.user = user
            }
        }
    }

    public fun isUserLogged() : Boolean {
        //Current Sentry session user activation control
        if(sentryActive){
            var sentryUser: String = ""
            // Reads the user ID currently on the scope. A missing user counts as empty, and the
            // method then reports not logged in.
            Sentry.withScope { scope -> sentryUser = scope.user?.id ?: "" }
            if (sentryUser.equals("")) return false
            // The scope holds a user, but from another session, so it is replaced. The method
            // still returns true.
            if(!Velnerel.instance.currentsession.equals(sentryUser)){
                initUser()
            }
            return true
        }else{
            return false;
        }
    }
    fun captureException(ex: Exception){
        if(sentryActive){
            //Set actual session user on Sentry
            if (!isUserLogged())
                    initUser()

            // Tags set on the scope persist across captures. Removing them here stops an earlier
            // categorized capture from tagging this one.
            Sentry.configureScope { scope ->//Delete custom tags
                scope.removeTag("type")
                scope.removeTag("cat")
            }
            //Generating Exception for SENTRY
            Sentry.captureException(ex)
        }
    }

    fun captureException(ex: Exception, cat: String, type: String){
        if(sentryActive ){
            //Set actual session user on Sentry
            if (!isUserLogged())
                    initUser()

            //Add custom tags
            Sentry.configureScope { scope ->
                scope.setTag("type", type);
                scope.setTag("cat", cat);
            }

            //Generating Exception for SENTRY
            Sentry.captureException(ex)
        }
    }

    fun captureMessage(message: String){
        // Messages also need `isInfoLogEnabled`, whereas exceptions are reported whenever Sentry
        // is active.
        if(sentryActive && Velnerel.instance.isInfoLogEnabled){
            //Set actual session user on Sentry
            if (!isUserLogged())
                    initUser()

            Sentry.configureScope { scope ->//Delete custom tags
                scope.removeTag("type")
                scope.removeTag("cat")
            }
            //Generating Message for SENTRY
            Sentry.captureMessage(message)
        }
    }

    fun captureMessage(message: String, cat: String, type: String){
        if(sentryActive && Velnerel.instance.isInfoLogEnabled){
            //Set actual session user on Sentry
            if (!isUserLogged())
                    initUser()

            //Add custom tags
            Sentry.configureScope { scope ->
                scope.setTag("type", type);
                scope.setTag("cat", cat);
            }

            //Generating Message for SENTRY
            Sentry.captureMessage(message)
        }
    }
}
