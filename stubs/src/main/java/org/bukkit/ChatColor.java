// Bukkit API stand-in.
package org.bukkit;

public enum ChatColor {
    RED;

    private static final String CODES = "([0-9a-fk-orA-FK-OR])";

    @Override
    public String toString() { return "\u00a7c"; }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // Keeps code case; Bukkit lowercases codes.
        return text.replaceAll("\\Q" + altColorChar + "\\E" + CODES, "\u00a7$1");
    }

    public static String stripColor(String text) {
        return text.replaceAll("\u00a7" + CODES, "");
    }
}
