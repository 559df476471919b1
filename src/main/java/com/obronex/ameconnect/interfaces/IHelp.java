/*
 * Single hook through which a screen shows its own help.
 */
package com.obronex.ameconnect.interfaces;

public interface IHelp {

    void showHelp();
}
