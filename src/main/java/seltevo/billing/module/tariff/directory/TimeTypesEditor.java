/*
 * Swing panel that lists time types of the "tariff" module and edits one at a time. setData
 * requests TimeTypeList and fills the upper list. editItem and newItem set id and call startEdit,
 * which fills the title field and period list and shows the editor below. A type's data attribute
 * is a '#'-joined string of TimeLimitPeriods data: loadData splits it, and stopEdit joins it back
 * before sending TimeTypeUpdate. The editor is a CardLayout showing the "list" card or, while a
 * period is being edited, that period's own component as the "edit" card.
 */
package seltevo.billing.module.tariff.directory;

import seltevo.billing.module.tariff.util.TimeLimitPeriods;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.list.BGUList;

/**
 * Редактор типов времени.
 */
public class TimeTypesEditor extends BGPanel {

    /**
     * Module name set on every request this panel sends.
     */
    private static final String module = "tariff";

    private CardLayout editorLayout = new CardLayout();
    private JPanel editor = new JPanel(editorLayout);
    private BGTextField titleTf = new BGTextField();
    private BGUList<BGUListItem> typeList = new BGUList<BGUListItem>();
    private DefaultListModel<TimeLimitPeriods> periodListModel = new DefaultListModel<TimeLimitPeriods>();
    private JList<TimeLimitPeriods> periodList = new JList<TimeLimitPeriods>(periodListModel);

