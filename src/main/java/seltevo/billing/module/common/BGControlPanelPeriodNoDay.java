/*
 * Shows a "from … to …" period built from two BGCalendarButtonNoDay pickers, and most methods
 * simply forward to the matching picker. The panel re-fires each picker's "updateCalendar" change
 * as "date1" or "date2", with the same old and new values. Callers can therefore listen on the
 * panel alone and still tell which end changed.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.Period;

public class BGControlPanelPeriodNoDay extends JPanel {

    private BGCalendarButtonNoDay dateTextField1 = new BGCalendarButtonNoDay();
    private BGCalendarButtonNoDay dateTextField2 = new BGCalendarButtonNoDay();

    public BGControlPanelPeriodNoDay() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        add(new JLabel("с"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        add(dateTextField1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        add(new JLabel("по"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        add(dateTextField2, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        // Renaming the event is what lets a single panel listener distinguish the start picker
        // from the end picker.
        dateTextField1.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("updateCalendar")) {
                firePropertyChange("date1", evt.getOldValue(), evt.getNewValue());
            }
        });
        dateTextField2.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("updateCalendar")) {
                firePropertyChange("date2", evt.getOldValue(), evt.getNewValue());
            }
        });
    }

    public void setDateCalendar1(Calendar dateCalendar1) {
        dateTextField1.setCalendar(dateCalendar1);
    }

    public void undoDateCalendar1() {
        dateTextField1.undoCalendar();
    }

    public Date getDateFrom() {
        return dateTextField1.getDate();
    }

    /**
     * Wraps a null picker date as an empty Optional instead of returning null.
     */
    public Optional<Date> optDateFrom() {
        return Optional.ofNullable(dateTextField1.getDate());
    }

    public void setDateCalendar2(Calendar dateCalendar2) {
        dateTextField2.setCalendar(dateCalendar2);
    }

    public void undoDateCalendar2() {
        dateTextField2.undoCalendar();
    }

    public Date getDateTo() {
        return dateTextField2.getDate();
    }

    public Optional<Date> optDateTo() {
        return Optional.ofNullable(dateTextField2.getDate());
    }

    public void setDateString1(String dateString1) {
        dateTextField1.setText(dateString1);
    }

    /**
     * Leading and trailing spaces are stripped from the picker's text before it is returned.
     */
    public String getDateString1() {
        return dateTextField1.getText().trim();
    }

    public void setDateString2(String dateString2) {
        dateTextField2.setText(dateString2);
    }

    public String getDateString2() {
        return dateTextField2.getText().trim();
    }

    /**
     * Built from the pickers' Date values, not from their text.
     */
    public Period getPeriod() {
        return new Period(dateTextField1.getDate(), dateTextField2.getDate());
    }

    @Override
    public void setBorder(Border border) {
        super.setBorder(border);
    }

    /**
     * The panel fires no event of its own here. "date1"/"date2" follow only if the pickers fire
     * "updateCalendar" in response.
     */
    public void reset() {
        dateTextField1.setCalendar(null);
        dateTextField2.setCalendar(null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Swing does not pass setEnabled on to child components, so each picker is enabled or
        // disabled explicitly.
        dateTextField1.setEnabled(enabled);
        dateTextField2.setEnabled(enabled);
        super.setEnabled(enabled);
    }
}
