/*
 * Callback that receives a dialog's id and the button chosen.
 */
package org.briletia;

public interface DialogReturner {
    void onConfirmDialog(int id, int wichtButton);
}
