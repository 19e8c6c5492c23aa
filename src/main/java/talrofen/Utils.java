package talrofen;

import java.io.File;

/** utility functions */
public class Utils {

    /** combine two paths into a normalized form as required by the current file system.  Allows null or empty first component to be treated as current directory */
	public static String combine(String path, String file) {
        // With no folder the file resolves against the working directory; the result is always
        // absolute.
        if(path == null || path.length() == 0)
            return new File(file).getAbsolutePath();
        return new File(new File(path), file).getAbsolutePath();
	}

    /** check for a string that is either null or the empty string ("").   This is a little less strict than a check for whitespace only (eg "  ").*/
    public static boolean isEmpty(String s) {
        return s == null || "".equals(s);
    }
}
