package org.briletia.views;

// Interface for lines that hold a value

public interface LineInterface {
    /**
     * Sets the line's value from text. Lines without a text field may ignore it.
     */
    void setValue(String value);
}
