package app.http

/**
 * The private constructor means no code outside this class body can instantiate or subclass it.
 */
abstract class UtilityBase private constructor()
