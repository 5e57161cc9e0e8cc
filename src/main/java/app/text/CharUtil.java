/*
 * Compares two chars for equality; with ignoreCase it also tries their uppercase forms, then the
 * lowercase forms of those uppercase values.
 */
package app.text;

class CharUtil extends TextBase {
    public static final boolean charsEqual(char char1, char char2, boolean ignoreCase) {
        // Identical chars match whether or not ignoreCase is set.
        if(char1==char2){
            return true;
        }else if(ignoreCase){
            char upper1 = Character.toUpperCase(char1);
            char upper2 = Character.toUpperCase(char2);
            if (upper1 == upper2) {
                return true;
            }else{
                // Some pairs differ in uppercase but agree in lowercase: U+0130 and 'i' uppercase
                // to U+0130 and 'I', then both lowercase to 'i'.
                char lower1 = Character.toLowerCase(upper1);
                char lower2 = Character.toLowerCase(upper2);
                if(lower1==lower2){
                    return true;
                }else{
                    return false;
                }
            }
        }else{
            return false;
        }
    }
}
