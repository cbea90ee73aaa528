/*
 * Maintains a tree of device groups. A tree table shows the hierarchy loaded from the device
 * service, and the refresh, new, edit and delete actions change it. Subclasses supply the service
 * through getWs, so the panel works over any DeviceService implementation. The editor dialog
 * copies title and comment into the group bean, saves it through the service, reloads the tree and
 * reselects the saved row by the id the service returns. Delete also reloads the tree after the
 * service call.
 */
package ru.seltevo.oss.systems.inventory.resource.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;

/**
 * Интерфейс настройки групп.<br>
 */
public abstract class DeviceGroupPanel
	extends BGUPanel
{
	private DeviceGroupTreeTableModel model;

	public DeviceGroupPanel(ClientContext context)
	{
		super(new GridBagLayout(), context);
		this.model = new DeviceGroupTreeTableModel();
	}

	@Override
	protected void jbInit()
	{
		BGUTreeTable treeTable = new BGUTreeTable( model );
		add(new JScrollPane( treeTable ), 
				new GridBagConstraints(0, 2, 1, 1, 1, 1,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

		// A generated listener ties the tree table's enabled property to the panel's "edit"
		// property. It passes each change event's old value to setEnabled.
		addPropertyChangeListener( "edit", EventHandler.create( PropertyChangeListener.class, treeTable, "enabled", "oldValue" ) );
		// The panel itself is passed so that editing can be handled for the table.
		BGSwingUtilites.handleEdit( treeTable, this );
	}

	protected abstract DeviceService<?,?> getWs();
	
	@Override
	protected void initActions()
	{
		// The root group is fetched asynchronously, and the model is only updated in the thenSwing
		// stage.
		new BGActionRefresh( e -> Async.of(() -> getWs().deviceGroupRoot()).thenSwing( a -> model.setData( a ) ));

		new BGActionNew( e ->
		{
			DeviceGroup parent = model.getSelectedRow();
			DeviceGroup newDeviceGroup = new DeviceGroup();
			// A new group starts with id -1. With no row selected, parent id 0 is used, and
			// otherwise the selected group becomes the parent.
			newDeviceGroup.setId( -1 );
			newDeviceGroup.setParentId( parent != null ? parent.getId() : 0 );

			new DeviceGroupEditor( "Добавление группы", newDeviceGroup ).open();
		});

		new BGActionEdit( e ->
		{
			DeviceGroup deviceGroup = model.getSelectedRow();
			if( deviceGroup == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите строку для редактирования" );
				return;
			}

			new DeviceGroupEditor( "Редактирование группы", deviceGroup ).open();
		});

		new BGActionDelete( e ->
		{
			DeviceGroup deviceGroup = model.getSelectedRow();
			if( deviceGroup == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите строку для удаления" );
				return;
			}
			// The root is found by comparing object identity with the model's root, so the top of
			// the tree cannot be deleted.
			if( deviceGroup == model.getRoot() )
			{
				ClientUtils.showErrorMessageDialog( "Корневую группу удалять нельзя" );
				return;
			}

			if( BGSwingUtilites.confirmDelete( "группу", deviceGroup ) )
			{
				// Delete is followed by a refresh so that the removed row disappears from the
				// tree.
				getWs().deviceGroupDelete( deviceGroup.getId() );
				performAction("refresh");
			}
		});

	}

	class DeviceGroupEditor extends BGEditorDialog<DeviceGroup>
	{
		private BGTextField title = new BGTextField( 50 );
		private JTextArea comment = new JTextArea( 4, 50 );

		public DeviceGroupEditor(String title, DeviceGroup data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			addFieldV( "Название:", title );
			addFieldV( "Комментарий:", new JScrollPane( comment ) );
			title.setText( data.getTitle() );
			comment.setText( data.getComment() );
			comment.setMargin( new Insets( 3, 3, 3, 3 ) );
		}

		@Override
		public boolean doApply() throws Exception
		{
			// A title that is empty or contains only whitespace stops the save before the bean is
			// modified.
			if( title.getText().isBlank() )
			{
				ClientUtils.showErrorMessageDialog( "Введите название группы" );
				return false;
			}

			data.setTitle( title.getText() );
			data.setComment( comment.getText() );

			// The id returned by the service is used to reselect the saved group after the refresh
			// that follows.
			int id = getWs().deviceGroupUpdate( data );
			performAction( "refresh" );
			model.setSelectedRow( id );
			return true;
		}
	}

	/**
	 * Defines the columns: title, then comment, then id.
	 */
	class DeviceGroupTreeTableModel
		extends BGTreeTableModel<DeviceGroup>
	{
		public DeviceGroupTreeTableModel()
		{
			super( DeviceGroupTreeTableModel.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Название", DeviceGroup.class, -1, 300, -1, "title", false );
			addColumn( "Комментарий", -1, 400, -1, "comment", false );
			addColumnId();
		}

		@Override
		public Icon getIcon(DeviceGroup value)
		{
			return super.getIcon( value );
		}
	}
}
