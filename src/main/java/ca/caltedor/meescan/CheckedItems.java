package ca.caltedor.meescan;

import java.util.ArrayList;

/**
 * The items of the current session, pending and checked out, in the order they are listed.
 */
class CheckedItems
{
    private final ArrayList<Item> items = new ArrayList<>();

    /**
     * A newly scanned item (first) goes to the top of the list; loaded items keep the server's
     * order.
     */
    void add(Item item, boolean first)
    {
        if (first) items.add(0, item);
        else items.add(item);
    }

    void clear()
    {
        items.clear();
    }

    boolean contains(String barcode)
    {
        for (Item item : items)
        {
            // Barcodes are matched exactly, case included.
            if (item.barcode.equals(barcode)) return true;
        }
        return false;
    }

    void remove(String barcode)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Only the first item with that barcode is removed, so a duplicate stays listed.
            if (items.get(i).barcode.equals(barcode))
            {
                items.remove(i);
                return;
            }
        }
    }

    int size()
    {
        return items.size();
    }

    int countOf(Item.ItemStatus status)
    {
        int count = 0;
        for (Item item : items)
        {
            if (item.status == status) count++;
        }
        return count;
    }

    /**
     * The index counts only the items of that status.
     */
    Item get(Item.ItemStatus status, int index)
    {
        for (Item item : items)
        {
            // Example: with CHECKED_OUT, PENDING, CHECKED_OUT listed, get(CHECKED_OUT, 1) is the
            // third item; an index past the last gives null.
            if (item.status == status && index-- == 0) return item;
        }
        return null;
    }
}
