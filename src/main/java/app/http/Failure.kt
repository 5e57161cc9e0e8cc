package app.http

// A request that could not be read; status is the HTTP status to answer, or -1 when the client left.
internal class Failure(val status: Int) : UtilityBase()
