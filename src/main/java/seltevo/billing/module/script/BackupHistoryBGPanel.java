/*
 * Shows the stored backups of one script in a table and lets the user open one for reading or
 * delete it. The panel is a deck of two cards: the "table" card lists backups fetched through
 * ScriptService.listBackup for currentId and scriptType, and the "viewer" card, the inner
 * ViewBackupPanel, fetches one backup by id and shows its title and code. The owner must set
 * currentId before asking the panel to load. Deleting is routed to whichever card is showing, and
 * both paths confirm first, call deleteBackup and then reload the list.
 */
package seltevo.billing.module.script;

import seltevo.billing.module.common.BSHEditor;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class BackupHistoryBGPanel extends BGPanel
{
	/**
	 * Script whose backups are listed; the function editor sets it just before calling trySetData,
	 * because setData passes it to listBackup.
	 */
	protected int currentId;
	/**
	 * Passed to listBackup together with currentId; the function editor constructs this panel with
	 * 1.
	 */
	private int scriptType;

	/**
	 * Own deck switching between "table" and "viewer"; the viewer uses it to come back to the
	 * list.
	 */
	protected CardLayout cardLayout = new CardLayout();
	
	/**
	 * Owner's panel and deck, used by the close button to bring the owner's first card back.
	 */
	private BGPanel parentPanel;
	private CardLayout parentCardLayout;
	private ViewBackupPanel viewer;
	private BGUTable table;
	/**
	 * Loaded on every setData; column 2 looks user names up in it.
	 */
	private Directory<UserInfo> userDirectory;

	/**
	 * Column 0 is the id column; getValue overrides columns 1 and 2 and leaves the title and
	 * comment columns to the base model.
	 */
	private BGTableModel<ScriptBackup> model = new BGTableModel<ScriptBackup>("script_backup") {
		@Override
		protected void initColumns()
		{
			this.addColumnId();
			this.addColumn("Время", 150, 150, 220, "time", true);
			this.addColumn("Пользователь", 150, 150, 220, "userName", true);
			this.addColumn("Название функции", 300, 300, 400, "title", false);
			this.addColumn("Комментарий", 140, 140, -1, "comment", false);
		}

		@Override
		public Object getValue(ScriptBackup val, int column) throws Exception
		{
			switch (column)
			{
				case 1:
					// Renders the backup time with the day.month.year hour:minute:second pattern.
					return TimeUtils.format(val.getTimeRevision(), "dd.MM.yyyy HH:mm:ss");
				case 2:
				{
					UserInfo user = userDirectory.get(val.getUserId());
					// A user id missing from the directory gives an empty cell instead of a name.
					return user == null ? null : user.getName();
				}
				default:
					return super.getValue(val, column);
			}
		}
	};

	public BackupHistoryBGPanel(int type, CardLayout parentCardLayout, BGPanel parentPanel) {
		try
		{
			// Builds the layout before scriptType and the parent fields are set; this works
			// because the close listener reads parentCardLayout and parentPanel only when clicked.
			jbInit();
		}
		catch (Exception ex)
		{
			// A layout failure is reported in a dialog and the constructor still finishes, leaving
			// a partly built panel.
			ClientUtils.showErrorMessageDialog(ex);
		}
		
		scriptType = type;
		this.parentCardLayout = parentCardLayout;
		this.parentPanel = parentPanel;
	}

	protected void jbInit()
	{
		table = new BGUTable(model);
		
		JButton closeButton = new JButton("Вернуться в редактор");
		closeButton.addActionListener(event -> parentCardLayout.first(parentPanel));

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setName("table");
		mainPanel.add(BGSwingUtilites.wrapBorder(new JScrollPane(table), " Резервные копии "), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(closeButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		setLayout(cardLayout);
		add(mainPanel, "table");
		// Kept in a field so the click handler and deleteItem can reach the viewer.
		add(viewer = new ViewBackupPanel(), "viewer");

		cardLayout.show(this, "table");
		
		// The table's mouse handler opens the clicked backup in the viewer.
		BGSwingUtilites.handleLDMouseClicked(table, event -> tableMouseClicked(event));
	}
	
	private void tableMouseClicked(MouseEvent event)
	{
		// A click with no selected row does nothing.
		ScriptBackup selectedBackup = model.getSelectedRow();
		if (selectedBackup == null)
			return;

		int selectedBackupId = selectedBackup.getId();

		// Only rows with a positive id open the viewer.
		if (selectedBackupId > 0)
		{
			// The id has to be set before trySetData, since the viewer's setData reads it to fetch
			// the backup.
			viewer.currentBackupId = selectedBackupId;
			viewer.trySetData();
			cardLayout.show(this, "viewer");
		}
	}

	@Override
	public void setData() throws Exception
	{
		// The directory is fetched before the rows so the user column can resolve names for the
		// new list.
		userDirectory = getContext().getDirectory(UserInfo.class, 0);
		model.setData(getContext().getPort(ScriptService.class).listBackup(currentId, scriptType));
	}
	
	@Override
	public void deleteItem()
	{
		// While a backup is open, deletion applies to that backup instead of the table selection.
		if (viewer.isShowing())
		{
			viewer.deleteItem();
			return;
		}

		ScriptBackup selectedBackup = model.getSelectedRow();
		if (selectedBackup == null)
			return;

		// Any answer other than Yes, including closing the dialog, leaves the backup in place.
		if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите удалить бэкап?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			try
			{
				getContext().getPort(ScriptService.class).deleteBackup(selectedBackup.getId());
				// Reloads the list so the deleted row disappears.
				setData();
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	class ViewBackupPanel extends BGPanel
	{
		/**
		 * Set by the table's click handler before each load.
		 */
		protected int currentBackupId;

		private BGTextField title;
		private BSHEditor script;

		public ViewBackupPanel()
		{
			try
			{
				jbInit();
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}

		private void jbInit()
		{
			title = new BGTextField();
			script = new BSHEditor();
			
			setLayout(new GridBagLayout());
			
			JButton closeButton = new JButton("Закрыть");
			// Shows the first card of the outer deck, which is "table" because it was added first.
			closeButton.addActionListener(event -> BackupHistoryBGPanel.this.cardLayout.first(BackupHistoryBGPanel.this));
			
			this.add(BGSwingUtilites.wrapBorder(title, " Описание "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			this.add(BGSwingUtilites.wrapBorder(script, " Код "), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			this.add(closeButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));		
		}

		@Override
		public void setData() throws Exception
		{
			// Fetches the full backup, including its code, by the selected id.
			ScriptBackup backup = getContext().getPort(ScriptService.class).getBackup(currentBackupId);

			title.setText(backup.getTitle());
			script.setText(backup.getScript());
		}

		@Override
		public void deleteItem()
		{
			if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите удалить бэкап?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				try
				{
					getContext().getPort(ScriptService.class).deleteBackup(currentBackupId);
					// Returns to the backup table and reloads it so the removed backup disappears.
					BackupHistoryBGPanel.this.cardLayout.first(BackupHistoryBGPanel.this);
					BackupHistoryBGPanel.this.setData();
				}
				catch (Exception ex)
				{
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		}
	}
}
