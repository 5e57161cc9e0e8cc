/*
 * Holds the username and password that are passed around as one value.
 */
package app.http2

data class Credentials(val username: String, val password: String)
