package app.model;

public final class ApiUrls {
    /**
     * These are String.format templates. resourceUrl takes positional arguments int, string, int,
     * string, string, and %d rejects non-integers.
     */
    public static String serviceUrl = "https://api.adservice.example/Service.ashx?p=%s";
    public static String resourceUrl = "https://api.adservice.example/Resource.ashx?t=%1$d&i=%2$s&f=%3$d&l=%4$s&c=%5$s";

    public static void warmUp() {
        // Empty; a call only makes sure the class is loaded.
    }
}
