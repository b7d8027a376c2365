/*
 * Immutable holder for a category's number, name, logo and description strings, fixed at
 * construction and exposed only through getters, with no validation.
 */
package app.media.adapter;

public class Category {
    private final String number, name, logo, description;

    public Category(String number, String name, String logo, String description) {
        this.number = number;
        this.name = name;
        this.logo = logo;
        this.description = description;
    }

    public String getNumber() { return number; }
    public String getName() { return name; }
    public String getLogo() { return logo; }
    public String getDescription() { return description; }
}