    public TimeTypesEditor() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The editor stays hidden until startEdit shows it, so at first only the type list is
        // visible.
        editor.setVisible(false);
    }

    private void jbInit() {
        setLayout(new GridBagLayout());

        JScrollPane listScroll = new JScrollPane(typeList);
        add(listScroll, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        editor.setBorder(new BGTitleBorder(" Редактор "));
        // Row 0 holds the type list, which takes all spare height. Row 1 holds the editor, which
        // stretches only horizontally.
        add(editor, new GridBagConstraints(0, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        JScrollPane limitsScroll = new JScrollPane(periodList);
        JPanel editorListPanel = new JPanel(new GridBagLayout());
        // In the "list" card, the title row spans both columns at row 0. Row 1 has the vertical
        // toolbar in column 0 and the period list in column 1. OK/Cancel spans row 2.
        editorListPanel.add(limitsScroll, new GridBagConstraints(1, 1, 1, 1,
                1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.setDefaultButtons(e -> toolBarAction(e));
        toolBar.setFloatable(false);
        toolBar.setOrientation(JToolBar.VERTICAL);
        // toolBarAction compares the action command against these same three names.
        toolBar.setToolBar(new String[] { "newItem",
                "deleteItem", "editItem" });
        editorListPanel
                .add(toolBar, new GridBagConstraints(0, 1, 1, 1, 0, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        JPanel titlePanel = new JPanel(new GridBagLayout());
        titlePanel
                .add(new JLabel("Название:"), new GridBagConstraints(0, 0, 1,
                        1, 0, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        titlePanel.add(titleTf, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 5), 0, 0));
        editorListPanel.add(titlePanel, new GridBagConstraints(0, 0, 2, 1, 1,
                0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        editorListPanel.add(okCancel, new GridBagConstraints(0, 2, 2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        editor.add(editorListPanel, "list");

        // An action command of "ok" saves, and any other command discards the edit and hides the
        // editor.
        okCancel.addActionListener(e -> stopEdit(e.getActionCommand().equals(
                "ok")));

        periodList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editSelectedTl();
                }
            }
        });

        typeList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editItem();
                }
            }
        });
    }

    public void setData() throws Exception {
        Request request = new Request();
        request.setModule(module);
        request.setAction("TimeTypeList");

        Document doc = getDocument(request);
        List<BGUListItem> items = new ArrayList<BGUListItem>();
        // Each item element yields one entry built from its id and title attributes, with the id
        // passed through Utils.parseInt.
        XMLUtils.selectElements(doc, "//list/item").forEach(
                a -> items.add(new BGUListItem(Utils.parseInt(a
                        .getAttribute("id")), a.getAttribute("title"))));
        typeList.setData(items);
    }

    private void startEdit() {
        // Id 0 marks a new type: the form is cleared and no request is sent. Otherwise the stored
        // title and data are fetched. If the status check fails, the editor is hidden and the form
        // keeps its previous contents.
        if (id == 0) {
            titleTf.setText("");
            periodListModel.clear();
        } else {
            Request req = new Request();
            req.setModule(module);
            req.setAction("TimeTypeGet");
            req.setAttribute("id", id);
            Document doc = getDocument(req);
            if (ClientUtils.checkStatus(doc)) {
                Element type = XMLUtils.getElement(doc, "type");
                titleTf.setText(type.getAttribute("title"));
                loadData(type.getAttribute("data"));
            } else {
                editor.setVisible(false);
                return;
            }
        }
        editor.setVisible(true);
    }

    private void loadData(String data) {
        periodListModel.clear();
        // StringTokenizer skips empty tokens, so "a##b" gives two periods and an empty string
        // gives none. Each token is passed to a fresh TimeLimitPeriods through setData.
        StringTokenizer st = new StringTokenizer(data, "#");
        while (st.hasMoreTokens()) {
            TimeLimitPeriods limit = new TimeLimitPeriods();
            limit.setData(st.nextToken());
            periodListModel.addElement(limit);
        }
    }

    public void deleteItem() {
        // This local id shadows the field, so deleting does not change which type the editor
        // holds. Zero is treated as no selection.
        int id = Utils.parseInt(ClientUtils.getIdFromList(typeList));
        if (id == 0) {
            ClientUtils.showErrorMessageDialog("Выберите строку!");
        } else if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Удалить тип времени?", "Удаление", 0) == JOptionPane.YES_OPTION) {
            Request request = new Request().setModule(module).setAction(
                    "TimeTypeDelete").setAttribute("id", id);
            // The type list is reloaded only when the status check passes.
            if (ClientUtils.checkStatus(getDocument(request))) {
                trySetData();
            }
        }
    }

    public void editItem() {
        // Sets the field that startEdit and stopEdit use. With zero, only an error message is
        // shown and the editor is left as it is.
        id = Utils.parseInt(ClientUtils.getIdFromList(typeList));
        if (id == 0) {
            ClientUtils.showErrorMessageDialog("Выберите строку!");
        } else {
            startEdit();
        }
    }

    public void newItem() {
        id = 0;
        startEdit();
    }

    private void stopEdit(boolean save) {
        if (save) {
            String title = titleTf.getText();
            // A blank title keeps the editor open and sends nothing.
            if (Utils.isBlankString(title)) {
                ClientUtils.showErrorMessageDialog("Введите название");
                return;
            }
            StringBuilder data = new StringBuilder(200);
            int size = periodListModel.getSize();
            // Joins the periods in list order with '#', the inverse of loadData. Periods whose
            // data are "p1" and "p2" give "p1#p2". An empty getData result leaves "##", which
            // loadData later drops.
            for (int i = 0; i < size; i++) {
                TimeLimitPeriods limits = periodListModel.get(i);
                if (data.length() != 0) {
                    data.append("#");
                }
                data.append(limits.getData());
            }
            // A new type is sent with id 0, using the same update action as an existing type.
            Request req = new Request().setModule(module)
                    .setAction("TimeTypeUpdate").setAttribute("id", id)
                    .setAttribute("title", title)
                    .setAttribute("data", data.toString());
            // If the status check fails, the editor stays open with the entered title and periods
            // kept.
            if (ClientUtils.checkStatus(getDocument(req))) {
                editor.setVisible(false);
                trySetData();
            }
        } else {
            editor.setVisible(false);
        }
    }

    private void toolBarAction(ActionEvent e) {
        String command = e.getActionCommand();
        if (command != null) {
            if (command.equals("newItem")) {
                // The new period is added to the list before its editor opens.
                TimeLimitPeriods period = new TimeLimitPeriods();
                periodListModel.addElement(period);
                editTimeLimitPeriods(period);
            } else if (command.equals("editItem")) {
                editSelectedTl();
            } else if (command.equals("deleteItem")) {
                // getSelectedIndex returns -1 when nothing is selected, and then nothing is
                // removed.
                int pos = periodList.getSelectedIndex();
                if (pos >= 0) {
                    periodListModel.remove(pos);
                }
            }
        }
    }

    private void editSelectedTl() {
        TimeLimitPeriods period = periodList.getSelectedValue();
        if (period != null) {
            editTimeLimitPeriods(period);
        }
    }

    /**
     * The period itself is the component of the "edit" card. startEdit on the period runs before
     * that card is shown, and when the period becomes hidden the listener switches back to the
     * "list" card.
     */
    private void editTimeLimitPeriods(TimeLimitPeriods period) {
        period.startEdit();
        editor.add(period, "edit");
        editorLayout.show(editor, "edit");
        period.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                editorLayout.show(editor, "list");
            }
        });
    }

}
