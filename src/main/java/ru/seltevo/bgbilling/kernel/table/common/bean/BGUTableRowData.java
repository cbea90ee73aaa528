/*
 * Holds one table row as an ordered list of name/value pairs, searched by name with a linear scan
 * that stops at the first match. addValue always appends, so two entries may share a name, while
 * setValue and optValue act only on the first of them. The row id is read from the entry named
 * "id".
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Idable;

public class BGUTableRowData implements Idable {

    /**
     * getValues returns this live list and setValues keeps the caller's list itself, so later
     * addValue calls also change that list; every entry the scans reach needs a non-null name,
     * because getName().equals is called on it.
     */
    private List<BGUTableRowValue> values = new ArrayList<>();

    public List<BGUTableRowValue> getValues() {
        return values;
    }

    public void setValues(List<BGUTableRowValue> values) {
        this.values  = values;
    }

    /**
     * Overwrites the first entry with this name, or appends a new one if none matches: with [a=1]
     * present, setValue("a", "2") gives [a=2] while setValue("b", "2") gives [a=1, b=2].
     */
    public void setValue(String name, String value) {
        values.stream()
        .filter(row -> row.getName().equals(name))
        .findFirst()
        .ifPresentOrElse(row -> row.setValue(value), () -> addValue(name, value));
    }

    public BGUTableRowData addValue(BGUTableRowValue tableRowValue) {
        values.add(tableRowValue);
        return this;
    }

    public BGUTableRowData addValue(String name, String value) {
        values.add(new BGUTableRowValue(name, value));
        return this;
    }

    public BGUTableRowData addValue(String name, String value, String color) {
        values.add(new BGUTableRowValue(name, value, color));
        return this;
    }

    /**
     * Booleans and ints are stored as their string form, so true becomes "true" and 42 becomes
     * "42".
     */
    public BGUTableRowData addValue(String name, boolean value) {
        values.add(new BGUTableRowValue(name, String.valueOf(value)));
        return this;
    }

    public BGUTableRowData addValue(String name, int value) {
        values.add(new BGUTableRowValue(name, String.valueOf(value)));
        return this;
    }

    /**
     * map yields an empty Optional when the matching entry's value is null, so the result is empty
     * both when the name is absent and when its value is null.
     */
    public Optional<String> optValue(String key) {
        return Optional.ofNullable(values.stream()
                .filter(row -> row.getName().equals(key))
                .findFirst()
                .map(row -> row.getValue())
                .orElse(null));
    }

    /**
     * A row with no "id" entry passes "0" to Utils.parseInt, whose second argument is also 0.
     */
    @Override
    public int getId() {
        return Utils.parseInt(optValue("id").orElse("0"), 0);
    }
}
