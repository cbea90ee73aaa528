/*
 * A checkbox with a date field that filters a parent panel's list by date. Any change to the
 * checkbox or the date reloads the parent: a BGPanel through trySetData, anything else through its
 * refresh action. The settings key is the parent's canonical class name plus a fixed suffix, and
 * the filter is on by default when nothing has been saved. getDate gives the date only while the
 * checkbox is ticked.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;

/**
 * Компонент - фильтр элементов по актуальности на дату.
 * Отображается в виде записи:
 * [v] выводить только элементы, актуальные на дату [   ]
 * Состояние флажка сохраняется в настройках пользователя
 * по имени класса родительской панели.
 */
public class ActualDateFilter extends JPanel{

    private static final String CONTRACT_ACTUAL_DATE_FILTER_KEY = ".contract.actual.date.filter";

    private JPanel parent;
    private boolean isBgpanel = false;
    private JCheckBox enabled = new JCheckBox("выводить только элементы, актуальные на дату");
    private BGControlPanelDateNoB date = new BGControlPanelDateNoB();

    public ActualDateFilter(BGPanel parent){
        this.parent = parent;
        jbInit();
    }

    public ActualDateFilter(BGUPanel parent){
        this.parent = parent;
        jbInit();
    }

    private void jbInit() {
        this.setLayout(new GridBagLayout());
        // Only the two constructors set parent, so when it is not a BGPanel it must be a BGUPanel,
        // and setData relies on that for its cast.
        isBgpanel = parent instanceof BGPanel;
        boolean isFilterSelected = ClientSetup.getInstance().getBoolean(parent.getClass().getCanonicalName() + CONTRACT_ACTUAL_DATE_FILTER_KEY, true);
        enabled.setSelected(isFilterSelected);

        enabled.addItemListener((e) -> setData());
        date.addActionListener(e -> setData());
        // Each toggle writes the new state to the user configuration and saves it at once, so the
        // setting survives a restart.
        enabled.addItemListener(e -> {
            String key = parent.getClass().getCanonicalName() + CONTRACT_ACTUAL_DATE_FILTER_KEY;
            ClientSetup.getInstance().getUserConfig().set(key, String.valueOf(enabled.isSelected()));
            ClientSetup.getInstance().saveUserConfig();
        });

        this.add(enabled, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5),0, 0));
        this.add(date, new GridBagConstraints(2, 0, 1, 1, 0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 3), 0, 0));
    }

    private void setData() {
        if (isBgpanel) {
            ((BGPanel) parent).trySetData();
        }
        else {
            ((BGUPanel)parent).performAction("refresh");
        }
    }

    /**
     * Puts in today's date only when the field is empty, so a date the user has chosen is kept.
     */
    public void updateDate(){
        if (date.getDateString().isEmpty())
            date.setLocalDate(LocalDate.now());
    }

    /**
     * The result reflects the checkbox, not whether the component is enabled. Callers use it to
     * decide whether to apply the filter.
     */
    @Override
    public boolean isEnabled() {
        return enabled.isSelected();
    }

    /**
     * Returns the chosen date whether or not the checkbox is ticked.
     */
    public Calendar getDateCalendar() { return date.getDateCalendar(); }

    /**
     * Returns null when the checkbox is not ticked, and also when it is ticked but no date has
     * been entered.
     */
    public Date getDate() {
        if (isEnabled()){
            return date.getDateCalendar() != null ? date.getDateCalendar().getTime() : null;
        }
        else
            return null;
    }
}
