/*
 * Callback that receives the index of a selected item.
 */
package com.Velletia.ui;

public interface SelectionListener {

    public void onSelect(int itemIndex);
}
