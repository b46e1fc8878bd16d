/*
 * Stand-in for the host platform's resource manager: this stand-in has no translations, so the
 * given text is returned.
 */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
