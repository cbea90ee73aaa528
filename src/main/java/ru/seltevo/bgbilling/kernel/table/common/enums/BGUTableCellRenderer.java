/*
 * Lists eleven renderer constants for table cells; the enum declares no fields or methods.
 */
package ru.seltevo.bgbilling.kernel.table.common.enums;

public enum BGUTableCellRenderer {

    TEXT_LEFT,
    TEXT_CENTER,
    TEXT_RIGHT,
    TEXT_COLOR_CENTER,
    INTEGER,
    DECIMAL,
    DATE,
    DATE_TIME,
    BOOLEAN,
    RADIO_LEFT,
    RADIO_CENTER

}
