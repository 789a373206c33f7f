/*
 * Holds the fixed list of third-party library entries as a static array built once when the class
 * loads. Callers read ENTRIES directly and never create the class. Every entry shares the same
 * license string, and the AndroidX ones also share one project address.
 */
package tech.dalsalor.android.data;

import tech.dalsalor.android.models.LibraryInfo;

/**
 * The open-source libraries the app is built with (the dependencies in the pom and the AndroidX
 * parts they bring in), listed by the Libraries item of MainActivity's drawer. Keep this in step
 * with the pom when a dependency is added or removed.
 */
public final class Libraries {

    private static final String APACHE_2 = "Apache License 2.0";
    private static final String ANDROIDX = "https://developer.android.com/jetpack/androidx";

    /**
     * Each entry gives the name, address and license in the order the LibraryInfo constructor
     * takes them.
     */
    public static final LibraryInfo[] ENTRIES = new LibraryInfo[]{
            new LibraryInfo("AndroidX AppCompat", ANDROIDX, APACHE_2),
            new LibraryInfo("AndroidX Core", ANDROIDX, APACHE_2),
            new LibraryInfo("AndroidX Fragment", ANDROIDX, APACHE_2),
            new LibraryInfo("AndroidX RecyclerView", ANDROIDX, APACHE_2),
            new LibraryInfo("AndroidX CardView", ANDROIDX, APACHE_2),
            new LibraryInfo("AndroidX ViewPager", ANDROIDX, APACHE_2),
            new LibraryInfo("AndroidX DrawerLayout", ANDROIDX, APACHE_2),
            new LibraryInfo("AndroidX ConstraintLayout", ANDROIDX, APACHE_2),
            new LibraryInfo("Material Components for Android", "https://github.com/material-components/material-components-android", APACHE_2),
            new LibraryInfo("Lottie", "https://github.com/airbnb/lottie-android", APACHE_2),
            new LibraryInfo("ColorPicker", "https://github.com/jaredrummler/ColorPicker", APACHE_2)
    };

    /**
     * Private, so the class only serves as a holder of static data.
     */
    private Libraries() {
    }
}
