/*
 * Base class for the loader utility panels. It supplies service ports obtained lazily, a cached
 * list of contract parameter attributes, and builders for the form pieces that recur (file
 * chooser, editable data area, format help, result area, OK/Cancel buttons, parameter pickers).
 * Input pieces report back through an AtomicReference<String> holder passed in by the caller. The
 * button panel calls doUtil and doClearForm, both empty here. Errors from services and from file
 * reading are shown in a dialog rather than thrown.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client;

import seltevo.billing.module.common.BGSelectFilePanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public abstract class UtilPanel extends BGUPanel
{
	private LoaderService loaderService = null;
	private ContractParameterService contractParameterService = null;
	/**
	 * Filled once by getContractParameterList; null means the list is not loaded yet.
	 */
	private List<ContractParameterGroupAttr> contractParameterList = null;
	/**
	 * One result area per panel, wrapped by getImportResultPanel. A Swing component has only one
	 * parent, so building that panel twice moves the area into the newer panel.
	 */
	protected JTextArea importResult = new JTextArea();

	/**
	 * Asks the context for the port on the first call and reuses it afterwards;
	 * getContractParameterService works the same way.
	 */
	protected LoaderService getLoaderService()
	{
		if( loaderService == null )
		{
			loaderService = getContext().getPort( LoaderService.class );
		}
		return loaderService;
	}

	protected ContractParameterService getContractParameterService()
	{
		if( contractParameterService == null )
		{
			contractParameterService = getContext().getPort( ContractParameterService.class );
		}
		return contractParameterService;
	}

	protected List<ContractParameterGroupAttr> getContractParameterList()
	{
		// An empty type array means no type filter.
		return getContractParameterList( new int[0] );
	}

	/**
	 * The type filter applies only when the cache is built, and later calls return the cached list
	 * whatever types they pass. For example, a first call with {1, 3} keeps attributes of type 1
	 * or 3, and a later call with {} still returns only those.
	 */
	protected List<ContractParameterGroupAttr> getContractParameterList( int[] types )
	{
		if( contractParameterList == null )
		{
			contractParameterList = new ArrayList<ContractParameterGroupAttr>();
			try
			{
				List<Integer> typeList = new ArrayList<Integer>();
				for( int type : types )
				{
					typeList.add( type );
				}

				for( ContractParameterGroupAttr cpga : getContractParameterService().contractParameterGroupAttrList() )
				{
					// Keeps every attribute when types is empty; otherwise keeps only those whose
					// type appears in types.
					if( types.length != 0 && !typeList.contains( cpga.getType() ) )
					{
						continue;
					}
					contractParameterList.add( cpga );
				}
			}
			catch( Exception e )
			{
				// On failure the cache stays non-null with whatever was added before the error, so
				// the load is not retried.
				ClientUtils.showErrorMessageDialog( e );
			}
		}
		return contractParameterList;
	}

	/**
	 * Reads the whole file into memory; if opening or reading fails, shows an error dialog and
	 * returns null.
	 */
	protected byte[] getDataFromFile( File file )
	{
		byte[] data = null;
		try
		{
			data = Utils.readByBlock( new FileInputStream( file ) );
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
		return data;
	}

	protected PanelContractParameter getContractParameterPanel( String title, int[] types )
	{
		PanelContractParameter panel = new PanelContractParameter( title );
		// Turns the cached attributes into IdTitle entries for the list, so the first-call filter
		// rule applies here too.
		panel.getList().setData( getContractParameterList( types ).stream().map( cpga -> cpga.toIdTitle() ).toList() );
		return panel;
	}

	protected PanelContractParameters getPanelContractParameters( int[] types )
	{
		PanelContractParameters panel = new PanelContractParameters();
		// Fills the table with the cached attributes under the same filter rule.
		panel.model.setData( getContractParameterList( types ) );
		return panel;
	}

	protected JPanel getTextPanel( String title, BGTextField textField )
	{
		int row = 0;
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( title ), new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 5, 5, 2, 5 ), 0, 0 ) );
		panel.add( textField, new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 5, 2, 5 ), 0, 0 ) );
		return panel;
	}

	protected JPanel getHelpPanel( String title, String help )
	{
		JTextArea taHelp = new JTextArea( 5, 5 );
		taHelp.setMargin( new Insets( 3, 3, 3, 3 ) );
		taHelp.setLineWrap( true );
		taHelp.setWrapStyleWord( true );
		taHelp.setText( help );
		taHelp.setEditable( false );

		int row = 0;
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( title ), new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 5, 5, 2, 5 ), 0, 0 ) );
		panel.add( new JScrollPane( taHelp ), new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 5, 2, 5 ), 0, 0 ) );
		return panel;
	}

	protected JPanel getButtonPanel()
	{
		BGButtonPanelOkCancel buttonPanel = new BGButtonPanelOkCancel();
		// The "ok" command runs doUtil, and any other command runs doClearForm.
		buttonPanel.addActionListener( ae -> {

			if( ae.getActionCommand().equals( "ok" ) )
			{
				doUtil();
			}
			else
			{
				doClearForm();
			}
		} );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( buttonPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		return panel;
	}

	protected JPanel getFilePanel( AtomicReference<String> data )
	{
		BGSelectFilePanel selectFilePanel = new BGSelectFilePanel();
		selectFilePanel.setDialogTitle( "Выберите файл с данными для импорта" );
		selectFilePanel.setShowPath( true );
		selectFilePanel.setFileFieldBackground( new JTextField().getBackground() );
		selectFilePanel.setFileFilter( "csv", "Text CSV" );

		// Loads the chosen file as text into the holder only when "fileSelected" fires and the
		// path is an existing regular file; otherwise the holder keeps its previous value.
		// Files.readString decodes as UTF-8 and throws on malformed input, which here shows an
		// error dialog.
		selectFilePanel.addPropertyChangeListener( e -> {

			if( "fileSelected".equals( e.getPropertyName() ) )
			{
				File file = selectFilePanel.getSelectedFile();
				if( file != null )
				{
					Path path = file.toPath();
					if( Files.exists( path ) && Files.isRegularFile( path ) )
					{
						try
						{
							data.set( Files.readString( path ) );
						}
						catch( Exception ex )
						{
							ClientUtils.showErrorMessageDialog( ex );
						}
					}
				}
			}
		} );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( new BGTitleBorder( "Загрузить данные из файла" ) );
		panel.add( selectFilePanel, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		return panel;
	}

	protected JPanel getInfoPanel( JTextArea taInfo )
	{
		return getInfoPanel( taInfo, null );
	}

	protected JPanel getInfoPanel( JTextArea taInfo, String title )
	{
		// Makes the caller's text area wrapped and read-only. A null title gives the default
		// format heading.
		taInfo.setMargin( new Insets( 3, 3, 3, 3 ) );
		taInfo.setWrapStyleWord( true );
		taInfo.setLineWrap( true );
		taInfo.setEditable( false );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( title != null ? title : "Формат записей:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		panel.add( new JScrollPane( taInfo ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 2, 5, 5, 5 ), 0, 0 ) );
		return panel;
	}

	protected JPanel getDataPanel( AtomicReference<String> data )
	{
		JTextArea taData = new JTextArea( 10, 50 );
		taData.setMargin( new Insets( 3, 3, 3, 3 ) );
		// Copies the text into the holder only when focus is lost, so edits made while the area
		// still has focus are not yet in the holder. The area is never filled from the holder.
		taData.addFocusListener( new FocusListener() {

			@Override
			public void focusLost( FocusEvent e )
			{
				data.set( taData.getText() );
			}

			@Override
			public void focusGained( FocusEvent e )
			{
			}
		} );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( "Данные для импорта (можно редактировать):" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		panel.add( new JScrollPane( taData ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		return panel;
	}

	protected JPanel getImportResultPanel()
	{
		// Edits the shared importResult field, so each call reconfigures and re-wraps that same
		// area.
		importResult.setMargin( new Insets( 3, 3, 3, 3 ) );
		importResult.setEditable( false );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( "Результаты импорта:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		panel.add( new JScrollPane( importResult ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 2, 5, 5, 5 ), 0, 0 ) );
		return panel;
	}

	/**
	 * Empty hook, run by the OK command.
	 */
	protected void doUtil()
	{
	}

	/**
	 * Empty hook, run by any non-OK command.
	 */
	protected void doClearForm()
	{
	}

	/**
	 * This and the classes below are inner (non-static) classes, so each instance needs an
	 * enclosing UtilPanel.
	 */
	public class PanelContractParameter extends JPanel
	{
		BGUList<IdTitle> list = new BGUList<IdTitle>();

		public PanelContractParameter()
		{
			this( null );
		}

		public PanelContractParameter( String title )
		{
			super( new GridBagLayout() );
			list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			int row = 0;
			add( new JLabel( title != null ? title : "Выберите параметр договора:" ), new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets( 5, 10, 2, 5 ), 0, 0 ) );
			add( new JScrollPane( list ), new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets( 0, 5, 2, 5 ), 0, 0 ) );
		}

		public BGUList<IdTitle> getList()
		{
			return list;
		}
	}

	public class PanelContractParameters extends JPanel
	{
		/**
		 * The model id is this class's name, so every PanelContractParameters instance uses the
		 * same id.
		 */
		ContractParameterTableModel model = new ContractParameterTableModel( ContractParameterTableModel.class.getName() );
		BGUTable table = new BGUTable( model );

		public PanelContractParameters()
		{
			super( new GridBagLayout() );

			int row = 0;
			add( new JLabel( "Параметры договора:" ), new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets( 5, 5, 2, 5 ), 0, 0 ) );
			add( new JScrollPane( table ), new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets( 0, 5, 2, 5 ), 0, 0 ) );
		}
	}

	public class ContractParameterTableModel extends BGTableModel<ContractParameterGroupAttr>
	{
		public ContractParameterTableModel( String id )
		{
			super( id );
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			// After the id column, shows each attribute's title property, left-aligned.
			addColumn( "Название параметра", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	}

	public class PanelTitleLabel extends JLabel
	{
		public PanelTitleLabel( String title )
		{
			super( title );
			// A bold 15-point Dialog font marks a section heading.
			setFont( new Font( "Dialog", Font.BOLD, 15 ) );
		}
	}
}
