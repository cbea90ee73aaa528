/*
 * Edits one custom code template in a tab it shares with the parent panel's table: showing the
 * editor hides the table, and hiding the editor shows the table again. fillPanelEditor loads
 * either the parent's selected row or a blank template into the fields and reveals the editor.
 * Save checks that the title and body are filled, sends a template built from the fields to the
 * service, then refreshes the parent and returns to the table. Cancel may first offer to save
 * unsaved work and then returns to the table in every case. currentTemplate tracks what is being
 * edited, and an id of zero or less marks a template that is not yet stored.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import seltevo.billing.module.common.BSHEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.Utils;

/**
 * Панель редактирования пользовательского шаблона
 * 
 */
public class DynamicCodeTemplateEditPanel extends BGUTabPanel {

	/**
	 * Owner whose model supplies the selected template, whose table panel is toggled against this
	 * editor, and which is asked to refresh after a save.
	 */
	private DynamicCodeTemplatePanel parentPanel;

	private BGTextField titleField;
	private BGTextField extensionField;
	private String extensionPromptText = "(например, java)";
	private JTextArea commentArea;
	private BSHEditor codeEditor;

	/**
	 * Template being edited. Its id decides between create and update and is the key for the
	 * unsaved-changes comparison. fillPanelEditor sets it, so it must run before either button is
	 * used.
	 */
	private CustomTemplate currentTemplate;

	/**
	 * Looked up once from the parent's client context when the panel is created.
	 */
	private DynamicCodeService dynamicService;

	public DynamicCodeTemplateEditPanel(DynamicCodeTemplatePanel parentPanel) {
		super();
		this.parentPanel = parentPanel;
		this.dynamicService = parentPanel.<ClientContext> getContext().getPort(DynamicCodeService.class);
	}

