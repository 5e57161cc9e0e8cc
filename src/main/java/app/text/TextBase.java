package app.text;

/**
 * Base part of the text helpers: the char helpers of the Kotlin standard library, which serves convert.
 */
class TextBase {
    /** The radix check of the standard library: returns the radix when it lies in 2..36, else throws. */
    static int convert(int radix) {
        return kotlin.text.CharsKt.checkRadix(radix);
    }
}
