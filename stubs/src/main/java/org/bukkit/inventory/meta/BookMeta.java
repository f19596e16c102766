/* Stand-in for the Minecraft server's API: the meta of a written book (title, author, pages). */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BookMeta extends ItemMeta {
    private String title;
    private String author;
    private List<String> pages = new ArrayList<>();

    public BookMeta() {
    }

    /** The title, or null when it has none. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The author, or null when it has none. */
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /** A copy of the pages, one string to a page. */
    public List<String> getPages() {
        return new ArrayList<>(pages);
    }

    /** Replaces every page; null pages become empty ones. */
    public void setPages(List<String> pages) {
        this.pages = new ArrayList<>();
        if (pages != null) for (String p : pages) this.pages.add(p == null ? "" : p);
    }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(title, ((BookMeta) o).title)
                && Objects.equals(author, ((BookMeta) o).author) && pages.equals(((BookMeta) o).pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), title, author, pages);
    }

    @Override
    public String toString() {
        return (super.toString() + " title=" + title + " author=" + author + " pages=" + pages.size()).trim();
    }
}
