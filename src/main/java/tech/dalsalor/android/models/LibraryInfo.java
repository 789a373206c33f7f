/*
 * Holds three strings for one library entry; all fields are final and set only in the constructor,
 * so an entry never changes after it is built.
 */
package tech.dalsalor.android.models;

/**
 * An open-source library the app is built with, as one row of the Libraries dialog shows it.
 */
public class LibraryInfo {

    private final String name;
    private final String url;
    private final String license;

    public LibraryInfo(String name, String url, String license) {
        this.name = name;
        this.url = url;
        this.license = license;
    }

    public String getName() {
        return name;
    }

    /**
     * The project's address.
     */
    public String getUrl() {
        return url;
    }

    public String getLicense() {
        return license;
    }
}
