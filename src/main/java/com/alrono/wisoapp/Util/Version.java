package com.alrono.wisoapp.Util;

/**
 * A dotted version such as "1.1.62". Characters other than digits and dots (a firmware string may
 * carry NULs or letters) are skipped.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String version) {
        String[] items = (version == null ? "" : version.replaceAll("[^0-9.]", "")).split("\\.");
        parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                parts[i] = Integer.parseInt(items[i]);
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    /**
     * -1 when this version is lower than the other, 0 when equal, 1 when higher; missing parts
     * count as 0.
     */
    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
