/*
 * A single named cell value with an optional color, all three held as strings that start as null
 * and are exposed as XML attributes through JAXB-annotated getters, with setters that return the
 * same object.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

public class BGUTableRowValue {

    private String name = null;
    private String value = null;
    private String color = null;

    /**
     * Leaves all fields null; JAXB needs a no-argument constructor to create instances when
     * reading XML.
     */
    public BGUTableRowValue() {
    }

    public BGUTableRowValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public BGUTableRowValue(String name, String value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public BGUTableRowValue setName(String name) {
        this.name = name;
        return this;
    }

    @XmlAttribute
    public String getValue() {
        return value;
    }

    /**
     * BGUTableRowData.setValue calls this to overwrite an existing entry in place rather than
     * adding a second one.
     */
    public BGUTableRowValue setValue(String value) {
        this.value = value;
        return this;
    }

    @XmlAttribute
    public String getColor() {
        return color;
    }

    public BGUTableRowValue setColor(String color) {
        this.color = color;
        return this;
    }
}
