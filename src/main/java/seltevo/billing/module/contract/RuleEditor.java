/*
 * Edits one time or money rule and sends it to the server. The view number picks the card in
 * ruleFieldsPanel and is stored in type; init also stores the rule id, while set only switches the
 * card. edit fills the fields from a table row, refresh clears them, and okButtonClick builds an
 * UpdateDeleteTime or UpdateDeleteMoney request from the fields of the active view together with
 * the shared name, period, groups, statuses and comment, and returns whether the server reply
 * reports success.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUCheckList;

/**
 * Edits one rule in view "1" (time rule) or view "2" (money rule). The view number is also the
 * card name in ruleFieldsPanel.
 */
public class RuleEditor extends BGPanel {

    /**
     * Rule id set by init and sent as "id"; it is never read from a row in edit.
     */
    private String tpid = null;
    /**
     * "1" or "2", matching the card shown; okButtonClick uses it to decide which fields go into
     * the request.
     */
    private String type = null;
    private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();

    private CardLayout ruleFieldsLayout = new CardLayout();
    private JPanel ruleFieldsPanel = new JPanel(ruleFieldsLayout);

    //Общие поля
    private JTextField name = new JTextField();
    //Поля для временных правил
    private IntTextField time = new IntTextField();
    //Поля для денежного правила
    private IntTextField timem = new IntTextField();
    /**
     * Sent as "money"; timem is sent as "time" for money rules, so both views use the same request
     * key for their term.
     */
    private IntTextField money = new IntTextField();
    //Поля для групп и статусов
    private BGUCheckList<ContractGroup> groups = new BGUCheckList<ContractGroup>();
    private BGUCheckList<Status> status = new BGUCheckList<Status>();
    private JTextArea comment = new JTextArea();
    /**
     * Item ids "0" and "1" are added in that order, so the index set in edit equals the id sent by
     * okButtonClick.
     */
    private BGComboBox<ComboBoxItem> typePeriod = new BGComboBox<ComboBoxItem>();

