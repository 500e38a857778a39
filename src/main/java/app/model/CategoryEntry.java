/*
 * Holds a category name with its id and parentId, stored as given.
 */
package app.model;

public class CategoryEntry {
    public String name;
    public int id, parentId;

    public CategoryEntry(String name, int id, int parentId) {
        this.name = name;
        this.id = id;
        this.parentId = parentId;
    }
}
