/*
 * Shows the counters of one contract tariff in a table and filters them on the client by counter
 * scope and by whether a value is redefined. showTariffCounters loads the counters, plus the
 * module list on first use, in a background task, then on the Swing event thread stores them and
 * calls doFilterTariffCounters, which copies the matching rows from contractTariffCounters into
 * the table model. requestId ties each load to the latest call so an older answer cannot overwrite
 * a newer one. The module list supplies names for the module column.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffCounter;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffCounterType;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;

public class TariffCounterPanel
	extends BGUPanel
{
	private ButtonGroup filterAccessories = new ButtonGroup();
	private JCheckBox onlyRedefined = new JCheckBox( "только переопределенные значения" );

	private TariffCounterTableModel counterTableModel = new TariffCounterTableModel();
	/**
	 * Full unfiltered list from the last accepted load; the table model only receives filtered
	 * copies.
	 */
	private List<ContractTariffCounter> contractTariffCounters = new ArrayList<>();
	/**
	 * Null until a load returns a module list; once set it is not fetched again.
	 */
	private List<BGModule> modules;
	/**
	 * Incremented by each showTariffCounters call and compared on the event thread, hence
	 * volatile.
	 */
	private volatile int requestId;

	@Override
	protected void jbInit()
	throws Exception
	{
		// The look-and-feel table font enlarged by two points; the cast expects it stored as a
		// FontUIResource.
		FontUIResource font = (FontUIResource)UIManager.get( "Table.font" );
		BGUTable table = new BGUTable( counterTableModel );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		table.setAutoRowHeight( true );
		table.setFont( new FontUIResource( new Font( font.getName(), font.getStyle(), font.getSize() + 2 ) ) );

		table.addMouseListener( new MouseAdapter()
		{

			@Override
			public void mouseClicked( MouseEvent mouseEvent )
			{
			}
		} );

		setLayout( new GridBagLayout() );

		// The filter bar sits on row 0 without stretching; the table goes below it and takes all
		// spare space.
		add( getTariffVariableTopPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );

		add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
	}

	private JPanel getTariffVariableTopPanel()
	{
		ActionListener actionListener = e -> {
			doFilterTariffCounters();
		};
		// The "any" button starts selected, so the group has a selection when
		// doFilterTariffCounters reads it.
		FilterTypeButton anyButton = new FilterTypeButton( "Любая", "any", actionListener, filterAccessories, true);
		FilterTypeButton contractButton = new FilterTypeButton( TariffCounterType.CONTRACT, actionListener, filterAccessories);
		FilterTypeButton accountButton = new FilterTypeButton( TariffCounterType.ACCOUNT, actionListener, filterAccessories);
		FilterTypeButton counterButton = new FilterTypeButton( TariffCounterType.COUNTER, actionListener, filterAccessories);
		// A change listener fires on every model change of the checkbox, such as rollover or
		// press, so filtering can run several times per click; each run rebuilds from the full
		// list, giving the same rows.
		onlyRedefined.addChangeListener( e -> doFilterTariffCounters());

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel("Область счетчика:"),
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( anyButton,
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 10, 0, 0 ), 0, 0 ) );
		panel.add( contractButton,
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( accountButton,
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( counterButton,
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( onlyRedefined,
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 30, 0, 0 ), 0, 0 ) );

		return panel;
	}

	public void doFilterTariffCounters()
	{
		List<ContractTariffCounter> data = new ArrayList<>();
		String access = filterAccessories.getSelection().getActionCommand();

		for( ContractTariffCounter contractTariffCounter : contractTariffCounters )
		{
			// A counter passes when the scope is "any" or matches its counterType, and, if
			// onlyRedefined is ticked, it must also be redefined. Example: with ACCOUNT selected
			// and the box ticked, an unredefined ACCOUNT counter and a redefined CONTRACT counter
			// are both dropped.
			boolean add =
					"any".equals( access )
							|| (TariffCounterType.CONTRACT.name().equals( access ) && contractTariffCounter.getCounterType() == TariffCounterType.CONTRACT)
							|| (TariffCounterType.ACCOUNT.name().equals( access ) && contractTariffCounter.getCounterType() == TariffCounterType.ACCOUNT)
							|| (TariffCounterType.COUNTER.name().equals( access ) && contractTariffCounter.getCounterType() == TariffCounterType.COUNTER);

			add = add &&
					(!onlyRedefined.isSelected()
							|| (onlyRedefined.isSelected() && contractTariffCounter.isRedefined()));

			if( add )
			{
				data.add( contractTariffCounter );
			}
		}
		counterTableModel.setData( data );
	}

	public void showTariffCounters( int contractTariffId)
	{
		// Taken before the id check, so a call with a non-positive id also makes any load still
		// running stale.
		final int request = ++requestId;
		if(contractTariffId > 0)
		{
			Async.of( () -> {
				List<ContractTariffCounter> counters = null;
				List<BGModule> loadedModules = null;
				try
				{
					// The list is fetched in the background task and handed to the UI thread,
					// where doFilterTariffCounters reads it.
					counters =
							getContext().getWebService( ContractTariffService.class, 0 ).contractTariffCounters( contractTariffId );

					// The module list is requested only while no earlier load has stored one.
					if(modules == null)
					{
						loadedModules = getContext().getWebService( ModuleService.class, 0 ).moduleList();
					}
				}
				catch( Exception e )
				{
					// On failure counters stays null, so the previous list is kept and only
					// refiltered.
					ClientUtils.showErrorMessageDialog( e );
				}
				finally
				{
					final List<ContractTariffCounter> resultCounters = counters;
					final List<BGModule> resultModules = loadedModules;
					SwingUtilities.invokeLater( () -> {
						if( resultModules != null )
						{
							// Stored even from a stale request, since the module list does not
							// depend on the tariff id.
							modules = resultModules;
						}
						// Example: calls for tariff 5 then tariff 7 get requests 1 and 2; if the
						// answer for 5 arrives last, 1 differs from requestId 2 and it is ignored.
						if( request != requestId )
						{
							return;
						}
						if( resultCounters != null )
						{
							contractTariffCounters = resultCounters;
						}
						doFilterTariffCounters();
					} );
				}
			} );
		}
		else
		{
			// A non-positive id empties the current list and the table at once on the calling
			// thread.
			contractTariffCounters.clear();
			doFilterTariffCounters();
		}
	}

	@Override
	protected void initActions()
	{
		new AbstractBGUPanel.BGActionRefresh( e -> {

		});
	}

	class TariffCounterTableModel
			extends BGTableModel<ContractTariffCounter>
	{
		public TariffCounterTableModel()
		{
			super( TariffCounterTableModel.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Модуль", 250, 250, 250, "moduleId", true, HorizontalAlignmentTableCellRenderer.CENTER() );

			addColumn( "ID диапазона", 200, 200, 200, "tariffNodeKey", true, HorizontalAlignmentTableCellRenderer.CENTER() );

			addColumn( "Название", 300, 400, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );

			addColumn( "Область счетчика", 150, 150, 150, "counterType", true, HorizontalAlignmentTableCellRenderer.CENTER() );

			addColumn( "ID счетчика", 100, 100, 100, "entityId", true, new ValueTableCellRenderer() );

			addColumn( "Значение(объем)", 200, 250, -1, "value", true, new ValueTableCellRenderer() );
		}

		@Override
		public Object getValue( ContractTariffCounter val, int column )
		        throws Exception
		{
			String identifier = getIdentifier( column );
			if("moduleId".equals( identifier ))
			{
				// Matches the counter's module id against the loaded list, giving "name [#id]", or
				// "??? [#id]" when nothing matches; modules must be loaded before rows render.
				// Example: module 3 named X shows "X [#3]". Other columns are left to the base
				// model.
				return modules.stream().filter( a -> a.getId() == val.getModuleId() ).findFirst().map( a -> a.getName() + " [#" + a.getId() + "]" ).orElse( "???" + " [#" + val.getModuleId()+ "]" );
			}

			return super.getValue( val, column );
		}
	}

	class ValueTableCellRenderer
			extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
		{
			ContractTariffCounter contractTariffCounter = counterTableModel.getRows().get( row );
			super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
			setBorder( BorderFactory.createEmptyBorder( 1, 3, 1, 3 ) );
			// Values of redefined counters are drawn in bold, chosen by looking up the counter at
			// the renderer's row index.
			setFont( contractTariffCounter.isRedefined() ? table.getFont().deriveFont( Font.BOLD ) : table.getFont() );
			return this;
		}
	}

	class FilterTypeButton
			extends JToggleButton
	{
		FilterTypeButton( TariffCounterType tariffCounterType, ActionListener actionListener, ButtonGroup buttonGroup )
		{
			// Uses the type's title as label and its name() as action command, the form
			// doFilterTariffCounters compares against.
			this( tariffCounterType.getTitle(), tariffCounterType.name(), actionListener, buttonGroup, false );
		}

		FilterTypeButton( String title, String actionCommand, ActionListener actionListener, ButtonGroup buttonGroup, boolean selected )
		{
			super( title, selected );
			setActionCommand( actionCommand );
			addActionListener( actionListener );
			// Joining the shared group makes the scope buttons mutually exclusive.
			buttonGroup.add( this );
		}
	}
}