	/**
	 * Builds two parts: on the left, a fixed-width column with the title, extension and comment
	 * fields; on the right, the code editor with the buttons beneath it, taking all spare width.
	 */
	@Override
	protected void jbInit()
		throws Exception {
		JPanel leftPanel = new JPanel(new GridBagLayout());
		JPanel rightPanel = new JPanel(new GridBagLayout());

		titleField = new BGTextField();

		extensionField = new BGTextField();
		extensionField.setPromptText(extensionPromptText);

		commentArea = new JTextArea();
		commentArea.setMargin(new Insets(2, 2, 2, 2));
		commentArea.setLineWrap(true);

		BGButton saveButton = new BGButton("Сохранить");
		BGButton cancelButton = new BGButton("Отмена");

		codeEditor = new BSHEditor();

		leftPanel.add(new Label("Введите название шаблона: *"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 0, 0));
		leftPanel.add(titleField, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		leftPanel.add(new Label("Расширение"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		leftPanel.add(extensionField, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		leftPanel.add(new Label("Комментарий"), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		leftPanel.add(new JScrollPane(commentArea), new GridBagConstraints(0, 5, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		leftPanel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 8, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		leftPanel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 9, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

		JPanel okCancelPanel = new JPanel(new GridBagLayout());
		okCancelPanel.add(saveButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		okCancelPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		rightPanel.add(okCancelPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		rightPanel.add(codeEditor, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
		rightPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		setLayout(new GridBagLayout());
		// A grid width or height of 0 equals GridBagConstraints.REMAINDER. Only the right side has
		// horizontal weight, so it takes all the extra width.
		add(leftPanel, new GridBagConstraints(0, 0, 1, 0, 0.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		add(rightPanel, new GridBagConstraints(1, 0, 0, 0, 1.0, 1.0, GridBagConstraints.EAST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Title and body are required, while comment and extension may be blank. A failed check
		// shows a tooltip on the offending field and does not call the service.
		saveButton.addActionListener(event -> {
			if (Utils.isBlankString(titleField.getText())) {
				BGToolTip.showErrorMessage(titleField, "Введите название шаблона!");
				return;
			}
			if (Utils.isBlankString(codeEditor.getText())) {
				BGToolTip.showErrorMessage(codeEditor, "Тело шаблона не должно быть пустым!");
				return;
			}
			saveCustomTemplate();
		});

		cancelButton.addActionListener(event -> {
			// The unsaved-changes prompt appears only when both title and body are non-blank;
			// otherwise the editor closes without asking.
			if (Utils.notBlankString(titleField.getText()) && Utils.notBlankString(codeEditor.getText())) {
				// A template with no stored id has nothing to compare against, so any filled
				// editor counts as unsaved.
				if (currentTemplate.getId() <= 0) {
					if (ClientUtils.confirm("В редакторе есть несохраненные изменения. Хотите сохранить данные перед "
							+ "закрытием вкладки?", "Предупреждение")) {
						saveCustomTemplate();
					}
				} else {
					try {
						// Fetches the stored copy fresh and compares it through equals with a
						// template rebuilt from the fields, so whether the prompt appears depends
						// on how CustomTemplate defines equality. A service error is shown, and no
						// save is offered.
						CustomTemplate template = dynamicService.getTemplateById(currentTemplate.getId());
						// currentTemplate is replaced by the rebuilt copy, which keeps the same id
						// because this branch only runs for ids above 0.
						currentTemplate = getTemplateFromEditor();
						if (!currentTemplate.equals(template)) {
							if (ClientUtils.confirm("В редакторе есть несохраненные изменения. Хотите сохранить данные "
									+ "перед закрытием вкладки?", "Предупреждение")) {
								saveCustomTemplate();
							}
						}
					} catch (Exception ex) {
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			}
			showHidePanel(false);
		});
	}

	/**
	 * Сохранение измененного/созданного шаблона
	 */
	private void saveCustomTemplate() {
		// updateTemplate receives a template with no id for a new one and with the stored id
		// otherwise. On failure the error is shown, and this method returns before refreshing or
		// hiding.
		try {
			dynamicService.updateTemplate(getTemplateFromEditor());
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
			return;
		}
		// The table is refreshed and the editor hidden only when the update call succeeded.
		parentPanel.performAction("refresh");
		showHidePanel(false);
	}

	/**
	 * Возвращает пользовательский шаблон из полей редактора
	 *
	 * @return {@link CustomTemplate}
	 */
	private CustomTemplate getTemplateFromEditor() {
		// Builds a new object from the fields and leaves currentTemplate unchanged; an id of 0 or
		// less is not copied. The title is stored exactly as typed, while the extension is cleaned
		// by getCurrectExtension.
		CustomTemplate template = new CustomTemplate();
		if (currentTemplate.getId() > 0) {
			template.setId(currentTemplate.getId());
		}
		template.setTemplateData(codeEditor.getText());
		template.setComment(commentArea.getText());
		template.setExtension(getCurrectExtension(titleField.getText(), extensionField.getText()));
		template.setTitle(titleField.getText());
		return template;
	}

	/**
	 * Заполнение полей редактора шаблона
	 *
	 * @param template шаблон; если null, поля очищаются для создания нового
	 */
	protected void fillPanelEditor(CustomTemplate template) {
		if (template != null) {
			// The argument only chooses between editing and creating: the fields are filled from
			// the parent model's selected row, not from the argument itself.
			currentTemplate = parentPanel.model.getSelectedRow();
			codeEditor.setText(currentTemplate.getTemplateData());
			titleField.setText(currentTemplate.getTitle());
			extensionField.setText(currentTemplate.getExtension());
			commentArea.setText(currentTemplate.getComment());
		} else {
			// A fresh template has no stored id, which marks it as new for both saving and
			// cancelling. The prompt text is set again for the now-empty extension field.
			currentTemplate = new CustomTemplate();
			codeEditor.setText("");
			titleField.setText("");
			extensionField.setText("");
			extensionField.setPromptText(extensionPromptText);
			commentArea.setText("");
		}
		showHidePanel(true);
	}

	/**
	 * Возвращает корректное расширение, путем удаления лишних символов в поле extensionField и в title шаблона
	 *
	 * @param title шаблона, из него расширение берется если в нем есть слово после точки
	 * @param extension шаблона
	 * @return String корректное расширение
	 */
	private String getCurrectExtension(String title, String extension) {
		StringBuilder result = new StringBuilder("");
		// The character class excludes whitespace, digits, the bar and non-word characters, so it
		// keeps letters and underscores, and the second alternative keeps dots. Every match is
		// appended in order, so "my ext 2" becomes "myext" and "tar.gz" stays "tar.gz".
		Pattern pattern = Pattern.compile("[^\\s|\\d|\\W]|\\.");
		Matcher matcher;
		// A dot in the title takes priority over the extension field. Title "Report. xml 2" gives
		// "xml", and "a.b.xml" gives "b.xml". A title with no word after its first dot falls
		// back to the extension field.
		if (title.contains(".") && title.substring(title.indexOf(".") + 1).matches("(?s).*[^\\s|\\d|\\W].*")) {
			// Only the text after the first dot is scanned. A title such as "v1.2" has no letter
			// after its dot, so the extension field is used instead.
			matcher = pattern.matcher(title.substring(title.indexOf(".")+1));
		} else {
			if (extension.contains(".")) {
				if (extension.indexOf(".") == 0) {
					// replaceFirst takes a regex, and "." matches any character. This line is
					// reached only when the dot comes first, so ".java" becomes "java"; any later
					// dots are kept by the pattern.
					extension = extension.replaceFirst(".", "");
				}
			}
			matcher = pattern.matcher(extension);
		}
		while (matcher.find()) {
			result.append(matcher.group());
		}
		return result.toString();
	}

	/**
	 * Скрываем панель с редактором и показываем таблицу с шаблонами
	 *
	 * @param flag
	 */
	private void showHidePanel(boolean flag) {
		// true shows the editor and hides the parent's table, and false does the reverse, so
		// exactly one of the two is visible after each call.
		setVisible(flag);
		parentPanel.getTablePanel().setVisible(!flag);
	}
}
