/*
 * Supplies the columns and cell values for a table of entity specification attributes: an id
 * column plus type, title and comment columns, each keyed by an identifier string. Only the type
 * cell is computed here, turning the numeric type code into a readable title; every other
 * identifier is resolved by the base model's getValue.
 */
package ru.seltevo.oss.kernel.entity.client.model;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class EntitySpecAttrTableModel extends BGTableModel<EntitySpecAttr> {
    public EntitySpecAttrTableModel(String name) {
        super(name);
    }

    @Override
    protected void initColumns() {
        addColumnId();
        addColumn("Тип атрибута", 120, 120, 120, "type", true, HorizontalAlignmentTableCellRenderer.CENTER());
        addColumn("Название атрибута", 160, 260, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        addColumn("Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
    }

    @Override
    public Object getValue(EntitySpecAttr entitySpecAttr, int columnIndex) throws Exception {
        Object result = null;
        String id = getIdentifier(columnIndex);
        if ("type".equals(id)) {
            // A code that matches no known type yields an empty Optional, so the cell shows "???"
            // rather than throwing.
            result = EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType())
                    .map(EntitySpecAttrType::getTypeTitle)
                    .orElse("???");
        } else {
            result = super.getValue(entitySpecAttr, columnIndex);
        }
        return result;
    }
}
