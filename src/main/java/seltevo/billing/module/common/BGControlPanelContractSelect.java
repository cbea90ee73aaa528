/*
 * Lets the user pick one or several contracts, keeps their ids as one string and shows the chosen
 * titles on a button. A click first checks the open contract tabs: when exactly one tab other than
 * ignoredCid is open, that contract is taken at once; otherwise DialogContractSelect opens. The X
 * button clears the choice. Registered window listeners are attached to the dialog. They also get
 * windowClosed(null) directly when a contract is taken without the dialog, or when a non-empty
 * choice is cleared.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.DialogContractSelect;
import ru.seltevo.common.model.IdTitle;

public class BGControlPanelContractSelect extends BGPanel
{
	/**
	 * Picks single-contract wording for the border and prompt, and is passed to the dialog.
	 */
	private boolean singleSelect;
	private boolean okCancel;
	/**
	 * Contract id that is skipped when taking a tab and is passed to the dialog; 0 when unset.
	 */
	private int ignoredCid;
	/**
	 * Selected ids as one string; null or blank when nothing is chosen.
	 */
	private String contracts = null;
	private JButton selectButton;
	/**
	 * Created by the first addWindowListenerForDialog call; null means no listeners.
	 */
	private List<WindowListener> windowListeners;
	private DialogContractSelect dialog;

	/**
	 * Defaults: titled border, multiple selection, okCancel off.
	 */
	public BGControlPanelContractSelect()
	{
		this(true, false);
	}

	public BGControlPanelContractSelect(boolean border)
	{
		this(border, false);
	}

	public BGControlPanelContractSelect(boolean border, boolean singleSelect)
	{
		this(border, singleSelect, false);
	}

	/**
	 *
	 * @param border отображение рамки с заголовком
	 * @param singleSelect одиночный ли выбор контрактов
	 * @param okCancel параметр okCancel, передаваемый в диалог выбора контрактов
	 */
	public BGControlPanelContractSelect(boolean border, boolean singleSelect, boolean okCancel)
	{
		this.singleSelect = singleSelect;
		this.okCancel = okCancel;
		jbInit(border);
	}

		/**
		 *
		 * @param border отображение рамки с заголовком
		 * @param singleSelect одиночный ли выбор контрактов
		 * @param okCancel параметр okCancel, передаваемый в диалог выбора контрактов
		 * @param ignoredCid вкладка котрорую нужно исключить из выбора если она открыта.
		 */
	public BGControlPanelContractSelect(boolean border, boolean singleSelect, boolean okCancel,int ignoredCid)
	{
		this(border, singleSelect, okCancel);
		this.ignoredCid = ignoredCid;
	}
	/**
	 * Устанавливает исключение контракта из списка выбора, если вкладка контракта открыта
	 */
	public void setIgnoredCid(int ignoredCid)
	{
		this.ignoredCid = ignoredCid;
	}

	private void jbInit(boolean border)
	{
		selectButton = new JButton();
		selectButton.setHorizontalAlignment(SwingConstants.LEFT);
		selectButton.setMargin(new Insets(2, 2, 2, 2));
		selectButton.addActionListener((e) -> select());
		setText("");

		JButton resetButton = new JButton("X");
		resetButton.setMargin(new Insets(2, 2, 2, 2));
		// Clearing calls setContractId(0), drops the ids and restores the prompt. Listeners hear
		// windowClosed(null) only if something was selected before.
		resetButton.addActionListener((e) ->
		{
			setContractId(0);

			String oldContracts = this.contracts;
			this.contracts = null;

			setText("");

			if(this.windowListeners != null && Utils.notBlankString(oldContracts))
				this.windowListeners .forEach(n -> n.windowClosed(null));
		});

		setLayout(new GridBagLayout());

		// Both branches lay out the same two cells; only the titled border, worded by
		// singleSelect, differs.
		if(border)
		{
			BGSwingUtilites.wrapBorder(this, (singleSelect ? "Договор" : "Договоры"));

			add(selectButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(resetButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		}
		else
		{
			add(selectButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(resetButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		}
	}

	private void setText(String text)
	{
		// A blank text shows the prompt instead, both as text and as tooltip.
		if(Utils.isBlankString(text))
		{
			selectButton.setText(singleSelect ? "Выберите договор..." : "Выберите договор(ы)...");
			selectButton.setToolTipText(singleSelect ? "Выберите договор..." : "Выберите договор(ы)...");
		}
		else
		{
			selectButton.setText(text);
			selectButton.setToolTipText(text);
		}
	}

	/**
	 * Returns {id, title} of the only open contract tab other than ignoredCid, or null. With tabs
	 * 5 and 7 and ignoredCid 5, tab 5 is skipped and tab 7 is returned. With ignoredCid 0, the
	 * loop breaks at tab 5 and returns null. With more than two tabs, it breaks at the first tab
	 * that is not skipped.
	 */
	private String[] getSelectSingle()
	{
		String[] selected = null;

		List<? extends IdTitle> contracts = BGClientBase.getFrame().getTabbedPane().getContracts();
		for(IdTitle contract : contracts)
		{
			if(ignoredCid == contract.getId())
				continue;

			if((contracts.size() == 2 && (ignoredCid == 0 || contracts.get(0).getId() != ignoredCid && contracts.get(1).getId() != ignoredCid))
					|| contracts.size() > 2)
				break;

			selected = new String[] {String.valueOf(contract.getId()), contract.getTitle()};
		}

		return selected;
	}

	private void select()
	{
		String[] selected = null;

		// The dialog opens only when no single tab can be taken.
		if((selected = getSelectSingle()) == null)
		{
			this.dialog = new DialogContractSelect(this.okCancel, this.singleSelect, this.ignoredCid);

			// проброс слушателей внутрь окна
			if(windowListeners != null)
				this.windowListeners.forEach(n -> dialog.addWindowListener(n));

			this.dialog.setVisible(true);

			// The selection is read once setVisible returns; its first two elements are used as
			// ids and titles.
			selected = this.dialog.getSelected();
			setContracts(selected[0], selected[1]);
			this.dialog.dispose();
		}
		else
		{
			setContracts(selected[0], selected[1]);

			// Without a dialog there is no window to close, so listeners are told directly, as if
			// one had closed.
			if(this.windowListeners != null)
				this.windowListeners.forEach(n -> n.windowClosed(null));
		}
	}

	/**
	 * Возвращает идентификаторы выбранных договоров через запятую
	 */
	public String getContracts()
	{
		return Utils.notBlankString(this.contracts) ? this.contracts : null;
	}

	/**
	 * Возвращает идентификаторы выбранных договоров
	 */
	public Set<Integer> getContractSet()
	{
		// Each id must parse as an int, or NumberFormatException is thrown; a blank value gives
		// null, not an empty set.
		return Utils.notBlankString(this.contracts)
				? Utils.toSet(this.contracts).stream().map(s -> Integer.parseInt(s)).collect(Collectors.toSet())
				: null;
	}

	/**
	 * Возвращает идентификаторы выбранных договоров
	 */
	public List<Integer> getContractList()
	{
		return Utils.notBlankString(this.contracts)
				? Utils.toSet(this.contracts).stream().map(s -> Integer.parseInt(s)).collect(Collectors.toList())
				: null;
	}

	/**
	 * Stores ids and titles without checks or notification; blank titles bring back the prompt.
	 */
	public void setContracts(String cids, String titles)
	{
		this.contracts = cids;
		setText(titles);
	}

	/**
	 * Добавляет слушатель, который подключается внутри диалога с выбором контрактов.
	 */
	public void addWindowListenerForDialog(WindowListener listener)
	{
		if(this.windowListeners == null)
			this.windowListeners = new ArrayList<>();

		this.windowListeners.add(listener);
	}
}
