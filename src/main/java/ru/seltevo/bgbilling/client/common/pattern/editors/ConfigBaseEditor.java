/*
 * Provides a modal dialog for editing one configuration value. A subclass passes its editor
 * component to addComp. addComp lays that component out above a "default value" checkbox and a
 * restore/OK/cancel button panel. It then wires listeners, but only for a BGTextField or a
 * BGComboBox. Subclasses fill originalValue and defaultValue before showing the dialog. OK stores
 * the component's value in resultValue, and cancel empties it. Text fields are rechecked on every
 * caret move through checkValue.
 */
package ru.seltevo.bgbilling.client.common.pattern.editors;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGDialog;

/**
 * Базовый класс
 *
 *
 */
public abstract class ConfigBaseEditor extends BGDialog
{

    protected BGButtonPanelRestoreOkCancelHelp okPanel = new BGButtonPanelRestoreOkCancelHelp();
    protected JCheckBox checkBox = new JCheckBox("Значение по умолчанию");
    /**
     * Value the Restore button puts back into the component; subclasses must set it before the
     * dialog is shown.
     */
    protected String originalValue = new String();
    protected String resultValue = new String();
    /**
     * Holds the user's own value while the checkbox shows defaultValue, so unticking the checkbox
     * brings that value back.
     */
    protected String lastEditText = new String();
    protected String defaultValue = new String();

    /**
     * Background for a text field whose content checkValue rejects.
     */
    private Color colRed = new Color(255, 133, 133);

    /**
     * Конструктор по умолчанию
     */
    public ConfigBaseEditor()
    {
        super();

        getContentPane().setLayout(new GridBagLayout());

        // Modal, so making the dialog visible blocks the caller until it is hidden; getResult and
        // isReset can be read right afterwards.
        setModal(true);
        setTitle("Редактор");
        setMinimumSize(new Dimension(300, 130));
        moveWindowToCenterScreen();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * проверка
     *
     * @return
     */
    public boolean isReset()
    {
        // True means the user chose the default value rather than an edited one.
        return checkBox.isSelected();
    }// isReset()

    /**
     * Получить результат редактирования
     *
     * @return
     */
    public String getResult()
    {
        // Empty until OK is pressed, and emptied again on cancel; otherwise it is the component's
        // text or selected id at the moment OK was pressed.
        return resultValue;
    }// getResult()

    /**
     * Добавить компонент в окно
     *
     * @param comp
     */
    protected void addComp(final JComponent comp)
    {
        // Row 0 holds the editor, spanning both columns and taking all extra width (weightx 1.0).
        // Row 1 holds the checkbox, and row 2 the button panel.
        add(comp, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(15, 15, 5, 15), 0, 0));
        add(checkBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 5, 15), 0, 0));
        add(okPanel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 15, 15, 15), 0, 0));

        pack();

        // Components of any other type get no listeners from this class, so the buttons and
        // checkbox do nothing for them.
        if (comp instanceof BGTextField)
            addListenersForTextField( (BGTextField)comp );
        else if (comp instanceof BGComboBox)
        {
            comp.setBackground( Color.WHITE );
            addListenersForComboBox( (BGComboBox<?>)comp );
        }

    }// addComp()

    /**
     * Добавить прослушиватель событий для списка
     *
     * @param comboBox
     */
    private void addListenersForComboBox(final BGComboBox<?> comboBox)
    {
        // Dispatches on the panel's action commands "reset", "cancel" and "ok". Any other command
        // is ignored.
        okPanel.addActionListener(e -> {
            final String actionCommand = e.getActionCommand();

            if ("reset".equals(actionCommand))
                comboBox.setSelectedId( originalValue );
            else {
                if ("cancel".equals(actionCommand)) {
                    setVisible(false);
                    resultValue = "";
                    dispose();
                }
                if ("ok".equals(actionCommand))
                {
                    // Only OK sets result to "ok", so callers can tell acceptance from closing.
                    result = "ok";
                    resultValue = comboBox.getSelectedId();
                    setVisible(false);
                    dispose();

                }// end if
            } // end else
        });

        // установка чек бокса
        checkBox.addActionListener(e -> {
            // Ticking saves the current id, shows defaultValue and locks the list; unticking
            // restores the saved id and unlocks it.
            if( checkBox.isSelected() ) {
                lastEditText = comboBox.getSelectedId();
                comboBox.setSelectedId(defaultValue);
                comboBox.setEnabled(false);
            } else {
                comboBox.setSelectedId(lastEditText);
                comboBox.setEnabled(true);
            }//endif
        });
    }// addListenersForComboBox

    /**
     * Добавить прослушиватель событий для текстового поля
     *
     * @param textField
     */
    private void addListenersForTextField(final BGTextField textField)
    {
        okPanel.addActionListener(e -> {
            final String actionCommand = e.getActionCommand();

            if ("reset".equals(actionCommand))
                textField.setText( originalValue );
            else
            {
                if ("cancel".equals(actionCommand))
                {
                    setVisible( false );
                    resultValue = "";
                    dispose();
                }//endif

                if ("ok".equals(actionCommand))
                {
                    result = "ok";
                    resultValue = textField.getText();
                    setVisible( false );
                    dispose();
                }// endif
            }// endelse
        });

        // установка чек бокса
        checkBox.addActionListener(e -> {
            if( checkBox.isSelected() ) {
                lastEditText = textField.getText();
                textField.setText( defaultValue );
                textField.setEnabled( false );
            } else {
                textField.setText( lastEditText );
                textField.setEnabled( true );
            }//endif
        });

        // подсветка некорректного значения и блокировка кнопки OK
        textField.addCaretListener(new CaretListener()
        {

            @Override
            public void caretUpdate(final CaretEvent event)
            {

                // Because the base checkValue returns false, every text turns red and disables OK
                // unless a subclass overrides checkValue.
                if( !checkValue( textField.getText() ) )
                {
                    textField.setBackground( colRed );
                    okPanel.getButtonOK().setEnabled( false );
                }
                else
                {
                    textField.setBackground( Color.WHITE );
                    okPanel.getButtonOK().setEnabled( true );
                }//endelse

            }
        });

    }// addListenersForTextField()

    /**
     * Проверить значение(заглушка)
     *
     * @param valueStr
     */
    public boolean checkValue(final String valueStr)
    {
        // Default rejects every value, so text-field editors must override this to make OK usable.
        return false;
    }// checkValue()
}
