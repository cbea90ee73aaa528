/*
 * Moves a date range one step backward or forward, with the step size set by the ModelPeriod mode.
 * Each click replaces dateFrom and dateTo with the model's results and then fires a property
 * change named by propertyName. A listener can then read the new range as LocalDate through
 * getDateFrom/getDateTo. forward defaults to false, and propertyName is left for callers or
 * subclasses to assign.
 */
package seltevo.billing.module.common;

import java.awt.Insets;
import java.time.LocalDate;
import java.util.Calendar;

import javax.swing.JButton;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;

class BGNavButton extends JButton {
    /**
     * Both ends start at the current moment. The setters accept null, and the getters then return
     * null.
     */
    protected Calendar dateFrom;
    protected Calendar dateTo;
    protected final ModelPeriod model;
    protected boolean forward;
    protected String propertyName;

    public BGNavButton(ModelPeriod model) {
        this.model = model;

        setMargin(new Insets(0, 5, 0, 5));

        dateFrom = Calendar.getInstance();
        dateTo = Calendar.getInstance();

        jbInit();
    }

    public void setDateFrom(Calendar dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateTo(Calendar dateTo) {
        this.dateTo = dateTo;
    }

    public LocalDate getDateFrom() {
        return dateFrom == null ? null : TimeUtils.convertDateToLocalDate(dateFrom.getTime());
    }

    public LocalDate getDateTo() {
        return dateTo == null ? null : TimeUtils.convertDateToLocalDate(dateTo.getTime());
    }

    protected void jbInit() {
        addActionListener(e -> {
            try {
                switch (model.getMode()) {
                case ModelPeriod.MODE_DAYS:
                    // The +1 counts both ends of the range. If daysDelta reports 6, for example,
                    // the step handed to daysOperation is 7 days, the range's own length.
                    int delta = TimeUtils.daysDelta(dateFrom, dateTo) + 1;
                    dateFrom = model.daysOperation(dateFrom, forward, delta);
                    dateTo = model.daysOperation(dateTo, forward, delta);
                    break;

                case ModelPeriod.MODE_WEEK:
                    // The true/false flag tells the model whether it is shifting the start or the
                    // end of the range.
                    dateFrom = model.getDateToMode(dateFrom, forward, true);
                    dateTo = model.getDateToMode(dateTo, forward, false);
                    break;

                case ModelPeriod.MODE_MONTH:
                    dateFrom = model.getDateToMode(dateFrom, forward, true);
                    dateTo = model.getDateToMode(dateTo, forward, false);
                    break;

                case ModelPeriod.MODE_YEAR:
                    dateFrom = model.getDateToMode(dateFrom, forward, true);
                    dateTo = model.getDateToMode(dateTo, forward, false);
                    break;

                }
                // Old and new values always differ, so firePropertyChange never suppresses this
                // event.
                firePropertyChange(propertyName, true, false);
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });
    }
}
