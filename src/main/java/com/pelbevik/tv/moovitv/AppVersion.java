package com.pelbevik.tv.moovitv;

/**
 * One entry of the update list: version name such as "1.2.3", the APK's URL and its size in bytes.
 */
public class AppVersion {
    public String name;
    public String url;
    /**
     * An int parsed by CheckUpdater, so sizes above 2,147,483,647 bytes can't be listed.
     */
    public int size;
}
