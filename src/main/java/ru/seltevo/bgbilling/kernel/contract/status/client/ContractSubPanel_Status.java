/*
 * Contract editor sub-panel with two tabs: one shows status periods and scheduled status-change
 * tasks, the other shows the status history log. Switching tabs calls setData, which refreshes
 * only the visible tab. On the status tab, a paged table is filled from the "ContractStatus" data
 * source, and a control panel applies a new status through ClientStatusUtil. Toggle buttons choose
 * which future tasks the server returns. The full status list is fetched once and shared with the
 * log panel and the task model, which uses it to turn status ids into titles. The service port is
 * resolved lazily and cached.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Period;

public class ContractSubPanel_Status
	extends ContractSubPanel
{

	/**
	 * Built in getStatusPeriodPanel during construction. setData reads its current sort when
	 * loading a page.
	 */
	private BGUTable								statusTable                       = null;

	/**
	 * Full status list from getStatusList(false), loaded on the first setData. The future-task
	 * model maps status ids to titles through it.
	 */
	private List<Status>							statusList                        = null;

	private JLabel									recordCountLabel                  = new JLabel();
	private JTabbedPane								tabbedPane                        = new JTabbedPane();
	private StatusLogPanel							statusLogPanel                    = new StatusLogPanel();
	private BGControlPanelPages						panelPages                        = new BGControlPanelPages();
	private StatusControlPanel						statusControlPanel                = new StatusControlPanel();
	/**
	 * Filled by loadData in setData, which also updates panelPages and recordCountLabel.
	 */
	private BGDataSourceTableModel 					statusTableModel 				  = new BGDataSourceTableModel("ContractStatus");
	private StatusFutureTaskTableModel				statusFutureTaskTableModel        = new StatusFutureTaskTableModel();
	/**
	 * Resolved on first use by getContractStatusService and reused afterwards.
	 */
	private ContractStatusService					contractStatusService             = null;

	/**
	 * Groups the four filter buttons. The selected button's action command is the task status code
	 * sent with every future-task request.
	 */
	private ButtonGroup								statusFilterButtonGroup           = new ButtonGroup();

	public ContractSubPanel_Status()
	{
		jbInit();
	}

	private void jbInit()
	{
		tabbedPane.add( getStatusPanel(), "Статус" );
		tabbedPane.add( statusLogPanel, "История изменений" );

		// Any tab switch reloads data, and setData picks what to refresh from the newly selected
		// index.
		tabbedPane.addChangeListener( e -> setData() );

		setLayout( new GridBagLayout() );
		add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	private JPanel getStatusPanel()
	{
		// Status period table goes in the upper pane and the future-task table in the lower one.
		BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder( JSplitPane.VERTICAL_SPLIT, getStatusPeriodPanel(),
				getStatusFutureTaskPanel(), 600 );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( splitPane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		return panel;
	}

	private JPanel getStatusPeriodPanel()
	{
		statusTable = new BGUTable(statusTableModel);

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( getStatusFilterPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		panel.add( new JScrollPane( statusTable ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		return panel;
	}

	private JPanel getStatusFilterPanel()
	{
		// Applying a status change resets paging to page 1 before changeStatus reloads, so the
		// refreshed record list starts from the first page.
		statusControlPanel.addActionListener( (e) -> {
			panelPages.setPageIndex(1);
			changeStatus();
		} );

		// The pager fires property changes for navigation. Only names starting with "to" trigger a
		// reload, and other properties are ignored.
		panelPages.addPropertyChangeListener((e) -> {
			String name = e.getPropertyName();
			if (name != null && name.startsWith("to")) setData();
		});

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( statusControlPanel, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		panel.add( recordCountLabel, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 15 ), 0, 0 ) );
		panel.add( panelPages, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

		return panel;
	}

	private JPanel getStatusFutureTaskPanel()
	{

		BGUTable table = new BGUTable( statusFutureTaskTableModel );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		table.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent event )
			{

				if( SwingUtilities.isRightMouseButton( event ) )
				{
					// The popup opens only when the right-clicked row is the row already selected
					// in the model. Cancel then acts on the task the user sees selected, and
					// right-clicking any other row does nothing.
					if( table.rowAtPoint( event.getPoint() ) == statusFutureTaskTableModel.getSelectedRowIndex() )
					{
						getPopupMenu().show( table, event.getX(), event.getY() );
					}
				}
			}
		} );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( getStatusFutureTaskTopPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0 ) );
		panel.add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		return panel;
	}

	private JPanel getStatusFutureTaskTopPanel()
	{

		// Shared by all four filter buttons: it reloads the task table through Async.ofWithTry
		// with the code of whichever button is now selected.
		ActionListener actionListener = e -> {

			tryCall(() -> {
				Async.ofWithTry(
						() -> statusFutureTaskTableModel.setData( getContractStatusService().statusFutureTasks(
								BGEntityType.CONTRACT,
								getContractId(),
								BGFutureTaskStatus.getBGFutureTaskStatusByCode( Utils.parseInt( statusFilterButtonGroup.getSelection().getActionCommand() ) ) ) ) );
			});

		};

		JToggleButton activeButton = new JToggleButton( "Активные" );
		// Active (code 1) starts selected, so getSelection() returns a button when the listener or
		// setData reads the filter code. Executed is 2, cancelled is 3 and all is 0, and each is
		// decoded by getBGFutureTaskStatusByCode.
		activeButton.setSelected( true );
		activeButton.setActionCommand( "1" );
		activeButton.addActionListener( actionListener );
		statusFilterButtonGroup.add( activeButton );

		JToggleButton executedButton = new JToggleButton( "Выполненые" );
		executedButton.setActionCommand( "2" );
		executedButton.addActionListener( actionListener );
		statusFilterButtonGroup.add( executedButton );

		JToggleButton cancelButton = new JToggleButton( "Отмененные" );
		cancelButton.setActionCommand( "3" );
		cancelButton.addActionListener( actionListener );
		statusFilterButtonGroup.add( cancelButton );

		JToggleButton allButton = new JToggleButton( "Все" );
		allButton.setActionCommand( "0" );
		allButton.addActionListener( actionListener );
		statusFilterButtonGroup.add( allButton );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new BGTitleLabel( "Задачи на смену статуса:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0, 0 ), 0, 0 ) );
		panel.add( activeButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 20, 0, 0 ), 0, 0 ) );
		panel.add( executedButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( cancelButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( allButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		return panel;
	}

	@Override
	public void init( ContractEditor editor )
	{
		super.init( editor );
	}

	@Override
	public void setData()
	{
		// The full list is fetched only while it is still null. If the call fails, an error dialog
		// is shown, the list stays null and the next setData tries again.
		if( statusList == null ) {
			try {
				statusList = getContractStatusService().getStatusList(false);
				statusLogPanel.setStatusList(statusList);
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}

		// Index 0 is the status tab. It runs three independent async loads: selectable statuses
		// from getStatusList(true), future tasks for the current filter, and the current page of
		// status records using the table's sort.
		if( tabbedPane.getSelectedIndex() == 0 )
		{

			Async.ofWithTry(() -> statusControlPanel.setStatusList( getContractStatusService().getStatusList( true ) ));

			Async.ofWithTry(() -> statusFutureTaskTableModel.setData(
				getContractStatusService().statusFutureTasks(
						BGEntityType.CONTRACT,
						getContractId(),
						BGFutureTaskStatus.getBGFutureTaskStatusByCode( Utils.parseInt( statusFilterButtonGroup.getSelection().getActionCommand() ) ) ) ));

			Async.ofWithTry( () -> {
				BGUTableParams tableParams = new BGUTableParams(getContractId())
					.setSort(statusTable.getSort())
					.setPage(panelPages.getPage());

				statusTableModel.loadData(getKernelContext(), tableParams, panelPages, recordCountLabel);
			} );
		}
		else {
			// Any other index is the history tab, which is refreshed through its "refresh" action.
			statusLogPanel.performAction("refresh");
		}


	}

	private JPopupMenu getPopupMenu()
	{
		// The menu is created anew on each right-click. Its only item cancels the selected task on
		// the server and then reloads the task list with the current filter.
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add( "Отменить задачу" ).addActionListener( (e) -> {
			tryCall(() -> {
				getContractStatusService().statusFutureTaskCancel( getContractId(), statusFutureTaskTableModel.getSelectedRow().getId() );
				Async.ofWithTry(
						() -> statusFutureTaskTableModel.setData( getContractStatusService().statusFutureTasks(
								BGEntityType.CONTRACT,
								getContractId(),
								BGFutureTaskStatus.getBGFutureTaskStatusByCode( Utils.parseInt( statusFilterButtonGroup.getSelection().getActionCommand() ) ) ) ) );
			}) ;
		} );
		return popupMenu;
	}

	/**
	 * функция смены статуса по данным из панели Control Panel
	 */
	private void changeStatus()
	{
		// A start date is required, and without one no request is sent.
		if( statusControlPanel.getDateFrom() == null ) {
			ClientUtils.showErrorMessageDialog( "Укажите начало периода" );
			return;
		}

		// The service takes an array of contract ids. Here it holds only this contract, and 0 is
		// passed as the objectId.
		int[] cids = new int[]{ getContractId() };

		// ClientStatusUtil shows any server confirmation prompt and reports errors itself. The
		// reload and tree event below run afterwards even if the user declined that prompt.
		ClientStatusUtil.changeStatusOnServer( this, getContext(), cids, 0, statusControlPanel.getStatusId(),
				statusControlPanel.getDateFrom(), statusControlPanel.getDateTo(), statusControlPanel.getComment() );
		setData();

		// Tells the contract tree to refresh this contract so it reflects the new status.
		EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
	}

	private ContractStatusService getContractStatusService()
	{
		// The port is looked up once for module 0 and reused for all later calls.
		if( contractStatusService == null ) {
			contractStatusService = getContext().getWebService( ContractStatusService.class, 0 );
		}
		return contractStatusService;
	}

	/**
	 * Rows are BGFutureTask objects whose data field holds a JSON payload describing the requested
	 * status, period and comment.
	 */
	class StatusFutureTaskTableModel
		extends BGTableModel<BGFutureTask>
	{

		/**
		 * Loaded in the constructor. If loading fails, an error dialog is shown and the field
		 * stays null.
		 */
		Directory<UserInfo> userInfoDirectory = null;

		public StatusFutureTaskTableModel()
		{
			super( StatusFutureTaskTableModel.class.getName() );

			try {
				userInfoDirectory = getContext().getDirectory( UserInfo.class, 0 );
			} catch( BGException ex ) {
				ClientUtils.showErrorMessageDialog( ex );
			}
		}

		@Override
		protected void initColumns()
		{
			// Each column identifier here is matched by getValueAt. "createTime" and the id column
			// fall through to the base model.
			addColumnId();
			addColumn( "Период", 180, 180, 180, "period", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Статус", 100, 150, 200, "status", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Статус задачи", 120, 120, 120, "taskStatus", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Комментарий", -1, -1, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Создано", 200, 200, 200, "createTime", false, new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss" ) );
			addColumn( "Создал", 100, 200, 250, "userName", false, HorizontalAlignmentTableCellRenderer.CENTER() );
		}

		@Override
		public Object getValueAt( BGFutureTask val, int column ) throws Exception
		{
			final String identifier = getIdentifier( column );

			// The task's JSON payload is parsed again for every cell requested, including cells
			// whose column does not use it.
			ContractStatus contractStatus = ContractStatus.fromJson( new JSONObject( val.getData() ) );

			if( "status".equals( identifier ) )
			{
				// A status id missing from statusList is shown as "#" plus the id, so status 7
				// with no match gives "#7".
				return statusList.stream().filter( a -> a.getId() == contractStatus.getStatus() ).map( a -> a.getGuiTitle() )
						.findFirst().orElse( "#" + contractStatus.getStatus() );
			}
			else if( "taskStatus".equals( identifier ) )
			{
				return val.getStatus().getTitle();
			}
			else if( "period".equals( identifier ) )
			{
				return new Period( contractStatus.getDateFrom(), contractStatus.getDateTo() );
			}
			else if( "userName".equals( identifier ) )
			{
				// A creator missing from the directory is shown with its id, so user 5 gives "???
				// [ID#5]".
				return Optional.ofNullable( userInfoDirectory.get( val.getCreateUserId() ) ).map( UserInfo::getName )
						.orElse( "??? [ID#" + val.getCreateUserId() + "]" );
			}
			else if( "comment".equals( identifier ) )
			{
				// The comment is read straight from the JSON, and org.json's optString yields an
				// empty string when the key is absent.
				return new JSONObject( val.getData() ).optString( "comment" );
			}

			return super.getValueAt( val, column );
		}
	}
}
