package app.text;

/** Base part of the text helpers; holds no members of its own. */
class CursorUtils {
}
