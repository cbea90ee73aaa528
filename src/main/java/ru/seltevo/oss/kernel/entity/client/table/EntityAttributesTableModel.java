/*
 * Table model for one entity's attribute values against its specification. setData builds one row
 * per specification attribute, pairing it with the entity's stored value. getValue hands the whole
 * row object to the value column and, for list-typed attributes, fills in a missing display title
 * from that attribute's item list, fetched through EntityService and cached in maps.
 * isCellEditable limits editing to a fixed set of attribute types, and setValueAt stores nothing,
 * so the model itself keeps no edited values.
 */
package ru.seltevo.oss.kernel.entity.client.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

public class EntityAttributesTableModel extends BGTableModel<EntityAttrEntry>
{
    private Entity current;
    private ClientContext context;
    
    /**
     * Item lists keyed by specification attribute id; a fetched list is reused for later rows and
     * repaints, and nothing here clears it, so lists changed on the server after the first fetch
     * are not seen.
     */
    private Map<Integer, List<EntitySpecAttrListItem>> maps = new HashMap<>();

    public EntityAttributesTableModel(ClientContext context)
    {
        super("entityAttr", EntityAttrEntry.class, true);
        this.context = context;
    }

    protected void initColumns()
    {
        addColumnId();
        addColumn("Имя", 300, 300, 300, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        addColumn("Значение", null,  160, 160, -1, "value", true, true, HorizontalAlignmentTableCellRenderer.LEFT());
    }

    public Object getValue(EntityAttrEntry val, int columnIndex) throws Exception 
    {
        String identifier = getIdentifier(columnIndex);        
        if("value".equals(identifier)) 
        {                                                
            // надо заменить для специального типа "Список" ид на значение
            if(val.getSpecAttr().getType() == 4)
            {
                EntityAttrList attrList = (EntityAttrList) val.getAttr();
                
                if(attrList == null)
                {
                    return val;
                }
                
                // After a match the title is stored on attrList, so later repaints skip the
                // search; if no item matches, the title stays null and the search repeats against
                // the cached list on every call.
                if(attrList.getTitle() == null)
                {
                    List<EntitySpecAttrListItem> list = maps.get(val.specAttr.getId());
                    if(list == null)
                    {
                        list = this.context.getPort(EntityService.class).entitySpecAttrListItemList(val.specAttr.getId());
                        
                        maps.put(val.specAttr.getId(), list);                            
                    }     
                                        
                    for(EntitySpecAttrListItem item: list)
                    {
                        if(item.getId() == attrList.getValue())
                        {
                            attrList.setTitle(item.getTitle());
                            break;
                        }
                    }
                    
                }
            }
            
            // The value column returns the row itself rather than a plain value, so the renderer
            // and isCellEditable below receive the whole EntityAttrEntry.
            return val;                                           
        } 
        else 
        {
            return super.getValue(val, columnIndex);
        }
    }
    
    public void setData(Entity entity, EntitySpec specification)
    {
        this.current = entity;
        
        List<EntityAttrEntry> data = new ArrayList<EntityAttrEntry>();
        
        // A null specification gives an empty table.
        if(specification != null)
            for(AbstractSpecAttr spec: specification.getAttributeList())
            {
                // Rows follow the specification's attribute order; the value comes from the
                // entity's attribute map by specification attribute id and is null when the entity
                // has no map or no value for that attribute.
                data.add(new EntityAttrEntry(entity, spec, this.current.getEntityAttributes() == null ? null : this.current.getEntityAttributes().get(spec.getId())));
            }
            
        super.setData(data);
    }
    
    @Override
    public void setValueAt(Object val, int rowIndex, int columnIndex)
    {
        // значения через модель не записываются
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) 
    {
        boolean result = super.isCellEditable(rowIndex, columnIndex);
        
        if(result)
        {
            // Reads the cell back through the table, which for the value column is the
            // EntityAttrEntry returned by getValue; the cast depends on that.
            EntityAttrEntry attr = (EntityAttrEntry) table.getValueAt(rowIndex, columnIndex);
        
            Optional<EntitySpecAttrType> attributeType = EntitySpecAttrType.optEntitySpecAttrType(attr.getSpecAttr().getType());
        
            // An unknown type code leaves the Optional empty, and the cell is then not
            // editable.
            if(!attributeType.isPresent())
            {
                return false;
            }
            
            // Only these four types become editable; any other known type is refused even when the
            // base model allows editing the column.
            switch(attributeType.get())
            {
                case TEXT:
                case DATE:
                case LIST:                   
                case INT:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }                               
        }
                
        return result;
    }

}
