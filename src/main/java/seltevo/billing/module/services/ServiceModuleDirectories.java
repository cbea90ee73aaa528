/*
 * An abstract tab panel for editing lookup directories made of id and title pairs. setData has the
 * subclass fill the directory combo through addDirs. Choosing a directory in the combo loads its
 * items into the list. New, edit (also on double-click) and delete act on the chosen directory.
 * New and edit open one shared editor, and its action adds or renames depending on editMode. A
 * case-insensitive substring search can continue from the last row it checked.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.BGControlPanelStringInput;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.plaf.ListUI;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public abstract
class ServiceModuleDirectories extends ServiceConfigTabbedPanel {

    /**
     * Set only by the combo listener, so loadDirData does nothing until a directory has been
     * chosen.
     */
    private Directory                   _selectedDir;
    /**
     * -1 before any edit, 0 for adding and 1 for renaming. newItem and editItem set it, and
     * editorAction reads it. It is never reset after a save, so each later editor action repeats
     * the last mode.
     */
    private int                         editMode         = -1;
    /**
     * The index of the last row find checked; find starts on the next row, and -1 means it starts
     * at the top.
     */
    private int                         currentFindPos   = -1;
    JComboBox<Directory>                directoriesCombo = new JComboBox<>();
    BGControlPanelStringInput           editor           = new BGControlPanelStringInput();
    BGUList<IdTitle>                    dir              = new BGUList<>();
    JTextField                          findText_TF      = new JTextField(30);

    public
    ServiceModuleDirectories() {
        try {
            jbInit();
        }
        catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Each change of selection in the combo replaces the current directory and reloads the
        // list from it.
        directoriesCombo.addActionListener(e -> {
            _selectedDir = (Directory) directoriesCombo.getSelectedItem();
            loadDirData();
        });
        dir.addMouseListener(new MouseAdapter() {
            @Override
            public
            void mouseClicked(MouseEvent e) {
                // A double-click opens the editor in rename mode for the selected row.
                if (e.getClickCount() == 2) {
                    editItem();
                }
            }
        });

        // The editor stays hidden until newItem or editItem shows it.
        editor.setVisible(false);
        editor.setActionListener(e -> editorAction(e));
        ClientUtils.addShowCodeListener(dir);

    }

    private
    void jbInit() throws Exception {
        editor.setBorder(new BGTitleBorder(" Редактор "));

        findText_TF.setHorizontalAlignment(JTextField.CENTER);
        JButton findButton = new JButton();
        findButton.setText("Найти");
        findButton.addActionListener(e -> {
            // Find resets the position so the search starts from the top. Find more keeps the
            // position and goes on after the last match.
            currentFindPos = -1;
            find();
        });

        JButton findMore = new JButton();
        findMore.setText("Найти далее");
        findMore.addActionListener(e -> find());

        JPanel currentDirectoryPanel = new JPanel(new GridBagLayout());
        currentDirectoryPanel.setBorder(new BGTitleBorder(" Текущий справочник "));
        currentDirectoryPanel.add(
            directoriesCombo,
            new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0
            )
        );

        JPanel searchPanel = new JPanel(new GridBagLayout());
        searchPanel.setBorder(new BGTitleBorder(" Поиск "));
        searchPanel.add(
            findText_TF,
            new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0), 0, 0
            )
        );
        searchPanel.add(
            findButton,
            new GridBagConstraints(
                1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0
            )
        );
        searchPanel.add(
            findMore,
            new GridBagConstraints(
                2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0
            )
        );

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(currentDirectoryPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(searchPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 0), 0, 0));

        setLayout(new GridBagLayout());
        // The rows stack through RELATIVE gridy. Only the list's scroll pane has vertical weight,
        // so it takes all extra height.
        add(panel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(new JScrollPane(dir), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(
            editor,
            new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0
            )
        );
    }

    @Override
    public
    void deleteItem() {
        // Nothing happens unless a row is selected and the user confirms. The list is reloaded
        // after a successful removal.
        IdTitle di = dir.getSelectedValue();
        if (di != null) {
            if (JOptionPane.showConfirmDialog(
                JOptionPane.getRootFrame(),
                "Удалить элемент?",
                "Удаление",
                JOptionPane.YES_NO_OPTION
            )
                == JOptionPane.YES_OPTION) {
                try {
                    _selectedDir.removeValue(di.getId());
                    loadDirData();
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
    }

    @Override
    public
    void editItem() {
        IdTitle di = dir.getSelectedValue();
        if (di != null) {
            // Rename mode opens the editor with the selected title already filled in.
            editMode = 1;
            editor.setValue(di.getTitle());
            editor.setVisible(true);
        }
    }

    @Override
    public
    void newItem() {
        // The editor value is not cleared, so it still holds whatever text it had from the last
        // edit.
        editMode = 0;
        editor.setVisible(true);
    }

    @Override
    public
    void setData() {
        // Only the combo is filled here; the list is loaded when the combo reports a selection.
        addDirs(directoriesCombo);
    }

    private
    void loadDirData() {
        if (_selectedDir != null) {
            try {
                // Replaces the whole list content. Failures are shown in a dialog, and the old
                // content stays.
                dir.setData(_selectedDir.getItems());
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    private
    void editorAction(ActionEvent e) {
        String text = editor.getValue();
        IdTitle di = dir.getSelectedValue();
        try {
            // Renaming needs a selected row. In mode 1 with no selection, or in mode -1, nothing
            // is written, but the list is still reloaded.
            if (di != null && editMode == 1) {
                _selectedDir.renameValue(di.getId(), text);
            }
            else if (editMode == 0) {
                _selectedDir.addValue(text);
            }
            // The reload clears the list's content. The editor stays visible, so further actions
            // in it use the same editMode.
            loadDirData();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * передает в объект {@code directoryCombo} список справочников для отображения
     */
    protected abstract
    void addDirs(JComboBox<Directory> directoryCombo);

    @SuppressWarnings("ConstantConditions")
    public
    void find() {
        // The search text is trimmed and lowercased. If it is empty, or the list is empty, find
        // does nothing and the position stays where it was.
        int size = dir.getModel().getSize();
        String findStr = findText_TF.getText().trim().toLowerCase();
        IdTitle item = null;
        ListUI ui = dir.getUI();
        // currentFindPos moves forward on every row checked, not just on a match. Example: for
        // titles Alpha, Beta, Alphabet and the text alp, Find selects row 0, then Find more skips
        // row 1 and selects row 2. A further Find more starts at 3, which is past the end, so
        // nothing changes until Find is pressed.
        if ((findStr.length() > 0) && (size > 0)) for (int i = currentFindPos + 1; i < size; i++) {
            currentFindPos = i;
            item = dir.getModel().getElementAt(i);
            if (item.getTitle().toLowerCase().indexOf(findStr) >= 0) {
                dir.setSelectedIndex(i);
                // getCellBounds gives the row's rectangle, which is scrolled into view so the
                // match can be seen.
                dir.scrollRectToVisible(ui.getCellBounds(dir, i, i));
                break;
            }
        }
    }

}
