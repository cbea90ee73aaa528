/*
 * Swing panel for setting up, per component, the subject, template and handler class of each mail
 * letter. The refresh action loads the component list, and selecting a component loads its
 * letters. Clicking a letter builds the editor card on first use, then fetches or creates a
 * MailConfig and copies it into three radio groups and their editors. doButton writes the controls
 * back into that same MailConfig, sends it on "ok", and returns to the empty card. The mailConfig
 * field carries state between showMailEditor and doButton, so the Ok/Cancel buttons only work
 * while a letter is open.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailComponentDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.handler.MailConfigAbstractHandler;
import ru.seltevo.bgbilling.kernel.admin.mail.common.handler.MailConfigHandler;
import ru.seltevo.bgbilling.kernel.admin.mail.common.service.MailService;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicClassChooser;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;

/**
 * Панель настройки параметров писем компонентов.
 */
public class MailLetterPanel extends BGUPanel {
    /**
     * Set once by showMailEditor after the editor card and its controls have been built, so they
     * are built a single time.
     */
    private boolean initEditor = false;
    /**
     * Holds the config being edited from showMailEditor until doButton, which reads it and then
     * clears it.
     */
    private MailConfig mailConfig = null;

    /**
     * Each group's selected action command ("off", "default" or "custom") is upper-cased into a
     * MailConfig enum constant on save.
     */
    private ButtonGroup subjectButtonGroup;
    private ButtonGroup patternButtonGroup;
    private ButtonGroup handlerButtonGroup;

    private BGTextField subject;

    private JPanel editorPanel;

    /**
     * These hold the default and custom template texts, both sent on save whatever mode is chosen.
     */
    private PatternPanel defaultPatternPanel;
    private PatternPanel customPatternPanel;

    /**
     * Both choosers are sent on save regardless of the chosen handler mode.
     */
    private DynamicClassChooser defaultChooser;
    private DynamicClassChooser customChooser;

    /** список компонентов */
    private BGUList<MailComponentDto> componentList = new BGUList<MailComponentDto>();

    /** список писем в разрезе компонента */
    private BGUList<MailDto> letterList = new BGUList<MailDto>();

