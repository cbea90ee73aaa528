/*
 * A dialog for picking a house, which works in two steps through one shared table. Text typed in
 * the street combo fires fillText, and the combo then offers up to 25 matching streets from
 * AddressService. When a street is entered or Search is pressed, streetEntered lists that street's
 * houses if the combo holds a street id above 0, and otherwise lists the streets whose names
 * contain the typed text. The table's column count tells the two modes apart. Double-clicking a
 * street row opens its houses, and double-clicking a house row applies the dialog, which puts the
 * house id into data.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBoxWithSearch;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.BGTableColumn;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

public class AddressHouseSearchDialog extends BGEditorDialog<House>
{
	/**
	 * Used only to reach AddressService when the street combo suggestions are filled.
	 */
	private ClientContext context;

	private BGComboBoxWithSearch street = new BGComboBoxWithSearch(2);
	private BGTextField house = new BGTextField(5);
	/**
	 * Shows either streets or houses. Its columns are rebuilt on every fill, and
	 * tableInStreetsMode reads the column count to tell which mode is current.
	 */
	private BGTable searchTable = new BGTable();

	/**
	 * Creates the house search dialog.
	 * @param title
	 * @param data
	 * @param context
	 */
	public AddressHouseSearchDialog( String title, House data, ClientContext context )
	{
		super( title, data );

		this.context = context;
	}

	@Override
	public void doDialogPanel() {
		panel.add( getFilterPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
			1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( getTablePanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
			1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		// Fills the table from whatever the street combo holds when the dialog is built. If
		// nothing is selected, the table stays empty.
		streetEntered();
	}

	@Override
	public JDialog getDialog() {
		final JDialog dialog = super.getDialog();

		// Clears the option pane's initial value, so no option is preselected when the dialog
		// opens.
		optionPane.setInitialValue(null);

		return dialog;
	}

	/**
	 * Stores the id of the selected house in the data; fails if the table shows streets or nothing is selected.
	 *
	 * @return true if a house is selected
	 * @see ru.seltevo.bgbilling.client.common.BGEditorDialog#doApply()
	 */
	@Override
	public boolean doApply() throws Exception
	{
		// Street rows have no houseId column, so the mode is checked before that column is read.
		if( tableInStreetsMode( searchTable ) )
		{
			ClientUtils.showErrorMessageDialog( "Не выбран дом" );

			return false;
		}

		int rowId = searchTable.getSelectedRow();
		if( rowId < 0 )
		{
			ClientUtils.showErrorMessageDialog( "Не выбран дом" );

			return false;
		}
		data.setId( Utils.parseInt( searchTable.getColumnValueString( rowId, "houseId" ) ) );

		return true;
	}

	// инициализация панели поиска
	private JPanel getFilterPanel()
	{
		// улица
		street.addActionListener( event -> {
			if( (event.getModifiers() & 0x10) > 0 )
				streetEntered();
		} );

		// fillText carries the text typed so far and reloads the suggestions. textEntered runs the
		// same search as the Search button.
		street.addPropertyChangeListener( evt -> {
			if( evt.getPropertyName().equals( "fillText" ) )
				fillStreetList( String.valueOf( evt.getNewValue() ) );
			else if( evt.getPropertyName().equals( "textEntered" ) )
				streetEntered();
		} );

		street.setEditable( true );

		// дом
		house.setHorizontalAlignment( SwingConstants.CENTER );
		house.addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				// Enter in the house field filters the selected street's houses by the typed
				// number. Nothing is requested unless the street id is above 0.
				if(e.getKeyChar() == KeyEvent.VK_ENTER)
				{
					int selectedStreetId = Integer.valueOf(street.getSelectedId());
					if(selectedStreetId > 0)
						fillListByHouses(selectedStreetId, house.getText());
				}
			}
		} );

		JButton searchButton = new JButton( "Найти" );
		searchButton.addActionListener( e -> streetEntered() );

		// основная панель
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( "Улица:" ),
			new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0, 5 ), 0, 0 ) );

		panel.add( street,
			new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 2, 5, 5, 5 ), 0, 0 ) );

		panel.add( new JLabel( "Дом [дробь]:" ),
			new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0, 5 ), 0, 0 ) );

		panel.add( house,
			new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 2, 5, 0, 5 ), 0, 0 ) );

		panel.add( searchButton,
			new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 2, 5, 5, 5 ), 0, 0 ) );

		return panel;
	}

	// панель с таблицей
	private JPanel getTablePanel()
	{
		// таблица поиска
		searchTable.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent mouseEvent )
			{
				if( mouseEvent.getClickCount() == 2 )
				{
					BGTable table = (BGTable) mouseEvent.getSource();
					int row =  table.getSelectedRow();
					// The id column depends on the mode: streetId for street rows, houseId for
					// house rows.
					int rowId = Integer.valueOf( tableInStreetsMode( table ) ? table.getColumnValueString(row, "streetId") : table.getColumnValueString(row, "houseId")) ;
					if(rowId > 0)
					{
						// A street row is replaced by that street's houses, and the house field's
						// text is still used as the filter.
						if(tableInStreetsMode(table))
							fillListByHouses(rowId, house.getText());
						else
						{
							// The first option is taken as the apply button. Clicking it sends a
							// house double-click through the normal apply path, including doApply.
							JButton applyButton = (JButton) optionPane.getOptions()[0];
							applyButton.doClick();
						}
					}
				}
			}
		} );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( "Найденные записи:" ),
			new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

		panel.add( BGSwingUtilites.wrapScrollPane( searchTable, 1000, 300 ),
			new GridBagConstraints( 1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		return panel;
	}

	// Clear house search entry
	protected void clearHouseSearchPanel()
	{
		// Only rows are removed here. The current columns, and with them the mode, stay as they
		// are.
		searchTable.removeRows();
		( (JTextComponent) street.getEditor().getEditorComponent() ).setText( "" );
		house.setText( "" );
	}

	// для работы с крупной базой улиц ComboBox'а, загружаем в него не весь список, а часть, начиная с введенного названия улицы
	private void fillStreetList( String streetTitle )
	{
		String streetMask = null;
		String cityMask = null;

		// Splits text of the form "street (city)", the same form used for the suggestion labels
		// below. For example, "Main (Spr" gives the street mask "Main" and the city mask "Spr".
		// Text such as "Main (", where '(' is the last character, leaves the city mask null.
		int pos = streetTitle.indexOf( '(' );
		if( pos < 0 )
		{
			streetMask = streetTitle.trim();
		}
		else
		{
			streetMask = streetTitle.substring( 0, pos ).trim();
			if( pos < streetTitle.length() - 1 )
			{
				cityMask = streetTitle.substring( pos + 1 ).trim();
			}
		}

		street.initPopup( streetTitle );
		try
		{
			// Only the first page of 25 matches is requested, so the combo shows at most 25
			// suggestions. Any failure is shown in a message dialog.
			for( Street s : context.getWebService( AddressService.class, 0 ).streetSearch( 0, streetMask, cityMask, new Page( 1, 25 ) ) )
				street.addItem( new ComboBoxItem( s.getId(), s.getTitle() + " (" + s.getCity().getTitle() + ")" ) );
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	private void fillListByStreets( String streetSubstring ) throws Exception
	{
		// Rows are cleared even for blank text. In that case the old columns stay and the table is
		// left empty.
		searchTable.removeRows();

		if( Utils.notBlankString( streetSubstring ) )
		{
			// The three columns built here are what tableInStreetsMode counts as street mode.
			searchTable.removeColumns();

			BGTableColumn column = null;

			column = BGTableColumn.getInstance( "cityTitle", "Город", new int[]{150, 150, 800}, false, "" );
			column.setEditable( false );
			column.setCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT() );
			searchTable.addColumn( column );

			column = BGTableColumn.getInstance( "streetTitle", "Улица", new int[]{150, 150, 1000}, false, "" );
			column.setEditable( false );
			column.setCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT() );
			searchTable.addColumn( column );
			searchTable.setAutoResizeMode( JTable.AUTO_RESIZE_NEXT_COLUMN );

			column = BGTableColumn.getInstance( "streetId", "ID", new int[]{80, 80, 80}, false, "" );
			column.setEditable( false );
			column.setCellRenderer( DecimalTableCellRenderer.INTEGER() );
			searchTable.addColumn( column );

			Request request = new Request();
			request.setModule( "admin" );
			request.setAction( "GetStreetsBySubstring" );
			request.setAttribute( "streetSubstring", streetSubstring );

			// Each data/streetList/street element of the reply becomes one row, with its values
			// added in column order: city, street, id.
			Document doc = TransferManager.getDocument( request );

			for( Element streetEl : XMLUtils.selectElements( doc, "data/streetList/street" ) )
			{
				Vector<String> row = new Vector<String>();
				row.add( streetEl.getAttribute( "cityTitle" ) );
				row.add( streetEl.getAttribute( "streetTitle" ) );
				row.add( streetEl.getAttribute( "streetId" ) );

				searchTable.addRow( row );
			}
		}
	}

	private void fillListByHouses( int streetId, String houseNum )
	{
		try
		{
			searchTable.removeRows();

			// A street id of 0 or below only clears the rows.
			if(streetId > 0)
			{
				Request request = new Request();
				request.setModule( "admin" );
				request.setAction( "FilterHouse" );
				request.setAttribute( "street", streetId );
				request.setAttribute( "house_frac", houseNum );

				Document doc = TransferManager.getDocument( request );
				Iterable<Element> houses = XMLUtils.selectElements( doc, "data/list/item" );

				// Columns are rebuilt only after the request succeeds. If the request fails, the
				// rows are gone but the old columns stay.
				searchTable.removeColumns();

				BGTableColumn column = null;

				column = BGTableColumn.getInstance( "house", "Дом", new int[]{-1, -1, -1}, false, "" );
				column.setEditable( false );
				column.setCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT() );
				searchTable.addColumn( column );
				searchTable.setAutoResizeMode( JTable.AUTO_RESIZE_LAST_COLUMN );

				column = BGTableColumn.getInstance( "houseId", "ID", new int[]{80, 80, 80}, false, "" );
				column.setEditable( false );
				column.setCellRenderer( DecimalTableCellRenderer.INTEGER() );
				searchTable.addColumn( column );

				for( Element houseItem : houses )
				{
					// The house number comes from the house attribute. When that is empty, it
					// falls back to the text after the first comma of title, so "Main St, 12/1"
					// gives " 12/1".
					String addressHouse = houseItem.getAttribute( "house" );
					if(addressHouse.isEmpty())
					{
						String address = houseItem.getAttribute( "title" );

						int pos = address.indexOf(",");
						if(pos > -1 && pos < address.length())
							addressHouse = address.substring(pos + 1);
					}
					// Matching is by substring, not exact equality. A filter of "1" keeps "1",
					// "12" and "21", and an empty filter keeps every house.
					if(houseNum.equals("") || addressHouse.indexOf( houseNum ) > -1)
					{
						Map<String, String> row = new HashMap<String, String>();
						// The row shows the full title, not the extracted number that was matched.
						row.put( "house", houseItem.getAttribute( "title" ) );
						row.put( "houseId", houseItem.getAttribute( "id" ) );
						searchTable.addRow( row );
					}
				}
			}
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	private void streetEntered()
	{
		try
		{
			Object selectedItem = street.getSelectedItem();
			if(selectedItem != null)
			{
				// An id above 0 means a street was picked from the suggestions. Otherwise the
				// combo's text is used as a substring for a street search.
				int selectedStreetId = Utils.parseInt(street.getSelectedId());
				if(selectedStreetId > 0)
					fillListByHouses(selectedStreetId, house.getText());
				else
					fillListByStreets(selectedItem.toString());
			}
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	// the street list has three columns, the house list two
	private boolean tableInStreetsMode(BGTable table)
	{
		// Three columns means the table holds street rows, and the two-column house layout means
		// house rows.
		if(table.getColumnCount() == 3)
			return true;

		return false;
	}
}
