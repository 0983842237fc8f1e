package com.belvalin.android.healthcity_wonders;

/**
 * The web pages' addresses. hostIp is the server root: a placeholder until the address saved under
 * R.string.serverurl (SetServerFragment) replaces it; the page URLs are hostIp plus the paths in
 * strings.xml, set by LoginFragment.
 */
public class HtmlUrl {
    /**
     * The page URLs copy hostIp when they are built, so changing hostIp alone leaves them on the
     * old root.
     */
    public static String hostIp = "http://healthcity.invalid";
    public static String loginUrl = "";
    public static String homeUrl = "";
    public static String treatUrl = "";
    public static String healthUrl = "";
    public static String tzUrl = "";
    public static String personUrl = "";
}
