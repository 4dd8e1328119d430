/*
 * Holds a request's result data with an optional error flag and message.
 */
package zennetro.myscarystory.utils

class RequestWrapper(var data: Any?, var error: Boolean? = null, var message: String? = null) {
}
