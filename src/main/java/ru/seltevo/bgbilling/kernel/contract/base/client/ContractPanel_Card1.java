/*
 * Shows a contract's card as HTML in a read-only text pane and can switch to the same card as
 * formatted XML in a text area. setData fetches the HTML from the contract module's ContractCard
 * action and keeps it in the html field. Save and print reuse that stored text without asking the
 * server again. Email instead sends a new ContractCard request carrying the chosen address. The
 * XML button fetches the ContractCardXml form each time it shows the XML view.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.print.HtmlPrinter;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGEmailDialog;

public class ContractPanel_Card1
	extends ContractPanel
{
	/**
	 * Card HTML from the last successful setData, with meta tags removed; it stays null until
	 * then.
	 */
	private String html;

	private JPanel xmlPanel = new JPanel(new GridBagLayout());
	private JPanel htmlPanel = new JPanel(new GridBagLayout());

	private JTextArea xmlText = new JTextArea();
	private JTextPane textPane = new JTextPane();

	private final static String VIEWER_TAB = "viewer";
	private final static String XML_TAB = "xml";

	public ContractPanel_Card1(ContractEditor editor,
			   ContractPanel_Card parent)
	{
		init(editor);

		htmlPanel.add(new JScrollPane(textPane),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		htmlPanel.setVisible(true);

		xmlText.setEditable(false);
		xmlPanel.add(new JScrollPane(xmlText),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		// The XML view starts hidden; its text is filled only when the XML button shows it.
		xmlPanel.setVisible(false);

		textPane.setContentType("text/html");
		textPane.setEditable(false);

		// Both panels are registered under VIEWER_TAB and XML_TAB, but the XML button switches
		// between them with setVisible rather than through CardLayout.
		JPanel bodyPanel = new JPanel(new CardLayout());

		bodyPanel.add(htmlPanel, VIEWER_TAB);
		bodyPanel.add(xmlPanel, XML_TAB);


		setLayout(new GridBagLayout());
		add(getButtonPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		add(bodyPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
	}

	private JPanel getButtonPanel()
	{
		JButton xmlButton = new JButton("XML");
		// If XML is hidden, the XML is fetched again and the XML panel replaces the HTML one. If
		// it is shown, the HTML panel comes back with no server call.
		xmlButton.addActionListener(e -> {
			boolean visible = xmlPanel.isVisible();
			if (!visible)
				setXML();
			xmlPanel.setVisible(!visible);
			htmlPanel.setVisible(visible);
		});

		BGButtonPanel buttonPanel = new BGButtonPanel(
				BGButtonPanel.PRINT_M,
				BGButtonPanel.SAVE_M,
				BGButtonPanel.EMAIL_M);
		buttonPanel.addActionListener(e -> buttonPanel_actionPerformed(e));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(xmlButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 25), 0, 0));
		panel.add(buttonPanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		panel.add(Box.createHorizontalStrut(8), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		return panel;
	}

	/**
	 * Dispatches on the command of the print, save and email buttons; a null command does nothing.
	 * Save writes the stored html to the chosen file, and print passes it to HtmlPrinter at 800 by
	 * 600.
	 */
	public void buttonPanel_actionPerformed(ActionEvent e)
	{
		final String command = e.getActionCommand();

		if (command != null)
		{
			if (BGButtonPanel.SAVE_M.getActionCommand().equals(command))
			{
				BGFileChooser fch = new BGFileChooser(this);
				if (fch.showSaveDialog() == JFileChooser.APPROVE_OPTION)
				{
					try
					{
						ClientUtils.saveHtmlFile(html, fch.getSelectedFile());
					}
					catch (Exception ex)
					{
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			}
			else if (BGButtonPanel.EMAIL_M.getActionCommand().equals(command))
			{
				BGEmailDialog dialog = new BGEmailDialog();
				// Acts only on "selectEmail": the chosen value, turned into a string, becomes the
				// email attribute of a fresh ContractCard request, with a fixed subject. The
				// confirmation appears only if the reply passes the status check.
				dialog.addPropertyChangeListener(evt -> {
						if (evt.getPropertyName().equals("selectEmail"))
						{
							Request request = getRequest();
							request.setAttribute("email", String.valueOf(evt.getNewValue()));
							request.setAttribute("email_subject", "Карточка договора");

							if (ClientUtils.checkStatus(getDocument(request)))
							{
								JOptionPane.showMessageDialog(
										JOptionPane.getRootFrame(), "Письмо отправлено",
										"Сообщение", JOptionPane.INFORMATION_MESSAGE);
							}
						}
					});
				// Fills the dialog with addresses read from the contract's parameters before it is
				// shown.
				dialog.loadEmailListFromContractParameter(getContractId(), 0);
				dialog.setVisible(true);
			}
			else if (BGButtonPanel.PRINT_M.getActionCommand().equals(command))
			{
				new HtmlPrinter(html, 800, 600);
			}
		}
	}

	@Override
	public void setData()
	{
		Request request = getRequest();
		request.setAttribute("contentType", "html");

		try
		{
			this.html = TransferManager.getString(request);
			// Drops every meta tag, matched letter by letter in either case; the lazy match ends
			// at the first '>', so "<META charset=x>" goes and the tags after it stay. A bare
			// "<meta>" has no character before '>' and is not matched.
			this.html = html.replaceAll("<[Mm][Ee][Tt][Aa](.)+?>", "");
			textPane.setText(html);
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	/**
	 * Builds its own ContractCardXml request for the contract; if the reply fails the status
	 * check, the text area keeps its earlier content.
	 */
	private void setXML()
	{
		Request request = new Request();
		request.setModule("contract");
		request.setAction("ContractCardXml");
		request.setAttribute("cid", getContractId());
		request.setAttribute("contentType", "xml");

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
	 * A new request on each call, so the email handler can add attributes without changing the one
	 * setData uses.
	 */
	private Request getRequest()
	{
		Request request = new Request();
		request.setModule("contract");
		request.setAction("ContractCard");
		request.setAttribute("cid", getContractId());
		request.setAttribute("contentType", "html");
		return request;
	}
}
