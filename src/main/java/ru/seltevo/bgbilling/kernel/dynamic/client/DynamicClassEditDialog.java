/*
 * Collects a package, a class or resource name and a generation template in a modal dialog, then
 * turns them into generator options. The constructor builds the form and trims one trailing dot
 * from the given package. It fills the template list with an empty separator, four built-in
 * templates and, when the service returns any, a labelled group of custom templates. Pressing OK
 * validates the name and, for a generator template, its extension, then records the result and
 * closes; Cancel records its own result and closes. getGeneratorOptions and getSelectedTemplate
 * read the fields and the selection as they stand when called.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import seltevo.billing.module.common.BGComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomContractSearchTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.GeneratorTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.GlobalScriptClassTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.ReportsClassTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.ReportsXmlTemplate;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.model.GuiTitlable;

/**
 * Диалог выбора имени класса и созданию его шаблона
 * 
 */
public class DynamicClassEditDialog
    extends BGDialog {
	/**
	 * Package name; its text may end with a dot, which getFullClassName drops before joining.
	 */
	private BGTextField cPackage = new BGTextField();

	/**
	 * Class or resource name; OK refuses a blank value, and a chosen generator template may also
	 * check its extension.
	 */
	private BGTextField cName = new BGTextField();

	/**
	 * Holds separators and templates together, so every reader tests the selected item with
	 * instanceof GeneratorTemplate before casting.
	 */
	private BGComboBox<GuiTitlable> templateBox = new BGComboBox<>();

	/**
	 * Конструктор
	 * 
	 * @param className
	 *            имя класса (может быть null)
	 * @param classPackage
	 *            пакет класса (может быть null)
	 * @param addmode
	 */
	public DynamicClassEditDialog(String className, String classPackage, boolean addmode) {

		// All components sit in one column, one per grid row from 0 to 7. Because the dialog is
		// modal, showing it blocks the caller until it is hidden.
		getContentPane().setLayout(new GridBagLayout());
		setTitle("Создание класса");
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		getContentPane().add(new JLabel("Пакет:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(cPackage, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		getContentPane().add(new JLabel("Имя класса (ресурса):"), new GridBagConstraints(0, 2, 1, 1, 0, 0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(cName, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		getContentPane().add(new JLabel("Шаблон:"), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(templateBox, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		// This glue row carries all the vertical weight, so extra height goes here and the fields
		// stay packed at the top with the buttons at the bottom.
		getContentPane().add(Box.createVerticalGlue(), new GridBagConstraints(0, 6, 1, 1, 1, 1, GridBagConstraints.CENTER,
		        GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
		okCancelPanel.addActionListener(e -> {
			okCancelPanelActionPerformed(e);
		});
		getContentPane().add(okCancelPanel, new GridBagConstraints(0, 7, 1, 1, 1, 0, GridBagConstraints.PAGE_END,
		        GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

		// Pressing Enter in any field triggers the OK button and so runs the same validation.
		getRootPane().setDefaultButton(okCancelPanel.getButtonOk());

		// Only one trailing dot is removed, so "a.b." becomes "a.b" but "a.." becomes "a."; null
		// passes through unchanged.
		classPackage = truncdot(classPackage);

		cPackage.setText(classPackage);
		cName.setText(className);

		cPackage.setColumns(40);
		cName.setColumns(40);

		// Focus is requested once the window has opened, because a component can only take focus
		// while it is showing.
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				cName.requestFocusInWindow();
			}
		});

		// The empty separator is always at index 0. The OK handler relies on this by requiring an
		// index above 0 before it checks an extension.
		templateBox.addItem(new BGComboBox.Separator(""));
		templateBox.addItem(new GlobalScriptClassTemplate());
		templateBox.addItem(new ReportsClassTemplate());
		templateBox.addItem(new ReportsXmlTemplate());
		templateBox.addItem(new CustomContractSearchTemplate());

		// Полчаем список пользовательских шаблонов и добавляем в combobox
		try {
			// A null filter is passed to getTemplateList. If the call fails, the built-in entries
			// already added remain, the error is shown, and the dialog still opens.
			DynamicCodeService dyncodeService = getContext().getPort(DynamicCodeService.class);
			List<CustomTemplate> customTemplateList = dyncodeService.getTemplateList(null).getList();

			// The custom group and its separator heading are added only when the list is
			// non-empty.
			if (Utils.notEmptyCollection(customTemplateList)) {
				templateBox.addItem(new BGComboBox.Separator("Пользовательские шаблоны"));
				for (CustomTemplate template : customTemplateList) {
					templateBox.addItem(template);
				}
			}
		}
		catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}

		// Packing first gives the window its final size before it is centered.
		pack();

		moveWindowToCenterScreen();
	}

	/**
	 * Удаляет точку на конце строки
	 * 
	 * @param src
	 * @return
	 */
	private static String truncdot(String src) {
		if (src != null && src.endsWith(".")) {
			return src.substring(0, src.length() - 1);
		}
		return src;
	}

	/**
	 * Dispatches on the button panel's action command, and the dialog closes only through the two
	 * recognised commands. A failed check keeps the dialog open and puts focus back on the name
	 * field.
	 */
	private void okCancelPanelActionPerformed(ActionEvent e) {
		// При нажатии на кнопку "Ok"
		if (BGButtonPanel.OK.getActionCommand().equals(e.getActionCommand())) {
			// если имя пусто
			if (Utils.isBlankString(cName.getText())) {
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Пустое имя");
				cName.requestFocusInWindow();
				return;
			}
			// Если выбран шаблон генерации, то проверяем расширение
			if (templateBox.getSelectedItem() instanceof GeneratorTemplate) {
				// Index 0 is skipped as the separator. checkResourceName decides whether the
				// name's extension fits the template, and the message shows the expected
				// extension, or the word for empty when that extension is blank.
				GeneratorTemplate template = templateBox.getSelectedItem() == null ? null
				        : (GeneratorTemplate) templateBox.getSelectedItem();
				if (template != null && templateBox.getSelectedIndex() > 0
				        && !template.checkResourceName(cName.getText())) {
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Расширение должно быть \""
					        + (Utils.notBlankString(template.getExtension()) ? template.getExtension() : "пустое") + "\"");
					cName.requestFocusInWindow();
					return;
				}
			}

			// The result string is set before hiding, so it is already in place when the modal
			// show call returns to the caller.
			result = "ok";
			setVisible(false);
			dispose();
		}
		else if (BGButtonPanel.CANCEL.getActionCommand().equals(e.getActionCommand())) {
			result = "cancel";
			setVisible(false);
			dispose();
		}

	}

	/**
	 * Полное имя класса
	 */
	private String getFullClassName() {
		// Builds the qualified name from the package without its trailing dot, then the name with
		// one ".java" suffix dropped and every remaining dot turned into a colon. For package
		// "a.b." and name "Foo.java" the result is "a.b.Foo", and for name "list.xml" it is
		// "a.b.list:xml". With a blank package the result is just the name.
		String packname = truncdot(cPackage.getText());
		String clasname = cName.getText();
		if (clasname.endsWith(".java")) {
			clasname = clasname.substring(0, clasname.length() - 5);
		}
		clasname = clasname.replace(".", ":");
		return (Utils.isBlankString(packname) ? "" : packname + ".") + clasname;
	}

	/**
	 * Starts from the selected template's options, or from new empty options when the selection is
	 * not a generator template, and in both cases sets the full class name on them.
	 */
	public GeneratorOptions getGeneratorOptions() {

		GeneratorTemplate template = null;
		if (templateBox.getSelectedItem() instanceof GeneratorTemplate) {
			template = (GeneratorTemplate) templateBox.getSelectedItem();
		}

		GeneratorOptions options = (template == null) ? new GeneratorOptions() : template.getGeneratorOptions();
		options.setFullClassName(getFullClassName());

		return options;
	}

	/**
	 * Выбранный шаблон
	 * 
	 * @return
	 */
	public GeneratorTemplate getSelectedTemplate() {
		// Returns null for a separator or an empty selection, so callers must handle null.
		if (templateBox.getSelectedItem() instanceof GeneratorTemplate) {
			return (GeneratorTemplate) templateBox.getSelectedItem();
		}
		return null;
	}
}
