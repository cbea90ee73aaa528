package ru.seltevo.oss.kernel.entity.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.client.table.EntityAttrEntry;
import ru.seltevo.oss.kernel.entity.client.table.EntityAttributesTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

/**
 * Закладка редактирования значений атрибутов сущности, которую держит общая с формой-владельцем
 * ссылка. Действия "new" и "edit" загружают атрибуты по спецификации сущности, "ok" записывает
 * изменённые значения в сущность (сохраняет их форма-владелец вместе с сущностью).
 */
public class EntityAttributesForm
	extends BGUPanel
{
	private final AtomicReference<Entity> currentRef;
	private final EntityAttributesTableModel model;
	private BGUTable table;

	public EntityAttributesForm( AtomicReference<Entity> currentRef, ClientContext context )
	{
		super( new BorderLayout(), context );
		this.currentRef = currentRef;
		this.model = new EntityAttributesTableModel( context );
	}

	@Override
	protected void jbInit()
	{
		table = new BGUTable( model );
		table.getColumnModel().getColumn( table.convertColumnIndexToView( 2 ) ).setCellEditor( new AttrCellEditor() );
		add( new JScrollPane( table ), BorderLayout.CENTER );
	}

	@Override
	protected void initActions()
	{
		new BGActionNew( e -> load() );
		new BGActionEdit( e -> load() );
		new DefaultAction( "ok", "Сохранить" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				if( table != null && table.isEditing() )
				{
					table.getCellEditor().stopCellEditing();
				}
				Entity entity = currentRef.get();
				if( entity == null )
				{
					return;
				}
				Map<Integer, EntityAttr> attrs = new HashMap<>();
				for( EntityAttrEntry entry : model.getRows() )
				{
					if( entry.getAttr() != null )
					{
						attrs.put( entry.getSpecAttr().getId(), entry.getAttr() );
					}
				}
				entity.setEntityAttributes( attrs );
			}
		};
	}

	private void load()
		throws Exception
	{
		Entity entity = currentRef.get();
		EntitySpec spec = null;
		if( entity != null && entity.getEntitySpecId() > 0 )
		{
			spec = getContext().getPort( EntityService.class ).entitySpecGet( entity.getEntitySpecId() );
		}
		model.setData( entity, spec );
	}

	/**
	 * Редактор значения: строка для текста, числа и даты (дд.мм.гггг), выпадающий список для списка.
	 */
	private class AttrCellEditor
		extends AbstractCellEditor
		implements TableCellEditor
	{
		private final JTextField text = new JTextField();
		private final JComboBox<EntitySpecAttrListItem> combo = new JComboBox<>();
		private EntityAttrEntry entry;
		private EntitySpecAttrType type;

		AttrCellEditor()
		{
			combo.setRenderer( new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
				{
					String title = value instanceof EntitySpecAttrListItem ? ((EntitySpecAttrListItem)value).getTitle() : null;
					return super.getListCellRendererComponent( list, title != null ? title : " ", index, isSelected, cellHasFocus );
				}
			} );
		}

		@Override
		public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
		{
			entry = (EntityAttrEntry)value;
			type = EntitySpecAttrType.optEntitySpecAttrType( entry.getSpecAttr().getType() ).orElse( EntitySpecAttrType.TEXT );
			if( type == EntitySpecAttrType.LIST )
			{
				combo.removeAllItems();
				combo.addItem( new EntitySpecAttrListItem() );
				try
				{
					List<EntitySpecAttrListItem> items = getContext().getPort( EntityService.class ).entitySpecAttrListItemList( entry.getSpecAttr().getId() );
					int selected = entry.getAttr() instanceof EntityAttrList ? ((EntityAttrList)entry.getAttr()).getValue() : 0;
					for( EntitySpecAttrListItem item : items )
					{
						combo.addItem( item );
						if( item.getId() == selected )
						{
							combo.setSelectedItem( item );
						}
					}
				}
				catch( Exception e )
				{
					ClientUtils.showErrorMessageDialog( e );
				}
				return combo;
			}
			text.setText( entry.toString() );
			return text;
		}

		@Override
		public Object getCellEditorValue()
		{
			return entry;
		}

		@Override
		public boolean stopCellEditing()
		{
			int entityId = entry.getEntity() != null ? entry.getEntity().getEntityId() : 0;
			int specAttrId = entry.getSpecAttr().getId();
			String value = text.getText().trim();
			switch( type )
			{
				case INT:
					entry.setAttr( new EntityAttrInt( entityId, specAttrId, Utils.parseInt( value, 0 ) ) );
					break;
				case DATE:
					Date date = Utils.isBlankString( value ) ? null : TimeUtils.parseDate( value, "dd.MM.yyyy" );
					if( !Utils.isBlankString( value ) && date == null )
					{
						ClientUtils.showErrorMessageDialog( "Неверный формат даты, ожидается дд.мм.гггг" );
						return false;
					}
					entry.setAttr( new EntityAttrDate( entityId, specAttrId, date ) );
					break;
				case LIST:
					EntitySpecAttrListItem item = (EntitySpecAttrListItem)combo.getSelectedItem();
					entry.setAttr( item == null || item.getId() <= 0 ? null : new EntityAttrList( entityId, specAttrId, item.getId(), item.getTitle() ) );
					break;
				default:
					entry.setAttr( new EntityAttrText( entityId, specAttrId, text.getText() ) );
					break;
			}
			return super.stopCellEditing();
		}
	}
}
