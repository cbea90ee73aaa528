/*
 * Shows the list of zone maps and edits their titles, with a ServiceConfigZone for one map's codes
 * held in the same card layout. A mouse click on a row with a positive id switches to the zone
 * card, passing it the map id and title before it loads. New, edit, delete and setData go to the
 * zone panel while it is visible, and otherwise act on the map list. Edits use a hidden title form
 * whose hiding reloads the list. currentID holds the map being edited, with 0 meaning a new map.
 */
package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

public class ServiceConfigZoneMap extends ServiceConfigTabbedPanel
{
	private     BGTable 			table = new  BGTable();
	private  	JPanel 				edit = new JPanel( new GridBagLayout() );
	private     BGTextField  		title = new BGTextField();

	/**
	 * Map id for the title form and delete; 0 means a new map.
	 */
	private     int					currentID = 0 ;
	private     CardLayout cardLayout = new CardLayout() ;
	private     ServiceConfigZone zone = new ServiceConfigZone( ) ;

	public ServiceConfigZoneMap()
	{
		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		// Builds the table columns from the module document under the zone_map key.
		table.setHeader( rb_name, moduleDoc, "zone_map" ) ;
	}

	private void jbInit()
	{
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel() ;
		// An "ok" command saves; any other command cancels.
		okCancel.addActionListener( e -> { stopEdit( e.getActionCommand().equals( "ok" ) ); } ) ;

		edit.setBorder(new BGTitleBorder(" Редактирование "));

		edit.add(new JLabel( "Название" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		edit.add(title, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		edit.add(okCancel, new GridBagConstraints( 0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		edit.setVisible( false );

		JPanel tablePanel = new JPanel( new GridBagLayout() );

		tablePanel.add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		tablePanel.add( edit, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		// Each time the form is hidden, whether after a save or a cancel, the map list is
		// reloaded.
		edit.addComponentListener( new ComponentAdapter()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				setData();
			}
		} );

		// Two cards: the map list and the zone editor; the list shows first.
		this.setLayout( cardLayout );
		add( tablePanel, "table" );
		add( zone, "zone" );
		cardLayout.show( this, "table" );

		BGSwingUtilites.handleLDMouseClicked( table, e -> {
				tableMouseClicked( e );
		} );
	}

	private void tableMouseClicked( MouseEvent event)
	{
		// Only a positive row id opens the zone card. The title is passed before setData because
		// setData copies it onto the tree's top node.
		zone.setId( ClientUtils.getRowId( table ) )  ;
		if( zone.getId() > 0 )
		{
			zone.setTitle( ClientUtils.getRowId( table, null, "title" ) ) ;
			cardLayout.show( this, "zone" );
			zone.setData() ;
		}
	}

	public void startEdit()
	{
		// An existing map has its title fetched with MapGet; a new one starts with an empty title.
		if( currentID > 0 )
		{
			Request req = new Request()
			.setModule( "tariff.voice" )
			.setModuleId( getModuleId() )
			.setAction( "MapGet" )
			.setAttribute( "id", currentID ) ;
			Document doc = getDocument( req ) ;
			if( ClientUtils.checkStatus( doc ) )
			{
				Element rule = XMLUtils.getElement( doc, "map" ) ;
				title.setText( rule.getAttribute( "title" ) );
			}
		}
		else
			title.setText( "" );
		edit.setVisible( true );
	}

	public void stopEdit(boolean save)
	{
		// On save the form is hidden only when the server reports success, so a failed save keeps
		// the typed title for another try.
		if( save )
		{
			Request req = new Request()
			.setModule( "tariff.voice" )
			.setModuleId( getModuleId() )
			.setAction( "MapUpdate" )
			.setAttribute( "id", currentID )
			.setAttribute( "title", title.getText() );
			if( ClientUtils.checkStatus( getDocument( req ) ) )
			{
				edit.setVisible( false );
			}
		}
		else
			edit.setVisible( false );
	}
	@Override
	public void deleteItem()
	{
		// While the zone card is visible, the action goes to the zone panel instead of the map
		// list.
		if( zone.isVisible() )
			zone.deleteItem();
		else
		{
			currentID =  ClientUtils.getRowId( table ) ;
			if( currentID > 0 )
			{
				// Deletes only after the user confirms, then reloads the list on success.
				if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить карту?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
				{
					Request request = new Request()
							.setModule( "tariff.voice" )
							.setModuleId( getModuleId() )
							.setAction( "MapDelete" )
							.setAttribute( "id", currentID );
					if( ClientUtils.checkStatus( getDocument( request ) ) )
					{
						setData();
					}
				}
			}
		}
	}

	@Override
	public void newItem()
	{
		if( zone.isVisible() )
			zone.newItem();
		else
		{
			currentID =  0 ;
			startEdit();
		}
	}

	@Override
	public void editItem()
	{
		if( zone.isVisible() )
			zone.editItem();
		else
		{
			currentID =  ClientUtils.getRowId( table ) ;

			if( currentID > 0 )
			{
				startEdit() ;
			}
		}
	}
	@Override
	public void setData()
	{
		// The map list is reloaded only while the zone card is hidden.
		if( !zone.isVisible() )
		{
			Request request = new Request()
								.setModule( "tariff.voice" )
								.setModuleId( getModuleId() )
								.setAction( "Map" );
			Document doc = getDocument( request ) ;
			if( ClientUtils.checkStatus( doc ) )
			{
				table.updateData( XMLUtils.getNode( doc, "table" ) );
			}
		}
	}

	@Override
	public void	init(String rbName, int moduleId)
	{
		super.init(rbName, moduleId);
		// Gives the zone panel the same resource name and module id, so its requests reach the
		// same module.
		zone.init(rbName, moduleId);
	}
}
