/*
 * Lists the sub-contracts of the current contract with their current-month balance or saldo and
 * spreads a payment amount over them. setData fills the table model, summaChanged sets each row's
 * distribution amount from a payment sum, and getDistribution and checkValidDistribution read
 * those amounts back as a request string and a check message. The mode given to the constructor
 * never changes: only PAYMENT_MODE builds the total field, shows the total and reacts to
 * summaChanged. Each ClassForTable row keeps two amounts: the balance in field sum and the
 * distribution in distributionSum, with the bean properties named the other way round.
 */
package seltevo.billing.module.contract;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.base.client.dialog.PaymentAndChargeEditor;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

public class PaymentDistributePanel  extends BGPanel
{
    public static final int DISTRIBUTE_MODE = 0;
    public static final int PAYMENT_MODE    = 1;
    
    /**
     * Stays null until the constructor runs, so the table built on the next line starts without a
     * model and is replaced in the constructor.
     */
    private BGTableModel<ClassForTable> model = null;
    private BGUTable table = new BGUTable(model);
    /**
     * Created only in PAYMENT_MODE, so any code that uses it must check the mode first.
     */
    private BGTextField sumCost = null;
    
    private int mode;

    public PaymentDistributePanel(int mode, JDialog parent)
    {
        this.mode = mode;
        this.parentDialog = parent;
        // The column property names bind to ClassForTable getters: "sum" reads getSum, which is
        // the distribution amount, and "saldoSum" reads the balance; only the "sum" column passes
        // the extra true argument.
        model = new BGTableModel<ClassForTable>("", ClassForTable.class) {
            @Override
            protected void initColumns() {
                addColumn("Договор", 100, 100, -1, "title", false);
                addColumn("Комментарий", 100, 100, -1, "comment", false);
                addColumn("Баланс/Сальдо", BigDecimal.class, 50, 50, -1, "saldoSum", false);
                addColumn("Сумма", BigDecimal.class, 50, 50, -1, "sum", false, true, DecimalTableCellRenderer.DEFAULT());
            }
        };
        // Rebuilt here because the model exists only from this point; jbInit must run after it so
        // the scroll pane wraps this table.
        table = new BGUTable(model);
        jbInit();
    }

