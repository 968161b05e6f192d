/*
 * Two-valued enum with the constants IP and FILE.
 */
package com.ralnoto.simplevpn.enumtype;

public enum FormType {
    IP,
    FILE
}
