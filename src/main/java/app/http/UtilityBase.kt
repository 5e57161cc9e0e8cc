package app.http

/**
 * What reading one request gives: a Request or a Failure.
 */
sealed class UtilityBase
