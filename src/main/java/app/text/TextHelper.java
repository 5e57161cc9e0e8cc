/*
 * Publicly exposes convert, passing the int straight to TextBase.convert and returning its result
 * unchanged.
 */
package app.text;

final public class TextHelper extends CharUtil {
    public static int convert(int value){
        return TextBase.convert(value);
    }
}
