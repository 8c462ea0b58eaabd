import java.util.Vector;

/**
 * A page or list of menu items. MenuScreen fills each group in an anonymous subclass, and
 * parent is the group that back returns to.
 */
public abstract class MenuGroup {
    public Vector items;
    /**
     * Index in items of the current item; MenuGroupTest expects select of an item not in items to
     * leave it.
     */
    public int selected;
    public MenuGroup parent;

    public abstract void add(MenuItem item);

    public abstract void next();

    public abstract void previous();

    public abstract MenuItem current();

    public abstract void select(MenuItem item);
}
