// Stand-in of the host platform (not the real one): localized texts; gives back the text itself.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
