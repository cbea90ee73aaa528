/*
 * Plain holder that ties three strings (widths, positions and hiddens) to a user id, a module and
 * a table id, with every property exposed as an XML attribute through JAXB-annotated getters.
 * userId stays 0 and the strings stay null until set, and nothing here parses or checks what the
 * strings contain.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

public class BGUserTable {

    private int userId;
    private String module;
    private String tableId;
    private String widths;
    private String positions;
    private String hiddens;

    @XmlAttribute
    public int getUserId() {
        return userId;
    }

    @XmlAttribute
    public String getModule() {
        return module;
    }

    @XmlAttribute
    public String getTableId() {
        return tableId;
    }

    @XmlAttribute
    public String getWidths() {
        return widths;
    }

    @XmlAttribute
    public String getPositions() {
        return positions;
    }

    @XmlAttribute
    public String getHiddens() {
        return hiddens;
    }

    /**
     * Each setter returns this, so a record can be filled in one chained expression.
     */
    public BGUserTable setUserId(int userId) {
        this.userId = userId;
        return this;
    }

    public BGUserTable setModule(String module) {
        this.module = module;
        return this;
    }

    public BGUserTable setTableId(String tableId) {
        this.tableId = tableId;
        return this;
    }

    public BGUserTable setWidths(String widths) {
        this.widths = widths;
        return this;
    }

    public BGUserTable setPositions(String positions) {
        this.positions = positions;
        return this;
    }

    public BGUserTable setHiddens(String hiddens) {
        this.hiddens = hiddens;
        return this;
    }
}
