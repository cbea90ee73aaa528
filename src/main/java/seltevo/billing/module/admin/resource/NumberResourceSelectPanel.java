/*
 * Lets a user pick one free number resource: a category chosen in the tree, an optional from/to
 * number range and a date are sent to the server action FreeNumberResourceList when "Вывести" is
 * pressed, and the returned list fills the result list and the count label. The OK/Cancel buttons
 * report back through the single listener given to setActionListener. The command is "ok" only
 * after a date and a list item are chosen, and "cancel" for the other button. init(mid) must run
 * before loading, since it sets the module for this panel and the tree. After "ok", callers read
 * the choice through getNumber and getDate.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.BGControlPanelDateNoB;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.util.Calendar;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class NumberResourceSelectPanel extends BGPanel {

    /**
     * Its selected id is what setData sends as category_id; its categories are loaded in init.
     */
    private NumberResourceCategoriesTreePanel categoriesTree = new NumberResourceCategoriesTreePanel(false);
    /**
     * Sent to the server as raw text, so empty values reach the request unchanged.
     */
    private BGTextField fromNumber = new BGTextField(), toNumber = new BGTextField();
    private BGControlPanelDateNoB date = new BGControlPanelDateNoB();
    /**
     * Backs the result list; setData rebuilds it, and the count label shows its size.
     */
    private DefaultListModel<BGUListItem> resultModel = new DefaultListModel<>();
    private JList<BGUListItem> result = new JList<>(resultModel);
    private JLabel countLabel = new JLabel();
    /**
     * Receives the "ok" or "cancel" event; it must be set before either button is pressed, as
     * stopSelect calls it without a null check.
     */
    private ActionListener actionListener;

    public NumberResourceSelectPanel() {
        jbInit();
    }

    private void jbInit() {
        setLayout(new GridBagLayout());
        JPanel numRangePanel = new JPanel(new GridBagLayout());
        numRangePanel.add(new JLabel("С"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        numRangePanel.add(fromNumber, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        numRangePanel.add(new JLabel("ПО"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        numRangePanel.add(toNumber, new GridBagConstraints(3, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        JButton goButton = new JButton("Вывести");
        // Pressing the button starts a load through the inherited trySetData.
        goButton.addActionListener(e -> trySetData());
        JPanel goPanel = new JPanel(new GridBagLayout());
        goPanel.add(new JLabel("На дату:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        goPanel.add(date, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        goPanel.add(goButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        JPanel countPanel = new JPanel(new GridBagLayout());
        JLabel countText = new JLabel("Доступно номеров: ");
        countPanel.add(countText, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        countPanel.add(countLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        // Any action command other than "ok" counts as cancel.
        okCancel.addActionListener(e -> stopSelect(e.getActionCommand().equals("ok")));

        // The date starts at today, so a first load needs only a category.
        date.setLocalDate(LocalDate.now());
        // The tree takes column 0 across all five rows of the right column. Both columns share
        // extra width, and the result list is the only right-hand row that grows vertically.
        add(categoriesTree, new GridBagConstraints(0, 0, 1, 5, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(numRangePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(goPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(new JScrollPane(result), new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(countPanel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(okCancel, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    }

    /**
     * Sets module "admin.resource" with the given mid for this panel and the tree, then loads the
     * categories.
     */
    public void init(int mid) {
        super.init("admin.resource", mid);
        categoriesTree.init("admin.resource", mid);
        categoriesTree.setData();
    }

    @Override
    public void setData() throws Exception {
        // The date is checked before the category, so with both missing only the date error shows;
        // either failure returns before any request is built.
        String date = this.date.getDateString();
        if (Utils.isBlankString(date)) {
            ClientUtils.showErrorMessageDialog("Выберите дату");
            return;
        }
        String categoryId = categoriesTree.getSelectedId();
        if (Utils.isBlankString(categoryId)) {
            ClientUtils.showErrorMessageDialog("Выберите категорию");
            return;
        }
        Request request = new Request();
        request.setModule(module);
        request.setAction("FreeNumberResourceList");
        request.setModuleId(getModuleId());
        request.setAttribute("date", date);
        request.setAttribute("category_id", categoryId);
        request.setAttribute("from_number", fromNumber.getText());
        request.setAttribute("to_number", toNumber.getText());
        Document doc = getDocument(request);
        // On a failed status the list and count keep the results of the previous load.
        if (ClientUtils.checkStatus(doc)) {
            ClientUtils.buildList(result, resultModel, XMLUtils.selectElement(doc, "//list"));
            // The count is the number of items built from the //list element; for example, three
            // returned numbers show "3".
            countLabel.setText(String.valueOf(resultModel.getSize()));
        }
    }

    public void setDate(Calendar date) {
        this.date.setDateCalendar(date);
    }

    public Calendar getDate() {
        return date.getDateCalendar();
    }

    /**
     * Returns the id of the selected item, as read by ClientUtils from the result list.
     */
    public String getNumber() {
        return ClientUtils.getIdFromList(result);
    }

    public void setActionListener(ActionListener value) {
        this.actionListener = value;
    }

    /**
     * Validation failures show a message and return without firing any event, so the caller keeps
     * waiting. Only a set date plus a selected row lets "ok" through, while cancel fires without
     * checks.
     */
    private void stopSelect(boolean ok) {
        if (ok) {
            if (date.getDateCalendar() == null) {
                ClientUtils.showErrorMessageDialog("Не указана дата");
                return;
            }
            if (result.getSelectedIndex() < 0) {
                ClientUtils.showErrorMessageDialog("Не выбран номер");
                return;
            }
            // Event id 0 with this panel as source; the listener tells the two outcomes apart by
            // the command string.
            actionListener.actionPerformed(new ActionEvent(this, 0, "ok"));
        } else {
            actionListener.actionPerformed(new ActionEvent(this, 0, "cancel"));
        }
    }
}
