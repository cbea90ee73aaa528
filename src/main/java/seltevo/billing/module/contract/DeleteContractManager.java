/*
 * Groups two sub-tabs, the deletion rules editor and the archive viewer, under one contract
 * manager tab. Refresh, new and delete are passed as performAction commands to whichever sub-tab
 * is selected.
 */
package seltevo.billing.module.contract;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;

public class DeleteContractManager extends BGTabPanel
{
	public static final String TAB_ID = "DeleteContractEditor";

	private JTabbedPane tabbedPane = new JTabbedPane();

	DeleteContractEditor deleteEditor = new DeleteContractEditor();
	DeleteContractViewer deleteViewer = new DeleteContractViewer();

	public DeleteContractManager()
	{
		super( TAB_ID, "Менеджер договоров" );

		module = "contract";

		// The rules editor loads its data at construction; the viewer is only initialised here.
		deleteEditor.init( "contract", 0 );
		deleteEditor.trySetData();

		deleteViewer.init( "contract", 0 );

		tabbedPane.add( "Правила удаления", deleteEditor );
		tabbedPane.add( "Управление архивом", deleteViewer );

		setLayout( new GridBagLayout() );
		add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	/**
	 * A selected tab that is not a BGUPanel is ignored.
	 */
	@Override
	public void setData()
	{
		Component component = tabbedPane.getSelectedComponent();
		if( component instanceof BGUPanel )
			((BGUPanel)component).performAction( "refresh" );
	}

	@Override
	public void newItem()
	{
		Component component = tabbedPane.getSelectedComponent();
		if( component instanceof BGUPanel )
			((BGUPanel)component).performAction( "new" );
	}

	@Override
	public void deleteItem()
	{
		Component component = tabbedPane.getSelectedComponent();
		if( component instanceof BGUPanel )
			((BGUPanel)component).performAction( "delete" );
	}
}
