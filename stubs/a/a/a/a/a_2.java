package a.a.a.a;

import android.text.TextUtils;

/**
 * Stand-in for the shrunk string helper that ReducePictureLoader calls: "null or empty", handed on
 * to TextUtils.isEmpty.
 */
public class a_2 {
    public static boolean a(CharSequence s) {
        return TextUtils.isEmpty(s);
    }
}
