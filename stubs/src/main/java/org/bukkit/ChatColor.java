/* Stand-in for the Minecraft server's API: the chat colour and format codes, written as the
 * section sign followed by one code character, with the helpers that translate and strip them. */
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';

    /** Every code character, x included (it opens a hex colour: x then six single digits). */
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final Pattern CODE = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9a-fk-orx]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    /** Turns altChar followed by a code character into the section-sign form, code lower-cased. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        if (text == null) return null;
        char[] c = text.toCharArray();
        for (int i = 0; i + 1 < c.length; i++) {
            if (c[i] == altChar && CODES.indexOf(Character.toLowerCase(c[i + 1])) >= 0) {
                c[i] = COLOR_CHAR;
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }

    /** The text without any code; a hex colour (x and its six digits) goes too. */
    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }
}
