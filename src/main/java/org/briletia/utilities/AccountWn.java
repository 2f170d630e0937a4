/*
 * Declares an empty class with no fields or methods.
 */
package org.briletia.utilities;

public class AccountWn {
}
