/*
 * Declares items that each yield a payload, and a list of items that can be built from varargs.
 */
package app.items;

import java.util.ArrayList;

public interface Item {
    public static class ItemList extends ArrayList<Item> {

        public ItemList() {
        }

        /**
         * Appends the arguments in order, keeping duplicates and null entries.
         */
        public ItemList(Item... itemsArray) {
            for (Item currentItem :
                    itemsArray) {
                this.add(currentItem);
            }
        }
    }

    Payload getPayload();
}
