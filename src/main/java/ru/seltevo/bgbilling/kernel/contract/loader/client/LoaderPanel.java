/*
 * Hosts the loader utilities in one tab, with a list of their titles on the left and a card panel
 * on the right showing the chosen one. Utility classes come from the panels array and are read by
 * reflection. Each class must expose public static String fields TITLE (the list text) and
 * CARD_NAME (the card key), and a public no-argument constructor that yields a Component extending
 * BGUPanel. A panel is created on its first selection and reused after that. Toolbar actions go to
 * whichever panel is current.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.list.renderer.DirectoryListCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterConvertPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterDeletePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterMergePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterUpdatePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportContractPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportContractParameter;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportInetAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportTvAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportVoiceAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.LinkContractToTariff;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.MovePhonePointToVoiceAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.SetContractPeriodPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.UpdateBalancePanel;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.model.IdTitle;

public class LoaderPanel extends BGUTabPanel
{
	public static final String TAB_ID = "contractLoader";
	/**
	 * Utility currently shown; it is null until the first selection succeeds, and
	 * panelsPerformAction does nothing while it is null.
	 */
	private IdTitle currentUtil = null;
	private DefaultListModel<IdTitle> utilListModel = new DefaultListModel<IdTitle>();
	private JList<IdTitle> utilList = new JList<IdTitle>( utilListModel );
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel( cardLayout );

	/**
	 * The order here defines the ids: a list entry's id is its index in this array, and both the
	 * selection listener and panelsPerformAction index the array with that id. Card components are
	 * matched by exact class, so two entries with the same class would share one card.
	 */
	private final Class<?>[] panels = {
			ImportContractPanel.class,
			UpdateBalancePanel.class,
			SetContractPeriodPanel.class,
			LinkContractToTariff.class,
			ImportContractParameter.class,
			ContractParameterUpdatePanel.class,
			ContractParameterMergePanel.class,
			ContractParameterConvertPanel.class,
			ContractParameterDeletePanel.class,

			ImportInetAccountPanel.class,
			ImportVoiceAccountPanel.class,
			ImportTvAccountPanel.class,
			MovePhonePointToVoiceAccountPanel.class
	};

	/**
	 * Builds a context from fixed values and uses a fixed tab title, for callers that supply no
	 * context.
	 */
	public LoaderPanel()
	{
		this( new ClientContext( "", 0, 0, "setup" ), "Импорт договоров" );
	}

	public LoaderPanel( ClientContext context, String title )
	{
		super( context );
		setTabId( TAB_ID );
		setTabTitle( title );
	}

	@Override
	protected void jbInit() throws Exception
	{
		setLayout( new GridBagLayout() );

		add( new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, getLeftPanel(), getRightPanel(), 300L ),
				new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// Selecting the first entry after the list is filled fires the selection listener, so the
		// first utility is created and shown at once; with an empty list this selects nothing.
		utilList.setSelectedIndex( 0 );
	}

	private JPanel getLeftPanel()
	{
		utilList.setCellRenderer( new DirectoryListCellRenderer() );
		utilList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		// idx still advances when a class has no readable TITLE, so that entry is skipped with an
		// error dialog while later ids keep matching their array index.
		for( int idx = 0; idx < panels.length; idx++ )
		{
			Class<?> clazz = panels[idx];
			try
			{
				utilListModel.addElement( new IdTitle( idx, (String) clazz.getField( "TITLE" ).get( null ) ) );
			}
			catch( Exception e )
			{
				ClientUtils.showErrorMessageDialog( e );
			}
		}

		utilList.addListSelectionListener( e -> {

			IdTitle idTitle = utilList.getSelectedValue();
			// Skips a cleared selection and a reselection of the utility already shown.
			if( idTitle == null || idTitle.equals( currentUtil ) )
			{
				return;
			}
			tryCall( () -> {

				Component panelComponent = null;
				Class<?> panelClazz = panels[idTitle.getId()];
				// Looks for an existing instance by exact class, so a subclass of the wanted class
				// does not match.
				for( Component component : cardPanel.getComponents() )
				{
					if( component.getClass() == panelClazz )
					{
						panelComponent = component;
						break;
					}
				}

				if( panelComponent != null )
				{
					cardLayout.show( cardPanel, (String) panelComponent.getClass().getField( "CARD_NAME" ).get( null ) );
				}
				else
				{
					// On the first selection the class is built with its public no-arg constructor
					// and registered under its CARD_NAME. asSubclass throws ClassCastException if
					// the class is not a Component, and that exception goes to tryCall. If
					// construction fails, currentUtil stays unchanged.
					String cardName = (String) panelClazz.getField( "CARD_NAME" ).get( null );
					cardPanel.add( panelClazz.asSubclass( Component.class ).getConstructor().newInstance(), cardName );
					cardLayout.show( cardPanel, cardName );
				}
				// Set before the refresh so that any forwarding through panelsPerformAction
				// reaches the panel just shown.
				currentUtil = idTitle;
				performAction( "refresh" );
			} );
		} );

		int row = 0;
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( "Список утилит" ), new GridBagConstraints( 0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 5, 5, 2, 5 ), 0, 0 ) );
		panel.add( new JScrollPane( utilList ), new GridBagConstraints( 0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		return panel;
	}

	private JPanel getRightPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( cardPanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		return panel;
	}

	@Override
	protected void initActions()
	{
		// Each toolbar action forwards its command name to the current utility panel.
		new AbstractBGUPanel.BGActionRefresh( e -> panelsPerformAction( "refresh" ) );
		new AbstractBGUPanel.BGActionNew( e -> panelsPerformAction( "new" ) );
		new AbstractBGUPanel.BGActionEdit( e -> panelsPerformAction( "edit" ) );
		new AbstractBGUPanel.BGActionDelete( e -> panelsPerformAction( "delete" ) );
	}

	private void panelsPerformAction( String action )
	{
		if( currentUtil == null )
		{
			return;
		}

		// Uses the same exact-class lookup as the selection listener, and the action is dropped if
		// no instance exists yet. The cast requires every listed panel class to extend BGUPanel,
		// otherwise it throws ClassCastException.
		Class<?> panelClazz = panels[currentUtil.getId()];
		for( Component component : cardPanel.getComponents() )
		{
			if( component.getClass() == panelClazz )
			{
				((BGUPanel) component).performAction( action );
				break;
			}
		}
	}
}
