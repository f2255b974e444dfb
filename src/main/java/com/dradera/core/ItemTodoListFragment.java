package com.dradera.core;

/**
 * The to-do list: the item list narrowed to tagged items, with its sort spinner and share action.
 */
public class ItemTodoListFragment extends ItemListFragment {

    public ItemTodoListFragment() {
        m_tagged = true;
    }
}