    // компонуем панель
    @Override
    protected void jbInit() throws Exception {
        // The letter lists go on the left and the editor card area on the right, with 400 passed
        // as the divider setting.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getLetterPanel(), getEditorPanel(), 400L);

        setLayout(new GridBagLayout());
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    private JPanel getLetterPanel() {

        componentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Reacts only to the final selection event, so one click reloads the letters once, not on
        // every intermediate adjusting event.
        componentList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                setLetterList();
            }
        });

        letterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Opening a letter is bound to a mouse click through the helper instead of a selection
        // listener.
        BGSwingUtilites.handleLDMouseClicked(letterList, e -> {
            showMailEditor();
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Компоненты:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 3), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(componentList, 300, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 5, 3), 0, 0));
        panel.add(new JLabel("Письма:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 3), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(letterList, 300, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

        return panel;
    }

    private JPanel getEditorPanel() {
        // The CardLayout starts on the blank "empty" card. The "editor" card is added later by
        // showMailEditor.
        editorPanel = new JPanel(new CardLayout());
        editorPanel.add(new JPanel(), "empty");
        return editorPanel;
    }

    /**
     * Stacks title, subject, template and handler sections. The glue row, with weighty 1, absorbs
     * extra height so Ok/Cancel stays at the bottom right.
     */
    private JPanel getMailEditorPanel() {

        BGButtonPanelOkCancel buttonPanelOkCancel = new BGButtonPanelOkCancel();
        buttonPanelOkCancel.addActionListener(e -> {
            doButton(e.getActionCommand());
        });

        JLabel titleLabel = new JLabel("Настройка параметров письма");
        titleLabel.setFont(titleLabel.getFont().deriveFont(20f));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(titleLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        panel.add(getSubjectPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 0), 0, 0));
        panel.add(getPatternPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 0), 0, 0));
        panel.add(getHandlerPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 0), 0, 0));
        panel.add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(buttonPanelOkCancel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));

        return panel;
    }

    private JPanel getSubjectPanel() {
        JLabel titleLabel = new JLabel("Тема письма:");
        titleLabel.setFont(titleLabel.getFont().deriveFont(15f));

        subject = new BGTextField();
        subject.setPreferredSize(new Dimension(700, 26));

        // Action commands must match the SubjectMode constant names ignoring case, e.g. "custom"
        // becomes CUSTOM on save and CUSTOM selects this button on load.
        JRadioButton defaultButton = new JRadioButton("по умолчанию");
        defaultButton.setActionCommand("default");
        defaultButton.setSelected(true);

        JRadioButton customButton = new JRadioButton("заменить на");
        customButton.setActionCommand("custom");

        subjectButtonGroup = new ButtonGroup();
        subjectButtonGroup.add(defaultButton);
        subjectButtonGroup.add(customButton);

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(titleLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(defaultButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));
        panel.add(customButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));
        // weightx 0 and fill NONE keep the field at its preferred 700-pixel width instead of
        // stretching.
        panel.add(subject, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getPatternPanel() {
        JLabel titleLabel = new JLabel("Шаблон письма:");
        titleLabel.setFont(titleLabel.getFont().deriveFont(15f));

        JRadioButton emptyButton = new JRadioButton("не использовать");
        emptyButton.setActionCommand("off");

        JRadioButton defaultButton = new JRadioButton("по умолчанию (общий для всех писем)");
        defaultButton.setActionCommand("default");
        defaultButton.setSelected(true);

        JRadioButton customButton = new JRadioButton("пользовательский");
        customButton.setActionCommand("custom");

        patternButtonGroup = new ButtonGroup();
        patternButtonGroup.add(emptyButton);
        patternButtonGroup.add(defaultButton);
        patternButtonGroup.add(customButton);

        // Each PatternPanel keeps its own text. Only its status label shows here.
        defaultPatternPanel = new PatternPanel();
        customPatternPanel = new PatternPanel();

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(titleLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(emptyButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));
        panel.add(defaultButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));
        panel.add(defaultPatternPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));
        panel.add(customButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));
        panel.add(customPatternPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getHandlerPanel() {
        JLabel titleLabel = new JLabel("Класс обработчика:");
        titleLabel.setFont(titleLabel.getFont().deriveFont(15f));

        JRadioButton emptyButton = new JRadioButton("не использовать");
        emptyButton.setActionCommand("off");

        JRadioButton defaultButton = new JRadioButton("по умолчанию (общий для всех писем)");
        defaultButton.setActionCommand("default");
        defaultButton.setSelected(true);

        JRadioButton customButton = new JRadioButton("пользовательский");
        customButton.setActionCommand("custom");

        handlerButtonGroup = new ButtonGroup();
        handlerButtonGroup.add(emptyButton);
        handlerButtonGroup.add(defaultButton);
        handlerButtonGroup.add(customButton);

        // The default and custom choosers are set up the same way, each limited to
        // MailConfigHandler implementations whose superclass is MailConfigAbstractHandler.
        defaultChooser = new DynamicClassChooser(true);
        defaultChooser.getClassNameField().setPreferredSize(new Dimension(700, 20));
        defaultChooser.setIfaceName(MailConfigHandler.class.getName());

        // ограничение для классов расширяющих абстрактный обработчик
        defaultChooser.setSuperclassName(MailConfigAbstractHandler.class.getName());

        customChooser = new DynamicClassChooser(true);
        customChooser.getClassNameField().setPreferredSize(new Dimension(700, 20));
        customChooser.setIfaceName(MailConfigHandler.class.getName());

        // ограничение для классов расширяющих абстрактный обработчик
        customChooser.setSuperclassName(MailConfigAbstractHandler.class.getName());

        // GridBagLayout copies the constraints on each add, so one object can be reused. The inset
        // change below affects only the components added after it.
        GridBagConstraints gridBagConstraints = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0);

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(titleLabel, gridBagConstraints);
        gridBagConstraints.insets = new Insets(0, 25, 0, 0);
        panel.add(emptyButton, gridBagConstraints);
        panel.add(defaultButton, gridBagConstraints);
        panel.add(defaultChooser, gridBagConstraints);
        panel.add(customButton, gridBagConstraints);
        panel.add(customChooser, gridBagConstraints);

        return panel;
    }

    /**
     * Called with the action command of the Ok/Cancel panel, and only while the editor card is
     * visible with mailConfig set.
     */
    private void doButton(final String button) {

        // Saving happens only for the "ok" command. Every other command just closes the editor.
        if (!"cancel".equals(button) && "ok".equals(button)) {

            // Example: the "default" radio gives "DEFAULT", which SubjectMode.valueOf resolves. A
            // command with no matching constant would make valueOf throw before anything is sent.
            mailConfig.setSubjectMode(MailConfig.SubjectMode.valueOf(subjectButtonGroup.getSelection().getActionCommand().toUpperCase()));
            mailConfig.setSubjectCustom(subject.getText());

            mailConfig.setPatternMode(MailConfig.PatternMode.valueOf(patternButtonGroup.getSelection().getActionCommand().toUpperCase()));
            // Both template texts are stored, so switching modes later keeps the unused text.
            mailConfig.setPatternDefault(defaultPatternPanel.getPatternData());
            mailConfig.setPatternCustom(customPatternPanel.getPatternData());

            mailConfig.setHandlerMode(MailConfig.HandlerMode.valueOf(handlerButtonGroup.getSelection().getActionCommand().toUpperCase()));
            mailConfig.setHandlerDefault(defaultChooser.getSelectedClass());
            mailConfig.setHandlerCustom(customChooser.getSelectedClass());

            // The whole updated config goes to the service in one call through tryCall.
            tryCall(() -> getContext().getWebService(MailService.class).mailConfigUpdate(mailConfig));
        }

        // Steps from here run for both Ok and Cancel: hide the editor, unlock the lists, and drop
        // the edited config.
        CardLayout cardLayout = (CardLayout) editorPanel.getLayout();
        cardLayout.show(editorPanel, "empty");

        componentList.setEnabled(true);
        letterList.setEnabled(true);

        // Clearing the reference makes the next showMailEditor start from a freshly loaded config.
        mailConfig = null;
    }

    /**
     * Обновление списка писем для выбранного компонента.
     */
    private void setLetterList() {

        // A null selection, e.g. after the component list is reset, empties the letter list
        // instead of calling the service.
        MailComponentDto selectedValue = componentList.getSelectedValue();
        if (selectedValue == null) {
            letterList.setData(new ArrayList<MailDto>());
            return;
        }

        tryCall(() -> {
            // The letter list is fetched by the selected component's name only. The module id is
            // used later when loading the config.
            letterList.setData(getContext().getWebService(MailService.class, 0).mailList(String.valueOf(selectedValue.getComponentName())));
        });
    }

    /**
     * Вывод параметров письма для редактирования.
     */
    private void showMailEditor() {

        // Without a selected letter the blank card is shown and nothing is loaded.
        CardLayout cardLayout = (CardLayout) editorPanel.getLayout();

        final MailDto dto = letterList.getSelectedValue();
        if (dto == null) {
            cardLayout.show(editorPanel, "empty");
            return;
        }

        // The editor is built on first open only, which also creates the button groups,
        // PatternPanels and choosers used below and in doButton.
        if (!initEditor) {
            editorPanel.add(getMailEditorPanel(), "editor");

            // The choosers refresh after their panel is added, so their class lists are loaded
            // before any stored class is selected.
            defaultChooser.performAction("refresh");
            customChooser.performAction("refresh");

            initEditor = true;
        }

        tryCall(() -> {

            MailComponentDto component = componentList.getSelectedValue();
            // The config is looked up by component name, module id and the letter's key.
            mailConfig = getContext().getWebService(MailService.class).mailConfigGet(component.getComponentName(), component.getModuleId(), dto.getKey());

            // A null result means nothing is stored yet, so a new config carries just the
            // identifying fields and is created on the first Ok.
            if (mailConfig == null) {
                mailConfig = new MailConfig();
                mailConfig.setComponentId(component.getComponentName());
                mailConfig.setModuleId(component.getModuleId());
                mailConfig.setKey(dto.getKey());
            }

            // Buttons are matched to the enum name ignoring case, e.g. PatternMode OFF selects the
            // "off" button.
            setSelecButton(subjectButtonGroup, mailConfig.getSubjectMode().name());
            subject.setText(mailConfig.getSubjectCustom());

            setSelecButton(patternButtonGroup, mailConfig.getPatternMode().name());
            defaultPatternPanel.setPatternData(mailConfig.getPatternDefault());
            customPatternPanel.setPatternData(mailConfig.getPatternCustom());

            setSelecButton(handlerButtonGroup, mailConfig.getHandlerMode().name());
            // Only non-null class names are pushed into the choosers. A null leaves the chooser
            // showing its current item.
            if (mailConfig.getHandlerDefault() != null) {
                defaultChooser.setSelectedItem(mailConfig.getHandlerDefault());
            }
            if (mailConfig.getHandlerCustom() != null) {
                customChooser.setSelectedItem(mailConfig.getHandlerCustom());
            }
        });

        // The editor card is shown and both lists are disabled, so the selection cannot change
        // under the open config. doButton re-enables them.
        cardLayout.show(editorPanel, "editor");

        componentList.setEnabled(false);
        letterList.setEnabled(false);
    }

    /**
     * Выбор опции в буттон группе.
     *
     * @param buttonGroup группа опций
     * @param command выбранное значение
     */
    private void setSelecButton(ButtonGroup buttonGroup, String command) {
        // A linear scan over the group. The first button whose action command equals the value
        // ignoring case is selected, and selecting it in a ButtonGroup deselects the others. With
        // no match the current selection stays.
        Enumeration<AbstractButton> enumeration = buttonGroup.getElements();
        while (enumeration.hasMoreElements()) {
            AbstractButton button = enumeration.nextElement();
            if (command.equalsIgnoreCase(button.getActionCommand())) {
                button.setSelected(true);
                return;
            }
        }
    }

    @Override
    protected void initActions() {
        // Reloads all mail components, then selects the first one. That selection fires the list
        // listener, which loads its letters through setLetterList.
        new BGActionRefresh(e -> {
            componentList.setData(getContext().getWebService(MailService.class, 0).mailComponentList());
            componentList.setSelectedIndex(0);
        });
    }

    /**
     * Панель вывода и редактирования шаблонов.
     */
    class PatternPanel extends JPanel {
        /**
         * Null until set. Unlike the label, it keeps the exact text, so blank text is kept and
         * sent as given.
         */
        private String patternData = null;
        private JTextField status = new JTextField(20);
        private JButton editButton = new JButton(ClientUtils.getIcon("edit"));

        public PatternPanel() {
            super(new GridBagLayout());

            status.setHorizontalAlignment(SwingConstants.CENTER);
            status.setText("НЕ УСТАНОВЛЕН");

            editButton.addActionListener(e -> {
                doEdit();
            });

            // A gridx of -1 equals GridBagConstraints.RELATIVE, so status and button are placed
            // left to right on row 0.
            add(status, new GridBagConstraints(-1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            add(editButton, new GridBagConstraints(-1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        }

        public String getPatternData() {
            return patternData;
        }

        /**
         * Stores the text and updates the label based on Utils.notBlankString: УСТАНОВЛЕН when it
         * passes, НЕ УСТАНОВЛЕН otherwise.
         */
        public void setPatternData(String patternData) {
            this.patternData = patternData;
            status.setText(Utils.notBlankString(patternData) ? "УСТАНОВЛЕН" : "НЕ УСТАНОВЛЕН");
        }

        /**
         * Opens a modal text dialog with the current template and stores whatever text is in it
         * once the dialog closes.
         */
        private void doEdit() {
            BGTextArea textArea = new BGTextArea(20, 50);
            textArea.setLineWrap(false);
            // A null template is shown as an empty editor, so a first edit starts from nothing.
            textArea.setText(patternData == null ? "" : patternData);

            JOptionPane.showMessageDialog(MailLetterPanel.this, BGSwingUtilites.wrapScrollPane(textArea, 800, 400), "Редактор текста шаблона", JOptionPane.PLAIN_MESSAGE);

            // The dialog offers only one button, so its text is stored however the dialog is
            // closed. Clearing it all gives empty text and the НЕ УСТАНОВЛЕН label if the check
            // rejects it.
            setPatternData(textArea.getText());
        }
    }
}
