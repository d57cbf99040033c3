/*
 * Holds a product's name, link and type strings as passed in, each returned unchanged by its
 * getter.
 */
package com.mivatra.stories.sherlockholmes;

/**
 * Another product, as listed by the web service. Its type picks the icon.
 */
public class Product {
    private String name;
    private String url;
    private String type;

    public Product(String name, String url, String type) {
        this.name = name;
        this.url = url;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
