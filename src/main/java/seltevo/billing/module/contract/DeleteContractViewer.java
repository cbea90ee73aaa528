package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Archive of deleted contracts: lists the archive files of a folder (optionally by file mask and
 * by the period the file was written in), shows a file's content and restores a contract from it,
 * either as it was or as a copy.
 */
public class DeleteContractViewer extends BGPanel
{
	private JComboBox<ComboBoxItem> folders = new JComboBox<>();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private JTextField mask = new JTextField( 15 );

	private ArchiveTableModel tableModel = new ArchiveTableModel();
	private BGUTable table = new BGUTable( tableModel );

	public DeleteContractViewer()
	{
		try
		{
			jbInit();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	private void jbInit()
	{
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		JButton showButton = new JButton( "Показать" );
		showButton.addActionListener( e -> trySetData() );
		JButton foldersButton = new JButton( "Обновить папки" );
		foldersButton.addActionListener( e -> loadFolders() );

		JPanel filterPanel = new JPanel( new GridBagLayout() );
		filterPanel.setBorder( new BGTitleBorder( " Фильтр " ) );
		filterPanel.add( new JLabel( "Папка:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		filterPanel.add( folders, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 100, 0 ) );
		filterPanel.add( foldersButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 10 ), 0, 0 ) );
		filterPanel.add( new JLabel( "Период:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		filterPanel.add( period, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 10 ), 0, 0 ) );
		filterPanel.add( new JLabel( "Маска файла:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		filterPanel.add( mask, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 10 ), 0, 0 ) );
		filterPanel.add( showButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

		JButton contentButton = new JButton( "Содержимое" );
		contentButton.addActionListener( e -> showContent() );
		JButton restoreButton = new JButton( "Восстановить" );
		restoreButton.setToolTipText( "Восстановить договор из архива" );
		restoreButton.addActionListener( e -> restore( "ArchiveRestore", "Восстановить договор из файла " ) );
		JButton restoreCloneButton = new JButton( "Восстановить копию" );
		restoreCloneButton.setToolTipText( "Восстановить из архива копию договора под новым кодом" );
		restoreCloneButton.addActionListener( e -> restore( "ArchiveRestoreClone", "Восстановить копию договора из файла " ) );

		JPanel buttonPanel = new JPanel( new GridBagLayout() );
		buttonPanel.add( contentButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		buttonPanel.add( restoreButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		buttonPanel.add( restoreCloneButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );

		setLayout( new GridBagLayout() );
		add( filterPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		add( buttonPanel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	public void init( String module, int moduleId )
	{
		super.init( module, moduleId );
		loadFolders();
	}

	private void loadFolders()
	{
		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( "ArchiveFoldersList" );
		Document doc = TransferManager.getDocument( request );
		try
		{
			if( ClientUtils.checkStatus( doc ) )
			{
				folders.setModel( ClientUtils.buildComboBox( XMLUtils.selectElement( doc, "//folder_list" ), getFolder() ) );
			}
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
	}

	private String getFolder()
	{
		ComboBoxItem item = (ComboBoxItem)folders.getSelectedItem();
		return item != null && item.getObject() != null ? item.getObject().toString() : "/";
	}

	@Override
	public void setData()
		throws Exception
	{
		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( "ArchiveInfo" );
		request.setAttribute( "folder", getFolder() );
		request.setAttribute( "date1", period.getDateString1() );
		request.setAttribute( "date2", period.getDateString2() );
		request.setAttribute( "mask", mask.getText().trim() );

		Document doc = TransferManager.getDocument( request );
		if( ClientUtils.checkStatus( doc ) )
		{
			List<ArchiveRow> rows = new ArrayList<>();
			for( Element row : XMLUtils.selectElements( doc, "//table/data/row" ) )
			{
				rows.add( new ArchiveRow( row.getAttribute( "f0" ), row.getAttribute( "f1" ) ) );
			}
			tableModel.setData( rows );
		}
	}

	private ArchiveRow getSelectedRow()
	{
		ArchiveRow row = tableModel.getSelectedRow();
		if( row == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите файл архива" );
		}
		return row;
	}

	private void showContent()
	{
		ArchiveRow row = getSelectedRow();
		if( row == null )
		{
			return;
		}

		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( "GetArchiveContent" );
		request.setAttribute( "folder", getFolder() );
		request.setAttribute( "file", row.getName() );
		Document doc = TransferManager.getDocument( request );
		if( ClientUtils.checkStatus( doc ) )
		{
			StringBuilder text = new StringBuilder();
			for( Element line : XMLUtils.selectElements( doc, "//archive/row" ) )
			{
				text.append( line.getAttribute( "text" ) ).append( '\n' );
			}
			JTextArea area = new JTextArea( text.toString() );
			area.setEditable( false );
			JScrollPane scroll = new JScrollPane( area );
			scroll.setPreferredSize( new Dimension( 700, 450 ) );
			JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), scroll, row.getName(), JOptionPane.PLAIN_MESSAGE );
		}
	}

	private void restore( String action, String question )
	{
		ArchiveRow row = getSelectedRow();
		if( row == null || !ClientUtils.confirm( question + row.getName() + "?", "Подтверждение" ) )
		{
			return;
		}

		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( action );
		request.setAttribute( "folder", getFolder() );
		request.setAttribute( "file", row.getName() );
		if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) )
		{
			ClientUtils.showMessageDialog( "Договор восстановлен" );
		}
	}

	/**
	 * Файл архива: имя и время записи.
	 */
	public static class ArchiveRow
	{
		private String name;
		private String date;

		public ArchiveRow( String name, String date )
		{
			this.name = name;
			this.date = date;
		}

		public String getName()
		{
			return name;
		}

		public String getDate()
		{
			return date;
		}
	}

	private static class ArchiveTableModel extends BGTableModel<ArchiveRow>
	{
		public ArchiveTableModel()
		{
			super( DeleteContractViewer.class.getName(), ArchiveRow.class );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Файл", 100, 300, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Дата записи", 120, 150, 200, "date", true, HorizontalAlignmentTableCellRenderer.CENTER() );
		}
	}
}
