/*
 * Holds URL format strings for a remote service and four encrypted settings as public static
 * fields. The static initializer runs once, on first use of the class, and overwrites each encoded
 * field with its CommonUtils.decryptAes result, so later reads see the decrypted value rather than
 * the encoded one.
 */
package com.veltania.hungrynow.place;

import app.util.CommonUtils;

/**
 * Service URL formats and encrypted settings, decrypted on class load.
 */
public final class ApiEndpoints {

    public static String serviceUrl = "https://api.provider.example/Service.ashx?p=%s";
    /**
     * Uses positional arguments, an integer first and a string second, as in
     * String.format(resourceUrl, 5, "en").
     */
    public static String resourceUrl = "https://api.provider.example/Resource.ashx?t=2&p=1&a=%1$d&l=%2$s";
    public static String brandImageUrl = "https://api.provider.example/Resource.ashx?t=4&p=1&n=%1$s";

    public static String encodedKey = "z4aVHZQjiRRPKMqKhwxxcQ==";
    public static String encodedTokenA = "t/opiTn/Cu1FTTIbumtN/enN3jVCHMwEKVXkuSkdQ/TGqFjEYc3MrYTqt0MBNVg2";
    public static String encodedTokenB = "H5Wvm4brxwQPq96ejvw1AcAgHMsc1rcelTkmK7yIxJkdw/WTptrqtcSTimkbMXh9";
    public static String encodedTokenC = "sxNIGFjdSomqTBjFVf+MyQXQ+lbPL2VZ0dqa2PilL4EnsbVmyQjyrDiGF/jlKBdm7n6IzLMweGb9mGkjbSpB9pNqly0DPaGThuK/z/Zbl7MYb61CAGn6JNrygo79WYTuHxy5BwVy1S4OlXlAvkFzG5iEeyJ+FKdIpsFS0QtI7TxUstk9Cuan2TsjJH3ybCt0XUN5d0LD5gzy6txQJyVv0pxZUhssMkBhjzF2Et8Uo/6sDWDT71vbpM6GLtwmpaSCw0ot7ceBag3l6wMaUZ119ez03hi2bfirRIBMzqLOhtP4I6wjD5S9osLJpscXFimsUgyowjQMyxZ1ds+WYmYg+5U0/mFRtaog7V3JIs+RE6flfB+vt2ofYRXrpZFjT8GnaSnZkDKf5FpR06D6qd8l5VDLsPmZydDpbpp4l+Ww5S55opnI+yeROp2GBmY5plU4gJB6MTWMoiG0stHM77zuDm1EypstQNYiAbW4U9MsxddOsMvXJ3Q1PoXjpA0+UtKTrjDlsGegwAcYVZAmcqvhXg==";

    static {

        // If decryptAes throws here, class initialization fails with ExceptionInInitializerError
        // and the class cannot be used.
        encodedKey = CommonUtils.decryptAes(encodedKey);
        encodedTokenA = CommonUtils.decryptAes(encodedTokenA);
        encodedTokenB = CommonUtils.decryptAes(encodedTokenB);
        encodedTokenC = CommonUtils.decryptAes(encodedTokenC);
    }
}
