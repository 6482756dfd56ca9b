// Stand-in of the platform: multi-language resources. Only the default (Chinese) text is served.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
