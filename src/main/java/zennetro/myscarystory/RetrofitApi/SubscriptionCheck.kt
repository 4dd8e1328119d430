/*
 * Carries a subscribed flag, and with no SerializedName Gson uses the property name.
 */
package zennetro.myscarystory.RetrofitApi

class SubscriptionCheck(var subscribed: Boolean)
