/*
 * Modal dialog that moves a contract's free balance. setData asks the server for the free amount
 * and shows it in the read-only amount field. For id <= 0 it also attaches a
 * PaymentDistributePanel that splits that amount, and the field's document listener keeps that
 * panel informed of the amount. The OK button checks the date and the distribution, sends a
 * ContractBalanceTransfer request, checks the reply status and closes the dialog. doTransfer turns
 * false when there is nothing to move or no distribution rows, so a caller can test isDoTransfer.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.FloatTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGDialog;

public class BalanceTransferPanel extends BGDialog {
    private int cid = -1;
    /**
     * Only compared with zero in setData: a value of 0 or less adds the distribution panel.
     */
    private int id = -1;
    private BGControlPanelDate date = new BGControlPanelDate();
    private FloatTextField summa = new FloatTextField();
    /**
     * Stays null unless setData finds distribution rows; every use checks for null.
     */
    private PaymentDistributePanel paymentDictributePanel;

    public BalanceTransferPanel(int id, int cid) {
        this.id = id;
        this.cid = cid;
        // Layout errors are shown in a dialog rather than thrown, so the dialog is still packed,
        // sized and centred.
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        pack();
        // The fixed size replaces the packed size.
        setSize(500, 500);
        moveWindowToCenterScreen();
    }

    private void jbInit() throws Exception {
        date.setButtonMove(true);
        getContentPane().setLayout(new GridBagLayout());
        setModal(true);

        JPanel summaPanel = new JPanel(new GridBagLayout());
        summaPanel.setBorder(new BGTitleBorder(" Сумма "));
        summaPanel.setOpaque(false);
        
        JPanel datePanel = new JPanel(new GridBagLayout());

        summa.setMinimumSize(new Dimension(110, 24));
        summa.setPreferredSize(new Dimension(110, 24));

        summa.setColumns(10);
        // The amount comes from the server in setData, so the user can't edit it.
        summa.setEnabled(false);

        BGButtonPanelRestoreOkCancelHelp okPanel = new BGButtonPanelRestoreOkCancelHelp();
        okPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okPanelActionPerformed(e);
            }
        });

        summaPanel.add(summa, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        datePanel.add(summaPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        datePanel.add(date, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        add(datePanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        add(okPanel, new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        addComponentListener(new ComponentAdapter() {
            @Override
			public void componentShown(ComponentEvent e) {
                summa.requestFocusInWindow();
            }
        });

        // Any text change, including the setText in setData, is passed to the distribution panel
        // once it exists.
        summa.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                updated();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                updated();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updated();
            }

            private void updated() {
                // setData sets the text before it creates the panel, so that first change finds
                // null here; setData then calls summaChanged itself after adding the panel.
                if (paymentDictributePanel != null) {
                    paymentDictributePanel.summaChanged(summa.getText());
                }
            }
        });
    }

    /**
     * Starts true and is only ever set to false, by setData.
     */
    private boolean doTransfer = true;

    public boolean isDoTransfer() {
        return doTransfer;
    }

    @Override
    public void setData() {
        // The constructor loads nothing; this method fills the amount and, for id <= 0, the
        // distribution panel.
        Request request = new Request();
        request.setContractId(cid);
        request.setModule("contract");
        request.setAction("GetContractFreeSumma");
        try {
            Document doc = TransferManager.getDocument(request);
            ClientUtils.checkStatus(doc);
            Element free = XMLUtils.selectElement(doc, "//free");
            summa.setText(free.getAttribute("amount"));
            // A missing or unparsable amount counts as zero and, like a zero or negative amount,
            // blocks the transfer.
            if (Utils.parseBigDecimal(free.getAttribute("amount"), BigDecimal.ZERO).signum() <= 0) {
                ClientUtils.showErrorMessageDialog("Свободных средств нет!");
                doTransfer = false;
            }

            if (id <= 0) {
                paymentDictributePanel = new PaymentDistributePanel(PaymentDistributePanel.DISTRIBUTE_MODE, this);
                // The panel is given its module, then the contract, and only then loaded, before
                // its rows are counted.
                paymentDictributePanel.init("contract", 0);
                paymentDictributePanel.setContractId(cid);
                paymentDictributePanel.setData();
                // With no rows the panel is dropped and the transfer is refused with a message, so
                // the OK path sends no distribution.
                if (paymentDictributePanel.getRowCount() > 0) {
                    add(paymentDictributePanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
                    paymentDictributePanel.summaChanged(summa.getText());
                } else {
                    paymentDictributePanel = null;
                    ClientUtils.showErrorMessageDialog("Перенос средств можно осуществлять только с супердоговоров!");
                    doTransfer = false;
                }
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void okPanelActionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // Reset reloads the server data through setData.
        if ("reset".equals(actionCommand)) {
            setData();
        } else if ("ok".equals(actionCommand)) {
            // A missing date stops here, before any request is built.
            if (date.getDateCalendar() == null) {
                ClientUtils.showErrorMessageDialog("Укажите дату");
                return;
            }
            Request request = new Request();
            request.setModule("contract");
            request.setAction("ContractBalanceTransfer");
            request.setContractId(cid);
            request.setAttribute("date", date.getDateString());
            if (paymentDictributePanel != null) {
                // Any answer other than "ok" is itself the message shown, and nothing is sent.
                String check = paymentDictributePanel.checkValidDistribution(summa.getText().trim());
                if (!"ok".equals(check)) {
                    ClientUtils.showErrorMessageDialog(check);
                    return;
                }
                request.setAttribute("distribution", paymentDictributePanel.getDistribution());
            }
            // The request carries the date and, when a distribution panel exists, its
            // distribution; the dialog closes after the status check.
            Document doc = TransferManager.getDocument(request);
            ClientUtils.checkStatus(doc);
            dispose();
        } else if ("cancel".equals(actionCommand)) {
            dispose();
        } else if ("help".equals(actionCommand)) {
            // Help is looked up by this class's full name.
            openHelp(getClass().getName());
        }
    }
}
