/*
 * Shows a contract card the user picks as a paged, zoomable document, and can print it, save it as
 * PDF, mail it or show its XML. init loads the contract's card types into the combo box and tells
 * the parent which tab to activate. showCard then fetches the selected card, hands it to AWTViewer
 * and resets the page control. The scale combo, the viewer's mouse zoom and the saved
 * "contract.card.scale" setting stay in step: mouse zoom moves the combo, and the combo listener
 * stores the value and rescales the viewer. Every request passes the selected card's id as the
 * "type" attribute.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.AWTViewer;
import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGEmailDialog;
import ru.seltevo.common.client.BGUComboBox;

public class ContractPanel_Card2
	extends ContractPanel
{
	/**
	 * Page control; its "to..." property events drive viewer.showPage, and its key is set to this
	 * class name in the constructor.
	 */
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private AWTViewer viewer = new AWTViewer();
	private JButton xmlButton = new JButton();
	/**
	 * Card types of the contract; selecting one reloads the viewer through showCard.
	 */
	private BGUComboBox<ContractCard> card = new BGUComboBox<ContractCard>();
	private CardLayout cardLayout = new CardLayout();
	private JPanel bodyPanel = new JPanel(cardLayout);
	private JPanel xmlPanel = new JPanel(new GridBagLayout());
	private JTextArea xmlText = new JTextArea();

	private final static String VIEWER_TAB = "viewer";
	private final static String XML_TAB = "xml";

	/**
	 * Filled lazily by getContractService on first use.
	 */
	private ContractService contractService = null;
	private ContractPanel_Card parent = null;
	private JComboBox<ComboBoxItem> scale = new JComboBox<ComboBoxItem>();

	/**
	 * Scale percentages offered in the combo; a value divided by 100 becomes the viewer factor, so
	 * 150 gives 1.5. Index 3, which is 200, is the default when nothing is saved.
	 */
	private List<Integer> scaleItems = Arrays.asList(100, 150, 175, 200, 225, 250, 275, 300);

	public ContractPanel_Card2(ContractEditor editor, ContractPanel_Card parent)
	{
		init(editor);
		jbInit();
		this.pagePanel.setKey(getClass().getName());
		// parent is set after jbInit, which does not use it; init() reads it to choose the active
		// tab.
		this.parent = parent;
	}

	private void jbInit()
	{
		xmlButton.setText("XML");
		xmlText.setEditable(false);

		this.scale.removeAllItems();
		scaleItems.stream().forEach(scaleValue -> scale.addItem(new ComboBoxItem(scaleValue, String.valueOf(scaleValue))));

		// Falls back to 200 when no scale is stored in the user setup.
		final int scaleItem = getSetup().getInt("contract.card.scale", scaleItems.get(3));

		// Matches the stored value to an item by string form, so a stored 175 selects the third
		// item and sets the factor to 1.75. With no match, such as 120, the combo stays on 100,
		// which Swing selects when the first item goes into an empty model. In that case no factor
		// is set here.
		for (int i = 0; i < scale.getItemCount(); i++)
		{
			if (String.valueOf(scale.getItemAt(i).getObject()).equals(String.valueOf(scaleItem)))
			{
				scale.setSelectedItem(scale.getItemAt(i));

				try
				{
					viewer.setScaleFactor((Integer)scale.getItemAt(i).getObject() / 100.0);
				}
				catch (Exception ex)
				{}

				break;
			}
		}


		BGButtonPanel controlPanel =
				new BGButtonPanel(BGButtonPanel.PRINT_M,
								BGButtonPanel.SAVE_M,
								BGButtonPanel.EMAIL_M);
		controlPanel.addActionListener(e -> controlActionPerformed(e));

		// gridx counts up to place, left to right: XML button, action buttons, glue that takes all
		// extra width, size label, scale combo and page control.
		int gridx = 0;

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.add(xmlButton, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0
												  , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 30, 0, 5), 0, 0));
		topPanel.add(controlPanel, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0
												  , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 30, 0, 5), 0, 0));
		topPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(gridx++, 0, 1, 1, 1, 0
												  , GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		topPanel.add(new JLabel(" Размер: "), new GridBagConstraints(gridx++, 0, 1, 1, 0, 0
												  , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		topPanel.add(scale, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0
												  , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		topPanel.add(pagePanel, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0
												  , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));

		xmlPanel.add(new JScrollPane(xmlText), new GridBagConstraints(0, 0, 1, 1, 1, 1
												  , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		bodyPanel.add(viewer, VIEWER_TAB);
		bodyPanel.add(xmlPanel, XML_TAB);
		viewer.setVisible(true);
		xmlPanel.setVisible(false);

		setLayout(new GridBagLayout());
		// The card combo sits in column 0 and the top bar in column 2, with nothing in column 1.
		// The body spans all three columns on row 1.
		add(card, new GridBagConstraints(0, 0, 1, 1, 0, 0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0));
		add(topPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0
				, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 15), 0, 0));
		add(bodyPanel, new GridBagConstraints(0, 1, 3, 1, 1, 1
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		xmlButton.addActionListener(e -> xmlButton_actionPerformed(e));
		// Listeners are attached after the first scale selection, so that selection neither saves
		// the setting nor fires a reload.
		scale.addItemListener(e -> scale_itemStateChanged(e));
		pagePanel.addPropertyChangeListener(e -> pages_propertyChange(e));
		card.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED)
					showCard();
			});

		// Mouse zoom moves the combo one item within its range; at 300 scaleUp and at 100
		// scaleDown do nothing. The combo listener then applies and saves the new factor.
		viewer.setMouseScaleListener(new AWTViewer.MouseScaleListener() {
				@Override
				public void scaleUp()
				{
					if (scale.getSelectedIndex() < scale.getItemCount() - 1)
						scale.setSelectedIndex(scale.getSelectedIndex() + 1);
				}

				@Override
				public void scaleDown()
				{
					if (scale.getSelectedIndex() > 0)
						scale.setSelectedIndex(scale.getSelectedIndex() - 1);
				}
			});
	}

	/**
	 * Save and email return quietly when no card is selected; save checks only after the file
	 * dialog was accepted.
	 */
	private void controlActionPerformed(ActionEvent e)
	{
		final String command = e.getActionCommand();
		if (command != null)
		{
			if (BGButtonPanel.SAVE_M.command.equals(command))
			{
				BGFileChooser fch = new BGFileChooser(this);
				fch.addChoosableFileFilter(new BGFileFilter("pdf", "PDF"));
				if (fch.showSaveDialog() == JFileChooser.APPROVE_OPTION)
				{
					ContractCard item = card.getSelectedItem();
					if (item == null)
						return;

					Request request = getRequest(item.getId());
					// The same ContractCard2 request with contentType application/pdf returns PDF
					// bytes, saved with a ".pdf" extension.
					request.setAttribute("contentType", "application/pdf");
					byte[] out = getBytes(request);
					try
					{
						ClientUtils.saveBinaryFile(out, fch.getSelectedFile(), ".pdf");
					}
					catch (Exception ex)
					{
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			}
			else if (BGButtonPanel.EMAIL_M.command.equals(command))
			{
				// The card is captured before the dialog opens, so the card mailed is the one
				// selected when the button was pressed.
				final ContractCard item = card.getSelectedItem();
				if (item == null)
					return;

				BGEmailDialog dialog = new BGEmailDialog();
				dialog.addPropertyChangeListener(evt -> {
						if (evt.getPropertyName().equals("selectEmail"))
						{
							Request request = getRequest(item.getId());
							// The chosen address goes as "maildest"; a confirmation appears only
							// when the reply passes the status check.
							request.setAttribute("maildest", String.valueOf(evt.getNewValue()));

							Document doc = getDocument(request);

							if (ClientUtils.checkStatus(doc))
							{
								JOptionPane.showMessageDialog(
										JOptionPane.getRootFrame(), "Письмо отправлено",
										"Сообщение", JOptionPane.INFORMATION_MESSAGE);
							}
						}
					});
				dialog.loadEmailListFromContractParameter(getContractId(), 0);
				dialog.setVisible(true);
			}
			else if (BGButtonPanel.PRINT_M.command.equals(command))
			{
				// Prints the pages already loaded into the viewer, with no new request.
				viewer.print();
			}
		}
	}

	void scale_itemStateChanged(ItemEvent e)
	{
		// Each change of selection fires DESELECTED for the old item and SELECTED for the new one;
		// only the second is handled.
		if (e.getStateChange() == ItemEvent.DESELECTED)
			return;

		ComboBoxItem selectedScaleValue = (ComboBoxItem)scale.getSelectedItem();
		if (selectedScaleValue != null)
		{
			try
			{
				final Object obj = selectedScaleValue.getObject();
				// The setting is saved before rescaling, so if saving throws, the factor is not
				// changed and an error dialog appears.
				getSetup().set("contract.card.scale", String.valueOf(obj));
				getSetup().saveUserConfig();

				viewer.setScaleFactor((Integer)selectedScaleValue.getObject() / 100.0);
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	void pages_propertyChange(PropertyChangeEvent e)
	{
		final String propertyName = e.getPropertyName();
		// Only property names starting with "to" change the page. The page control counts from 1
		// and the viewer from 0, so page 1 shows index 0.
		if (propertyName != null && propertyName.startsWith("to"))
		{
			try
			{
				viewer.showPage(pagePanel.getPageIndex() - 1);
			}
			catch (BGException ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	void xmlButton_actionPerformed(ActionEvent e)
	{
		boolean visible = xmlPanel.isVisible();
		// With no card selected, the method returns and the viewer stays shown.
		if (!visible)
		{
			ContractCard item = card.getSelectedItem();
			if (item == null)
				return;
			setXML(item.getId());
		}
		xmlPanel.setVisible(!visible);
		viewer.setVisible(visible);
	}

	@Override
	public void setData()
	{
		// The first call loads the card list; every call then reloads the selected card.
		if (!init)
		{
			init();
		}
		showCard();
	}

	public void init()
	{
		// The flag is set before loading, so a failed load is not retried by later setData calls.
		init = true;

		try
		{
			card.setData(getContractService().contractCardList(getContractId()));
			// Tells the parent to open tab 1 when the contract has no card types and tab 2
			// otherwise.
			parent.setActiveTab(card.getData().isEmpty() ? 1 : 2);
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	public void showCard()
	{
		ContractCard item = card.getSelectedItem();
		// Does nothing when no card is selected. After a successful load, the page control returns
		// to page 1, with at least one page even when the viewer reports none.
		if (item != null)
		{
			Request request = getRequest(item.getId());
			Document doc = TransferManager.getDocument(request);

			if (ClientUtils.checkStatus(doc))
			{
				try
				{
					viewer.setData(doc);
					pagePanel.setPageIndex(1);
					pagePanel.setPageCount(viewer.getNumberOfPages() > 0 ? viewer.getNumberOfPages() : 1);
				}
				catch (Exception ex)
				{
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		}
	}

	/**
	 * The card type id is passed as "type". With no contentType, this is the form showCard loads
	 * into the viewer, and save and email add their own attributes to it.
	 */
	private Request getRequest(String type)
	{
		return new Request().setModule("contract")
			.setAction("ContractCard2")
			.setAttribute("cid", getContractId())
			.setAttribute("type", type);
	}

	/**
	 * Like getRequest but for ContractCardXml with contentType xml; if the reply fails the status
	 * check, the text area keeps its earlier content.
	 */
	private void setXML(String type)
	{
		Request request = new Request()
			.setModule("contract")
			.setAction("ContractCardXml")
			.setAttribute("cid", getContractId())
			.setAttribute("type", type)
			.setAttribute("contentType", "xml");

		Document doc = TransferManager.getDocument(request);

		if (ClientUtils.checkStatus(doc))
		{
			try
			{
				xmlText.setText(XMLUtils.serializeToString(doc, true));
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	/**
	 * Gets the service port once and reuses it on later calls.
	 */
	private ContractService getContractService()
	{
		if (contractService == null)
			contractService = getContext().getPort(ContractService.class, 0);
		return contractService;
	}
}
