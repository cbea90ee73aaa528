/*
 * Swing form for creating or editing one resource category, with a title field, a comment area and
 * OK/Cancel buttons. The subclass sets actionPrefix in init, and that prefix names both server
 * actions: prefix + "Get" loads a category and prefix + "Update" saves one. setData loads the
 * record for the inherited id into the fields. OK sends the fields together with the parent id,
 * and the panel hides itself once the server accepts the update.
 */
package seltevo.billing.module.admin.resource;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public abstract class CategoryEditor
	extends BGPanel
{
	/**
	 * Sent as parent_id on save. It stays 0 until setParentId is called, and setData never changes
	 * it.
	 */
	private int parentId;

	private BGTextField titleTf = new BGTextField();
	private JTextArea commentTa = new JTextArea();

	/**
	 * Set by the subclass in init, and both request action names are built from it, so it must be
	 * set before setData or a save runs.
	 */
	protected String actionPrefix;
	
	public CategoryEditor()
	{
		jbInit();
		// init is called from this constructor, so a subclass's init runs before that subclass's
		// own field initializers. It should only assign fields declared here, as the IP editor
		// does.
		init();
	}

	public void setParentId(int id)
	{
		parentId = id;
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());

		add(new JLabel("Название:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		add(titleTf, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(new JLabel("Комментарий:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		add(new JScrollPane(commentTa), new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		add(okCancel, new GridBagConstraints(0, 4, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		// The button panel's action command picks the branch: "ok" validates and saves, and any
		// other command just hides the form.
		okCancel.addActionListener(e -> stopEdit(e.getActionCommand().equals("ok")));
		setPreferredSize(new Dimension(100, 250));
		setMinimumSize(new Dimension(100, 250));
	}

	protected abstract void init();

	@Override
	public void setData() throws Exception
	{
		// The fields are cleared first, so a new category (id 0) opens blank and a failed load
		// does not leave the previous record's text behind.
		titleTf.setText("");
		commentTa.setText("");

		if (id != 0) {
			Request req = new Request();
			req.setModule(module);
			req.setAction(actionPrefix + "Get");
			req.setModuleId(getModuleId());
			req.setAttribute("id", id);

			Document doc = getDocument(req);

			if (ClientUtils.checkStatus(doc)) {
				titleTf.setText(XMLUtils.selectText(doc, "//category/@title"));
				commentTa.setText(ClientUtils.linesToString(XMLUtils.selectElement(doc, "//category/comment")));
			}
		}
	}

	private void stopEdit(boolean save)
	{
		if (save) {
			String title = titleTf.getText();
			String comment = commentTa.getText();

			// A blank title stops the save with an error and keeps the form open, so no request is
			// sent.
			if (Utils.isBlankString(title)) {
				ClientUtils.showErrorMessageDialog("Введите название категории!");
				return;
			}

			Request request = new Request();

			request.setModule(module);
			request.setAction(actionPrefix + "Update");
			request.setModuleId(getModuleId());
			request.setAttribute("id", id);
			request.setAttribute("parent_id", parentId);
			request.setAttribute("title", title);
			request.setAttribute("comment", comment);

			// stays open if the server rejected the update
			setVisible(!ClientUtils.checkStatus(getDocument(request)));
		} else {
			// Cancel hides the form without contacting the server.
			setVisible(false);
		}
	}
}
