// Stand-in for Google Analytics' ecommerce Product (Play services analytics, not served): a product's id and category.
package com.google.android.gms.analytics.ecommerce;

public class Product {

    private String id;
    private String category;

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setCategory(String category) {
        this.category = category;
        return this;
    }

    @Override
    public String toString() {
        return "id=" + id + " category=" + category;
    }
}
