/*
 * Describes one table column (title, minimum, preferred and maximum widths, field name, optional
 * class name, sortable and editable flags, and a cell renderer) and exposes each property as an
 * XML attribute through JAXB-annotated getters. Values can be set through the chaining setters on
 * the column itself or through the nested Builder, which writes the same private fields directly
 * and is single use. The static buildColumn factories are presets that run the Builder with fixed
 * titles, widths, sort flags and renderers for common kinds of column such as id, dates, decimals
 * and text.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.table.common.enums.BGUTableCellRenderer;

public class BGUTableColumn {

    private String title;
    /**
     * All three widths start at -1 and stay so unless set; no setter compares them with each
     * other, and buildColumnComment, for one, leaves max at -1 while min and pref are 100.
     */
    private int minWidth = -1;
    private int prefWidth = -1;
    private int maxWidth = -1;
    private String name;
    private String className;
    /**
     * A column whose flags or renderer are never set is neither sortable nor editable and is drawn
     * with TEXT_LEFT.
     */
    private boolean sortable = false;
    private boolean editable = false;
    private BGUTableCellRenderer tableCellRenderer = BGUTableCellRenderer.TEXT_LEFT;

    @XmlAttribute
    public String getTitle() {
        return title;
    }

    @XmlAttribute
    public int getMinWidth() {
        return minWidth;
    }

    @XmlAttribute
    public int getPrefWidth() {
        return prefWidth;
    }

    @XmlAttribute
    public int getMaxWidth() {
        return maxWidth;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    @XmlAttribute
    public String getClassName() {
        return className;
    }

    @XmlAttribute
    public boolean isSortable() {
        return sortable;
    }

    @XmlAttribute
    public boolean isEditable() {
        return editable;
    }

    @XmlAttribute
    public BGUTableCellRenderer getTableCellRenderer() {
        return tableCellRenderer;
    }

    /**
     * These setters return the column itself, so an existing column can still be changed in one
     * chained expression after the Builder has handed it over.
     */
    public BGUTableColumn setTitle(String title) {
        this.title = title;
        return this;
    }

    public BGUTableColumn setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        return this;
    }

    public BGUTableColumn setPrefWidth(int prefWidth) {
        this.prefWidth = prefWidth;
        return this;
    }

    public BGUTableColumn setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    /**
     * Copies one value into all three widths, so setWidth(120) gives min = pref = max = 120 and a
     * column that cannot be resized.
     */
    public BGUTableColumn setWidth(int width) {
        this.minWidth = width;
        this.prefWidth = width;
        this.maxWidth = width;
        return this;
    }

    public BGUTableColumn setName(String name) {
        this.name = name;
        return this;
    }

    public BGUTableColumn setClassName(String className) {
        this.className = className;
        return this;
    }

    public BGUTableColumn setSortable(boolean sortable) {
        this.sortable = sortable;
        return this;
    }

    public BGUTableColumn setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public BGUTableColumn setTableCellRenderer(BGUTableCellRenderer tableCellRenderer) {
        this.tableCellRenderer = tableCellRenderer;
        return this;
    }

    /**
     * The id preset is a fixed 80-wide sortable column named "id", the same key that
     * BGUTableRowData.getId reads, drawn with the INTEGER renderer.
     */
    public static BGUTableColumn buildColumnId() {
        return builder().setTitle("ID").setWidth(80, 80, 80).setName("id").setSortable(true).setTableCellRenderer(BGUTableCellRenderer.INTEGER).build();
    }

    public static BGUTableColumn buildColumnRadioLeft(String name) {
        return buildColumnRadio(name, BGUTableCellRenderer.RADIO_LEFT);
    }

    public static BGUTableColumn buildColumnRadioCenter(String name) {
        return buildColumnRadio(name, BGUTableCellRenderer.RADIO_CENTER);
    }

    /**
     * Both radio presets share the title "V", a fixed width of 50 and sorting; the left and center
     * variants differ only in the renderer they pass here.
     */
    public static BGUTableColumn buildColumnRadio(String name, BGUTableCellRenderer renderer) {
        return builder().setTitle("V").setWidth(50, 50, 50).setName(name).setSortable(true).setTableCellRenderer(renderer).build();
    }

    public static BGUTableColumn buildColumnPeriod() {
        return builder().setTitle("Период").setWidth(180, 180, 180).setName("period").setSortable(false).setTableCellRenderer(BGUTableCellRenderer.TEXT_CENTER).build();
    }

    /**
     * The four text presets share min 100, pref 200, max 300 and no sorting, and differ only in
     * the renderer.
     */
    public static BGUTableColumn buildColumnTextLeft(String title, String name) {
        return builder().setTitle(title).setWidth(100, 200, 300).setName(name).setSortable(false).setTableCellRenderer(BGUTableCellRenderer.TEXT_LEFT).build();
    }

    public static BGUTableColumn buildColumnTextCenter(String title, String name) {
        return builder().setTitle(title).setWidth(100, 200, 300).setName(name).setSortable(false).setTableCellRenderer(BGUTableCellRenderer.TEXT_CENTER).build();
    }

    public static BGUTableColumn buildColumnTextColorCenter(String title, String name) {
        return builder().setTitle(title).setWidth(100, 200, 300).setName(name).setSortable(false).setTableCellRenderer(BGUTableCellRenderer.TEXT_COLOR_CENTER).build();
    }

    public static BGUTableColumn buildColumnTextRight(String title, String name) {
        return builder().setTitle(title).setWidth(100, 200, 300).setName(name).setSortable(false).setTableCellRenderer(BGUTableCellRenderer.TEXT_RIGHT).build();
    }

    /**
     * The comment column sets min and pref to 100 but passes -1 as max, the same value as an unset
     * width.
     */
    public static BGUTableColumn buildColumnComment() {
        return builder().setTitle("Комментарий").setWidth(100, 100, -1).setName("comment").setSortable(false).setTableCellRenderer(BGUTableCellRenderer.TEXT_LEFT).build();
    }

    public static BGUTableColumn buildColumnDate(String title, String name) {
        return builder().setTitle(title).setWidth(120, 120, 120).setName(name).setSortable(true).setTableCellRenderer(BGUTableCellRenderer.DATE).build();
    }

    public static BGUTableColumn buildColumnDecimal(String title, String name) {
        return builder().setTitle(title).setWidth(150, 150, 150).setName(name).setSortable(true).setTableCellRenderer(BGUTableCellRenderer.DECIMAL).build();
    }

    public static BGUTableColumn buildColumnDateTime(String title, String name) {
        return builder().setTitle(title).setWidth(180, 180, 180).setName(name).setSortable(true).setTableCellRenderer(BGUTableCellRenderer.DATE_TIME).build();
    }

    /**
     * The only preset that sets className: boolean.class.toString() on a primitive type yields
     * just "boolean", and the caller's single width is used for min, pref and max alike.
     */
    public static BGUTableColumn buildColumnBoolean(String title, String name, int width) {
        return builder().setTitle(title).setWidth(width, width, width).setName(name).setClassName(boolean.class.toString()).setSortable(true).setTableCellRenderer(BGUTableCellRenderer.BOOLEAN).build();
    }

    /**
     * Unlike the fixed date and id presets, the user name column can vary from 150 to 300 with 200
     * preferred.
     */
    public static BGUTableColumn buildColumnUserName() {
        return builder().setTitle("Пользователь").setWidth(150, 200, 300).setName("userName").setSortable(true).setTableCellRenderer(BGUTableCellRenderer.TEXT_CENTER).build();
    }

    public static BGUTableColumn buildColumnLastUpdate() {
        return builder().setTitle("Дата создания/правки").setWidth(180, 180, 180).setName("lastUpdate").setSortable(true).setTableCellRenderer(BGUTableCellRenderer.DATE_TIME).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reached only through builder(), since its constructor is private; as a nested class it
     * writes the outer column's private fields without going through the column's setters.
     */
    public static class Builder {
        private BGUTableColumn column = null;

        private Builder() {
            this.column = new BGUTableColumn();
        }

        public Builder setTitle(String title) {
            column.title = title;
            return this;
        }

        public Builder setWidth(int minWidth, int prefWidth, int maxWidth) {
            column.minWidth = minWidth;
            column.prefWidth = prefWidth;
            column.maxWidth = maxWidth;
            return this;
        }

        public Builder setMinWidth(int minWidth) {
            column.minWidth = minWidth;
            return this;
        }

        public Builder setPrefWidth(int prefWidth) {
            column.prefWidth = prefWidth;
            return this;
        }

        public Builder setMaxWidth(int maxWidth) {
            column.maxWidth = maxWidth;
            return this;
        }

        public Builder setName(String name) {
            column.name = name;
            return this;
        }

        public Builder setClassName(String className) {
            column.className = className;
            return this;
        }

        public Builder setSortable(boolean sortable) {
            column.sortable = sortable;
            return this;
        }

        public Builder setEditable(boolean editable) {
            column.editable = editable;
            return this;
        }

        public Builder setTableCellRenderer(BGUTableCellRenderer tableCellRenderer) {
            column.tableCellRenderer = tableCellRenderer;
            return this;
        }

        /**
         * The return value is taken before the finally block clears the field, so the caller gets
         * the column and the builder is spent: any later setter throws NullPointerException and a
         * second build returns null.
         */
        public BGUTableColumn build() {
            try {
                return column;
            } finally {
                column = null;
            }
        }
    }
}
