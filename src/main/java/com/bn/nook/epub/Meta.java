/*
 * Holds the metadata key for page progression direction and maps its ltr and rtl values to the
 * ReadingDirection enum.
 */
package com.bn.nook.epub;

public class Meta {

    public static final String META_READING_DIRECTION_TAG = "page-progression-direction";

    public static final String LEFT_TO_RIGHT = "ltr";
    public static final String RIGHT_TO_LEFT = "rtl";
    public enum ReadingDirection {
        leftToRight(LEFT_TO_RIGHT), rightToLeft(RIGHT_TO_LEFT);

        private String mDirection = "";

        ReadingDirection(String direction) {
            mDirection = direction;
        }

        /**
         * Lower-cases input with the default locale and returns the matching constant, so "RTL"
         * gives rightToLeft. Any other value falls back to leftToRight, and a null input throws
         * NullPointerException.
         */
        public static ReadingDirection fromString(String input) {
            String s = input.toLowerCase();
            ReadingDirection dir = leftToRight;

            for (ReadingDirection rd : ReadingDirection.values()) {
                if (rd.mDirection.equals(s)) {
                    dir = rd;
                    break;
                }

            }
            return dir;
        }
    }


}
