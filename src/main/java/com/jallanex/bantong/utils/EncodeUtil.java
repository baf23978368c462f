/*
 * Turns a license string whose part before the first dash is mj into another string by swapping
 * characters through a fixed table of pairs. Any other input returns the literal text "null".
 */
package com.jallanex.bantong.utils;

import java.util.HashMap;

public class EncodeUtil {
    public static String EncodeLicense(String license) {
        String decode = "null";
        // Only the part before the first dash is checked. The loop then skips the first three
        // characters, which assumes they are mj followed by a dash. A null license throws
        // NullPointerException.
        if (license.split("-")[0].equals("mj")) {
            HashMap<String, String> hmap = new HashMap<>();
            // Each pair maps both ways and no character appears in two pairs, so applying the swap
            // twice restores the original characters.
            hmap.put("1", "r");hmap.put("r", "1");
            hmap.put("2", "p");hmap.put("p", "2");
            hmap.put("3", "q");hmap.put("q", "3");
            hmap.put("4", "e");hmap.put("e", "4");
            hmap.put("5", "w");hmap.put("w", "5");
            hmap.put("6", "v");hmap.put("v", "6");
            hmap.put("7", "j");hmap.put("j", "7");
            hmap.put("8", "d");hmap.put("d", "8");
            hmap.put("9", "l");hmap.put("l", "9");
            hmap.put("0", "s");hmap.put("s", "0");

            decode = "";
            for (int i = 3; i < license.length(); ++i) {
                String str = Character.toString(license.charAt(i));
                if (hmap.containsKey(str)) {
                    decode = decode + hmap.get(str).toString();
                } else {
                    // Characters outside the table, including upper-case letters, pass through
                    // unchanged. For example, mj-1a gives "ra": 1 becomes r and a is kept.
                    decode = decode + str;
                }
            }
        }

        return decode;
    }
}