    public RuleEditor() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit() throws Exception {
        JPanel moneyRulePanel = new JPanel(new GridBagLayout());
        JPanel commentPanel = new JPanel(new GridBagLayout());
        JPanel namePanel = new JPanel(new GridBagLayout());
        JPanel moneyPanel = new JPanel(new GridBagLayout());
        JPanel moneyTimePanel = new JPanel(new GridBagLayout());
        BGTabbedPane tabbedPane = new BGTabbedPane();
        tabbedPane.add("Группы", groups);
        tabbedPane.add("Статус", status);

        typePeriod.addItem(new ComboBoxItem("0", "Месяц"));
        typePeriod.addItem(new ComboBoxItem("1", "День"));

        JPanel typePeriodPanel = new JPanel(new GridBagLayout());
        typePeriodPanel.setBorder(new BGTitleBorder(" Тип срока"));

        JPanel timePanel = new JPanel(new GridBagLayout());
        timePanel.setBorder(new BGTitleBorder(" Срок"));
        commentPanel.setBorder(new BGTitleBorder(" Комментарий "));
        namePanel.setBorder(new BGTitleBorder(" Название "));
        moneyPanel.setBorder(new BGTitleBorder(" Сумма"));
        moneyTimePanel.setBorder(new BGTitleBorder(" Срок"));

        name.setMinimumSize(new Dimension(160, 21));
        name.setColumns(20);
        comment.setMinimumSize(new Dimension(0, 51));
        comment.setRows(3);

        setLayout(new GridBagLayout());
        // Row 0 holds name, period and the rule card; the comment spans the first three columns of
        // row 1 and the groups/status tabs take column 3 across both rows.
        add(namePanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        namePanel.add(name, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        add(periodPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Card names must equal String.valueOf(view) as used by set and init, otherwise show finds
        // no card.
        ruleFieldsPanel.add(timePanel, "1");
        ruleFieldsPanel.add(moneyRulePanel, "2");
        timePanel.add(time, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        moneyPanel.add(money, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        moneyTimePanel.add(timem, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        typePeriodPanel.add(typePeriod, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        moneyRulePanel.add(moneyPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        moneyRulePanel.add(typePeriodPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        moneyRulePanel.add(moneyTimePanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(ruleFieldsPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        commentPanel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1.0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        add(commentPanel, new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(tabbedPane, new GridBagConstraints(3, 0, 1, 2, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void set(int view) {
        ruleFieldsLayout.show(ruleFieldsPanel, String.valueOf(view));
        type = String.valueOf(view);
    }

    /**
     * Row columns: 1 name, 2 period as "from - to", 3 comment, 4 time or money, 5 group mask. Time
     * rules keep status ids in 6; money rules keep the term in 6, status ids in 7 and the period
     * type index in 8. A period without "-" leaves the missing date string empty.
     */
    public void edit(int view, Vector<?> row) {
        StringTokenizer st = new StringTokenizer(row.get(2).toString(), "-");
        String dateFrom = st.hasMoreTokens() ? st.nextToken().trim() : "";
        String dateTo = st.hasMoreTokens() ? st.nextToken().trim() : "";
        periodPanel.setDateFrom(TimeUtils.convertStringToDate(dateFrom));
        periodPanel.setDateTo(TimeUtils.convertStringToDate(dateTo));
        comment.setText(row.get(3).toString());
        name.setText(row.get(1).toString());
        // The group column is a bit mask parsed with 0L as fallback and turned into group ids;
        // okButtonClick sends it back as a mask in "gr".
        groups.setSelected(Utils.toIntegerList(Utils.maskToEnum(Utils.parseLong(row.get(5).toString(), 0L))));
        if (view == 1) {
            time.setText((String) row.get(4));
            status.setSelected(Utils.toIntegerList(row.get(6).toString()));
        } else if (view == 2) {
            money.setText((String) row.get(4));
            timem.setText((String) row.get(6));
            status.setSelected(Utils.toIntegerList(row.get(7).toString()));
            typePeriod.setSelectedIndex(Utils.parseInt(row.get(8).toString(), 0));
        }
    }

    /**
     * Clears name, amounts, period type, dates and comment but keeps the group and status check
     * marks. The property change goes out because old and new values differ, letting listeners
     * react to the reset.
     */
    public void refresh() {
        name.setText("");
        money.setText("0");
        time.setText("0");
        timem.setText("0");
        typePeriod.setSelectedIndex(0);
        periodPanel.setDateString1("");
        periodPanel.setDateString2("");
        firePropertyChange("itemChange", "1", "2");
        comment.setText("");
    }

    @Override
    public void init(String tpid, int view) {
        this.tpid = tpid;
        this.type = String.valueOf(view);
        ruleFieldsLayout.show(ruleFieldsPanel, String.valueOf(view));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * The action is chosen from the view argument but the fields from the stored type, so callers
     * must pass the view last given to set or init to keep both in step.
     */
    public boolean okButtonClick(String view) {

        Request request = new Request();
        request.setModule("contract");
        request.setAction("1".equals(view) ? "UpdateDeleteTime" : "UpdateDeleteMoney");
        request.setAttribute("id", tpid);
        request.setAttribute("name", name.getText());
        if (type.equals("1")) {
            request.setAttribute("time", time.getText());
        } else {
            request.setAttribute("money", money.getText());
            request.setAttribute("time", timem.getText());
            request.setAttribute("typePeriod", typePeriod.getSelectedId());
        }
        request.setAttribute("gr", String.valueOf(groups.getSelectedMask()));
        request.setAttribute("statuses", Utils.toString(status.getSelectedIds()));
        request.setAttribute("date1", periodPanel.getDateString1());
        request.setAttribute("date2", periodPanel.getDateString2());
        request.setAttribute("comment", comment.getText());
        // The panel waits for the server reply; the result is true only if checkStatus accepts
        // that reply.
        return ClientUtils.checkStatus(getDocument(request));
    }

    /**
     * Exposed so the owner can fill the lists with the available groups and statuses before edit
     * marks the selected ones.
     */
    public BGUCheckList<ContractGroup> getGroupCheckList() {
        return groups;
    }

    public BGUCheckList<Status> getStatusCheckList() {
        return status;
    }
}
