/*
 * Swing tab for editing contract patterns, with a pattern list on the left and a card-switched
 * right side showing either a hint or an editor made of a title field, a hidden flag and seven
 * sub-tabs. New, edit, refresh and delete run through actions registered in initActions. The
 * enabled state of patternList doubles as the "editor closed" flag: opening the editor disables
 * the list, and every action branches on patternList.isEnabled(). getPatternData loads one pattern
 * into all sub-tabs. The OK handler collects every sub-tab's data into a single
 * UpdateContractPattern request and returns to the list only if the server accepts it.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.list.renderer.TitleIdListCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Редактор шаблонов договоров
 */
public class PatternEditorTab
	extends BGUTabPanel
{
	/**
	 * Id of the pattern being edited; -1 marks a new pattern, which makes getPatternData reset the
	 * sub-tabs instead of loading, and is also sent as "pid" on save.
	 */
	protected int patternId = -1;

	private JTabbedPane tabbedPane = new JTabbedPane();
	private BGTextField patternTitle = new BGTextField();
	private BGUList<IdTitle> patternList = new BGUList<>();
	private JCheckBox showHidden = new JCheckBox("показать скрытые");
	private JCheckBox hidden = new JCheckBox("скрыть шаблон");

	/**
	 * Switches the right side between the "info" card (nothing selected) and the "editor" card;
	 * callers show cards by these two names.
	 */
	private CardLayout rightPanelLayout = new CardLayout();
	private JPanel rightPanel = new JPanel(rightPanelLayout);

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());
		add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getListPanel(), getRightPanel(), 300L), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	private JPanel getListPanel()
	{
		patternList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		patternList.setCellRenderer(new TitleIdListCellRenderer());
		patternList.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					performAction("edit");
			}
		});
		JScrollPane scrollPane = new JScrollPane(patternList);
		scrollPane.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent e)
			{
				// Keeps rows as wide as the list's parent (the scroll pane's viewport) minus 20
				// px, so a 320 px wide viewport gives 300 px cells.
				patternList.setFixedCellWidth(patternList.getParent().getWidth() - 20);
			}
		});
		// Toggling the box re-runs refresh, which passes its state to contractPatterns to include
		// or exclude hidden patterns.
		showHidden.addActionListener(e-> performAction("refresh"));
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder(" Шаблоны "));
		panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(showHidden, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		return panel;
	}

	private JPanel getRightPanel()
	{
		patternTitle.setMinimumSize(new Dimension(165, 24));
		patternTitle.setPreferredSize(new Dimension(165, 24));
		patternTitle.setColumns(15);

		JPanel noSelectPanel = new JPanel(new GridBagLayout());
		noSelectPanel.add(new JLabel("Выберите шаблон для редактирования",
				JLabel.CENTER), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 30, 0, 30), 0, 0));

		// All sub-tab panels are built from the same module document.
		Document moduleDoc = ClientUtils.getModuleDoc(getClass());

		tabbedPane.add(new PatternGeneralPanel(moduleDoc), "Общие");
		tabbedPane.add(new PatternModuleTabPanel(moduleDoc), "Модули");
		tabbedPane.add(new PatternPluginTabPanel(moduleDoc), "Плагины");
		tabbedPane.add(new PatternLabelAndGroupTabPanel(moduleDoc), "Метки, группы");
		tabbedPane.add(new PatternTariffTabPanel(moduleDoc), "Группы тарифов и тарифы");
		tabbedPane.add(new PatternScriptTabPanel(moduleDoc), "Скрипт поведения");
		tabbedPane.add(new ContractPatternObjectsTabPanel(moduleDoc), "Объекты");
		// Switching tabs calls initUI on the newly selected panel; the cast assumes every tab
		// added above is a PatternBaseTabPanel.
		tabbedPane.addChangeListener(e->{
			((PatternBaseTabPanel)tabbedPane.getSelectedComponent()).initUI();
		});

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.add(new JLabel("Название шаблона:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		topPanel.add(patternTitle, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		topPanel.add(hidden, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

		BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();
		okCancelPanel.addActionListener(e->okCancel_actionPerformed(e));

		JPanel patternSelectedPanel = new JPanel(new GridBagLayout());
		patternSelectedPanel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		patternSelectedPanel.add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
		patternSelectedPanel.add(okCancelPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

		rightPanel.setLayout(rightPanelLayout);
		rightPanel.add(noSelectPanel, "info");
		rightPanel.add(patternSelectedPanel, "editor");
		return rightPanel;
	}

	@Override
	protected void initActions()
	{
		new AbstractBGUPanel.BGActionRefresh(e -> {
			// With the editor closed, this reloads the list and pushes patternDataGet to every
			// sub-tab; with it open, it reloads only the pattern being edited, so the frozen list
			// is left alone.
			if (patternList.isEnabled()) {
				// update templates list
				patternList.setData(getContext().getWebService(ContractPatternService.class)
						.contractPatterns(showHidden.isSelected()));
				patternList.setFixedCellWidth(patternList.getParent().getWidth() - 20);

				// update active template data
				PatternData patternData = getContext().getWebService(ContractPatternService.class)
						.patternDataGet();
				for (int i = 0; i < tabbedPane.getComponentCount(); i++)
					((PatternBaseTabPanel)tabbedPane.getComponent(i)).setData(patternData);
			} else {
				getPatternData();
			}
		});
		// Ignored while editing; setting patternId to -1 before getPatternData gives the default
		// title and cleared sub-tabs.
		new AbstractBGUPanel.BGActionNew(e -> {
			if (patternList.isEnabled()) {
				patternId = -1;
				getPatternData();
				rightPanelLayout.show(rightPanel, "editor");
				patternList.setEnabled(false);
				showHidden.setEnabled(false);
				tabbedPane.setSelectedIndex(0);
			}
		});
		new AbstractBGUPanel.BGActionEdit(e -> {
			if (patternList.isEnabled()) {
				// With single selection mode this is the one chosen row, or null if none is
				// selected.
				IdTitle item = patternList.getSelectedValue();
				if (item != null) {
					patternId = item.getId();
					getPatternData();
					rightPanelLayout.show(rightPanel, "editor");
					patternList.setEnabled(false);
					showHidden.setEnabled(false);
					tabbedPane.setSelectedIndex(0);
				} else {
					ClientUtils.showErrorMessageDialog("Выберите шаблон");
				}
			}
		});
		// Works only from the list view. On success it closes the editor, and patternList is
		// re-enabled before refresh so that refresh takes the list-reloading branch.
		new AbstractBGUPanel.BGActionDelete(e -> {
			if (patternList.isEnabled()) {
				IdTitle item = patternList.getSelectedValue();
				if (item != null) {
					if (ClientUtils.confirmDelete(item.getTitle())) {
						try {
							getContext().getWebService(ContractService.class, 0)
									.contractPatternDelete(item.getId());

							rightPanelLayout.show(rightPanel, "info");
							patternList.setEnabled(true);
							showHidden.setEnabled(true);
							performAction("refresh");
						} catch (Exception ex) {
							ClientUtils.showErrorMessageDialog(ex);
						}
					}
				} else {
					ClientUtils.showErrorMessageDialog("Выберите шаблон");
				}
			}
		});
	}

	/**
	 * Dispatches the button panel's "reset", "ok" and "cancel" commands; other commands are
	 * ignored.
	 */
	private void okCancel_actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		if ("reset".equals(actionCommand)) {
			// Restore reloads the stored pattern, or clears the tabs again when patternId is -1,
			// discarding unsaved edits.
			getPatternData();
		} else if ("ok".equals(actionCommand)) {
			Request request = new Request()
					.setModule(getContext().getModule())
					.setAction("UpdateContractPattern")
					.setAttribute("pid", patternId)
					.setAttribute("title", patternTitle.getText().trim())
					.setAttribute("hidden", hidden.isSelected());
			// Each sub-tab adds its fields to the shared request in tab order. A false return or
			// an exception stops the loop, so if the third tab fails, tabs four to seven are
			// skipped and nothing is sent.
			boolean result = true;
			for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
				try {
					result = ((PatternBaseTabPanel)tabbedPane.getComponent(i)).setRequestData(request);
				} catch ( Exception ex ) {
					ClientUtils.showErrorMessageDialog(ex);
					result = false;
				}
				if (!result)
					break;
			}
			// The editor closes and the list refreshes only when the server reply passes
			// checkStatus; otherwise the editor stays open with the user's input intact.
			if (result && ClientUtils.checkStatus(TransferManager.getDocument(request))) {
				rightPanelLayout.show(rightPanel, "info");
				patternList.setEnabled(true);
				showHidden.setEnabled(true);

				performAction("refresh");
			}
		} else if ("cancel".equals(actionCommand)) {
			// Cancel just returns to the list without refreshing; sub-tab contents stay as they
			// were until the next load.
			rightPanelLayout.show(rightPanel, "info");
			patternList.setEnabled(true);
			showHidden.setEnabled(true);
		}
	}

	/**
	 * Loads an existing pattern from two sources: the ContractPattern bean from the kernel
	 * contract service and the "//pattern" element of the GetPatternInfo reply. Each sub-tab gets
	 * both, the element first. If the reply fails checkStatus, the title and hidden box are
	 * already updated but the sub-tabs keep their old data. Any exception is shown in a dialog.
	 */
	protected void getPatternData()
	{
		if (patternId != -1) {
			try {
				ContractPattern contractPattern = getKernelContext()
						.getWebService(ContractService.class).contractPatternGet(patternId);

				patternTitle.setText(contractPattern.getTitle());
				hidden.setSelected(contractPattern.isHidden());

				Request request = new Request()
						.setModule(getContext().getModule())
						.setAction("GetPatternInfo")
						.setAttribute("pid", patternId);
				Document doc = TransferManager.getDocument(request);
				if (ClientUtils.checkStatus(doc)) {

					Element pattern = XMLUtils.selectElement(doc, "//pattern");

					for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
						((PatternBaseTabPanel)tabbedPane.getComponent(i)).setPatternData(pattern);
						((PatternBaseTabPanel)tabbedPane.getComponent(i)).setPatternData(contractPattern);
					}
				}
			} catch ( Exception ex ) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		} else {
			// Новый шаблон
			patternTitle.setText("Новый шаблон договора");
			hidden.setSelected(false);

			// Every sub-tab clears itself, so no data from a previously edited pattern carries
			// over into the new one.
			for (int i = 0; i < tabbedPane.getComponentCount(); i++)
				((PatternBaseTabPanel)tabbedPane.getComponent(i)).resetData();
		}
	}
}
