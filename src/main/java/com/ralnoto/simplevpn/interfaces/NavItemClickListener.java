/*
 * Callback interface with a single method that receives an int position.
 */
package com.ralnoto.simplevpn.interfaces;

public interface NavItemClickListener {
    void clickedItem(int position);
}
