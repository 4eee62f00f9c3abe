/*
 * String concatenation helpers; a null argument becomes the text "null", as with Java's +
 * operator.
 */
package unnamed;

/**
 * The string joins the app's code calls.
 */
public final class TextUtils2 {
    public static String stringPlus(String text, Object value) {
        return text + value;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }
}
