package com.fr;

public class Utils {

    //join url parts with exactly one "/" between each two
    public static String pathJoin(String... parts) {
        String joined = parts[0];
        for(int i = 1; i < parts.length; i++) {
            joined = joined.replaceAll("/+$", "") + "/" + parts[i].replaceAll("^/+", "");
        }
        return joined;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
