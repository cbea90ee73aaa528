/*
 * Toggle button with a drop-down arrow that switches between several text/mode pairs. addItem
 * appends a pair and rebuilds the popup, and the first pair fills the main button. Picking a popup
 * entry hides the popup and, when the mode differs from the last pick, fires "changeMode". The
 * panel's own listener then finds that mode, updates the main button's text and action command,
 * selects it and calls doClick. Listeners added through addActionListener therefore receive the
 * chosen mode as the action command. setSelected changes the shown pair without clicking.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class BGListToggleButton extends JPanel {
    /**
     * Items appear in the popup in this order. Modes are matched with equals, and the first match
     * wins if a mode repeats.
     */
    List<ButtonListItemList> items = new ArrayList<ButtonListItemList>();

    JToggleButton mainButton = new JToggleButton() {
        {
            // Style 1 is Font.BOLD.
            setFont(new java.awt.Font("Dialog", 1, 14));
        }
    };

    JButton switchButton = new JButton() {
        {
            setIcon(ClientUtils.getIcon("item_down.png"));
            setMargin(new Insets(0, 2, 0, 2));
            addActionListener(e -> setPopupVisible(true));
        }
    };

    Popup popup;

    public BGListToggleButton() {
        Popup cp = null;

        try {
            cp = new Popup();
        } catch (Throwable ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        popup = cp;

        // The popup is outside the component tree while hidden, so a look-and-feel change must be
        // applied to it explicitly.
        UIManager.addPropertyChangeListener(event -> {
            if ("lookAndFeel".equals(event.getPropertyName())) {
                SwingUtilities.updateComponentTreeUI(popup);
            }
        });

        popup.addPropertyChangeListener(event -> {
            if (event.getPropertyName().equals("changeMode")) {
                for (ButtonListItemList item : items) {
                    if (event.getNewValue().equals(item.mode)) {
                        mainButton.setText(item.text);
                        mainButton.setActionCommand(item.mode);
                        mainButton.setSelected(true);
                        // doClick makes the button fire its action listeners with the item's mode
                        // as the command.
                        mainButton.doClick();
                        return;
                    }
                }
            }
        });

        setLayout(new GridBagLayout());

        add(mainButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(switchButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    }

    public void setPopupVisible(boolean visible) {
        // The popup opens just below the arrow button.
        popup.show(switchButton, 0, switchButton.getHeight() + 1);
    }

    public void addItem(String text, String mode) {
        items.add(new ButtonListItemList(text, mode));

        popup.reinit(items);

        // The first item only sets the caption and command. It does not select the button or fire
        // anything.
        if (items.size() == 1) {
            mainButton.setText(text);
            mainButton.setActionCommand(mode);
        }
    }

    public void setButtonGroup(ButtonGroup buttonGroup) {
        buttonGroup.add(mainButton);
    }

    public void setSelected(String mode) {
        // Deselects first, so an unknown mode leaves the button unselected with its previous
        // caption. No action event fires, because there is no doClick.
        mainButton.setSelected(false);

        for (ButtonListItemList item : items) {
            if (mode.equals(item.mode)) {
                mainButton.setText(item.text);
                mainButton.setActionCommand(item.mode);
                mainButton.setSelected(true);
                break;
            }
        }
    }

    public void addActionListener(ActionListener actionListener) {
        mainButton.addActionListener(actionListener);
    }

    class ButtonListItemList {
        final String text;
        final String mode;

        ButtonListItemList(String text, String mode) {
            this.text = text;
            this.mode = mode;
        }
    }

    private class Popup extends JPopupMenu {
        /**
         * Tracks only popup picks, not setSelected calls. Picking the same mode twice in a row
         * fires no "changeMode".
         */
        String oldMode = "";

        ActionListener actionListener = event -> {
            setVisible(false);
            selectMode(event.getActionCommand());
        };

        public Popup() {
        }

        public void reinit(List<ButtonListItemList> items) {
            removeAll();

            // One column, one row per item.
            setLayout(new GridLayout(items.size(), 1));

            for (int i = 0; i < items.size(); i++) {
                ButtonListItemList itemList = items.get(i);
                JButton button = new JButton(itemList.text);
                button.setActionCommand(itemList.mode);
                button.addActionListener(actionListener);
                add(button);
            }
        }

        public void selectMode(String newMode) {
            if (!oldMode.equals(newMode)) {
                firePropertyChange("changeMode", oldMode, newMode);
                oldMode = newMode;
            }
        }
    }
}
