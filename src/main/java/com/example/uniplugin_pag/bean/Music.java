/*
 * Holds a music entry's title, set once by the constructor and read through getTitle.
 */
package com.example.uniplugin_pag.bean;

/**
 * One entry of the plug-in's music list, shown by its title in MyAdapter's spinner.
 */
public class Music {
    private String title;

    public Music(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