    private void jbInit()
    {
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(" Распределение средств "));
        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        if(mode==PAYMENT_MODE)
        {
            JPanel sumPanel = new JPanel(new GridBagLayout());
            sumPanel.add(new JLabel("Итого:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            sumCost = new BGTextField(15);
            sumCost.setEditable(false);
            sumCost.setHorizontalAlignment(BGTextField.RIGHT);
            sumCost.setToolTipText("Общая задолженность:");
            sumPanel.add(sumCost, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 15), 0, 0));
            // A double click copies the total into the parent payment editor with its sign
            // dropped, e.g. a total of "-250.00" becomes "250.00"; totals without a leading minus
            // or a parent of another type are ignored.
            sumCost.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if(e.getClickCount() == 2 && sumCost.getText().startsWith("-") && parentDialog instanceof PaymentAndChargeEditor){
                        ((PaymentAndChargeEditor)parentDialog).setSumma(sumCost.getText().substring(1));
                    }
                }
            });
            add(sumPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 5, 5, 5), 0, 0));
        }
    }

    @Override
    public void setData() {
        try{
               
            // If the mask setting is missing or fails to compile, pattern stays null and no
            // sub-contract is hidden; a bad mask only shows a message and loading goes on.
            Pattern pattern = null;
            try {
                String reg = getSetup().get("dbinfo.payment.show.balance.invisible.subcontracts.mask",null);
                pattern = reg!=null ? Pattern.compile(reg):null;
            } catch (Exception ex) {
                String mes = "Ошибка в параметре отвечающий за отображение суб. договоров при расп. платежей. Параметр - client.gui.payment.show.balance.invisible.subcontracts.mask";
                ClientUtils.showErrorMessageDialog(mes);
            }     
           
            ArrayList<ClassForTable> list = new ArrayList<>();
            boolean creditVisible = getSetup().getBoolean("dbinfo.payment.show.balance.for.credit.contract", false);

            // Calendar.MONTH counts from 0, so 1 is added to give the 1–12 month used for the
            // balance query.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH)+1;
         

            for (Contract contract : getContext().getPort(ContractService.class).contractSubList(getContractId(), 1, mode==PAYMENT_MODE, null)){
                // The contract itself is never hidden by the mask; only other contracts whose
                // title matches it in full are skipped.
                if(pattern!=null && contract.getId()!=getContractId() && pattern.matcher(contract.getTitle()).matches())
                    continue;
                list.add(new ClassForTable(contract, creditVisible, year, month));
            }
            
            model.setData(list);
            if(mode==PAYMENT_MODE)
                generateTotal();
        }catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        
    }
    /**
     * Adds the balance field of each row, not the distribution amounts, so the total shows the
     * overall debt or credit of the listed contracts.
     */
    private void generateTotal(){
        BigDecimal fullSumma = BigDecimal.ZERO;
        for(ClassForTable c : model.getRows())
            fullSumma = fullSumma.add(c.sum);
        sumCost.setText(Utils.formatBigDecimalSumm(fullSumma));
    }
    
    /**
     * Resets every row to zero, then pays off negative balances in row order, or in reverse row
     * order when setting payment.distribution.mode is not 0. Example with balances -100, -80, +20:
     * a payment of 150 gives 100, 50, 0; a payment of 300 gives 100, 80, 0 and the 120 left over
     * is added to the first row, making 220.
     */
    public void summaChanged(String summa)
    {
        if(mode==PAYMENT_MODE)
        {
            BigDecimal fullSumma = Utils.parseBigDecimal(summa, BigDecimal.ZERO);
            int rowCount = table.getRowCount();
            int row = 0;
            for (int i=0; i<rowCount; i++) {
                // The setting is read again for every row; the direction depends only on it and on
                // rowCount.
                row = setup.getInt("payment.distribution.mode", 0) == 0 ? i : rowCount - 1 - i;
                model.getRows().get(row).setSum(BigDecimal.ZERO);
                BigDecimal debt = model.getRows().get(row).getSaldoSum();
                if(debt.compareTo(BigDecimal.ZERO)<0 && fullSumma.compareTo(BigDecimal.ZERO)>0){
                    BigDecimal toPay = debt.negate().min(fullSumma);
                    model.getRows().get(row).setSum(toPay);
                    fullSumma = fullSumma.subtract(toPay);
                }
            }

            // Money left after all debts are covered, including a payment that matches no debt at
            // all, always lands on row 0.
            if(fullSumma.compareTo(BigDecimal.ZERO)!=0){
                BigDecimal sum = model.getRows().get(0).getSum();
                sum = sum.add(fullSumma);
                model.getRows().get(0).setSum(sum);
            }

            table.repaint();
        }
    }
    
    public int getRowCount(){
        return model.getRowCount();
    }
    
    /**
     * Joins "id:amount," for each row and drops the final comma, e.g. rows 5 and 7 give "5:a,7:b"
     * with a and b the formatted distribution amounts; with no rows the result is empty.
     */
    public String getDistribution() {
        StringBuilder result = new StringBuilder();
        for (ClassForTable val : model.getRows()) {
            result.append(val.getStringForDistribution());
        }
        if (result.length() > 0) {
            return result.substring(0, result.length() - 1);
        } else {
            return result.toString();
        }
    }
    
    /**
     * Returns "ok" or a message for the user. In PAYMENT_MODE the distributed total must equal the
     * payment (compareTo, so 100.0 equals 100.00); in the other mode a total equal to or above the
     * given free amount is rejected. A blank or unparsable amount counts as zero.
     */
    public String checkValidDistribution(String summa)
    {
        BigDecimal total = BigDecimal.ZERO;
        for (ClassForTable val : model.getRows()) {
            
            total = total.add(val.distributionSum == null?BigDecimal.ZERO:val.distributionSum);
        }

        BigDecimal payment = Utils.parseBigDecimal(summa,BigDecimal.ZERO);

        if(mode==PAYMENT_MODE)
        {
            if(total.compareTo(payment)!=0)
            {
                return "Несоответствие вносимой суммы и суммы распределения платежей. Вносимая сумма: "+Utils.formatBigDecimalSumm(payment)+". Распределение: "+Utils.formatBigDecimalSumm(total);
            }
        }
        else
        {
            if(total.compareTo(payment)>=0)
            {
                return "Сумма распределенных средств больше свободных средств супердоговора. Свободные средства: "+Utils.formatBigDecimalSumm(payment)+". Распределение: "+Utils.formatBigDecimalSumm(total);
            }
        }
        return "ok";
    }
    /**
     * Inner class, so its constructor reaches the panel's context to query balances.
     */
    public class ClassForTable extends Contract
    {
        public BigDecimal distributionSum = BigDecimal.ZERO;
        public BigDecimal sum = BigDecimal.ZERO;
            
        /**
         * Queries the balance of the contract for the given year and month; contracts with balance
         * mode 0 show their saldo unless the credit setting is on, all others show their balance.
         */
        public ClassForTable(Contract contract, boolean creditVisible, int year, int month) throws Exception
        {
            id = contract.getId();
            title   = contract.getTitle();
            setComment(contract.getComment());
            
            ContractBalance balance = getContext().getPort(BalanceService.class).contractBalanceGet(id, year, month);
            if(contract.getBalanceMode()==0 && !creditVisible)
                sum = balance.toSaldo();
            else
                sum = balance.toBalance();
        }
        
        String getStringForDistribution(){
            return String.valueOf(id)+":"+Utils.formatBigDecimalSumm(distributionSum)+",";
        }

        public BigDecimal getSum() 
        {
            return distributionSum;
        }

        public void setSum(BigDecimal sum) 
        {
            this.distributionSum = sum;
        }
        
        public BigDecimal getSaldoSum() {
            return sum;
        }

        public void setSaldoSum(BigDecimal saldoSum) {
            this.sum = saldoSum;
        }
    }
}
