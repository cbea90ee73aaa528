/*
 * Web service endpoint that sets and clears reservations on a number resource by editing its list
 * of use records. Each method loads the list through a manager built on the inherited connection
 * and module id. It then changes, adds or drops the last record, which it treats as the current
 * one. Finally it writes the whole list back with updateResourceUse.
 */
package ru.seltevo.bgbilling.kernel.resource.server.service;

import seltevo.billing.server.admin.resource.bean.NumberResourceUse;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService")
public class NumberResourceServiceImpl extends AbstractService implements NumberResourceService {

    /**
     * Reserves the resource until the given date.
     */
    @Override
    public void setReserveDate(int resourceId, Date dateReserve, String comment) throws Exception {
        NumberResourceUseManager rm = new NumberResourceUseManager(getConnection(), moduleId);
        List<NumberResourceUse> useList = rm.getResourceUse(resourceId);
        NumberResourceUse numberResourceUse = null;
        // With no records, a fresh record is created and appended, so the list written back always
        // holds the record being edited.
        if (useList == null || useList.size() == 0) {
            numberResourceUse = new NumberResourceUse();
            if (useList == null) {
                useList = new ArrayList<>();
            }
            useList.add(numberResourceUse);
        } else {
            // Otherwise the last record is edited in place, unless the contract check below
            // replaces it with a new one.
            numberResourceUse = useList.get(useList.size() - 1);
        }
        // the last record is in use by a contract without a reservation, so start a new one
        if (numberResourceUse.getContractId() > 0 && numberResourceUse.getDateReserve() == null) {
            numberResourceUse = new NumberResourceUse();
            useList.add(numberResourceUse);
        }
        numberResourceUse.setResourceId(resourceId);
        numberResourceUse.setDateFrom(new Date());
        numberResourceUse.setDateTo(new Date());
        numberResourceUse.setDateReserve(dateReserve);
        // A null comment is stored as an empty string and leaves the user id unset; only a
        // non-null comment records the calling user's id.
        if (comment == null) {
            numberResourceUse.setComment("");
        } else {
            numberResourceUse.setComment(comment);
            numberResourceUse.setUserId(userId);
        }
        rm.updateResourceUse(resourceId, useList);
    }

    @Override
    public void removeReserveDate(int resourceId) throws Exception {
        NumberResourceUseManager rm = new NumberResourceUseManager(getConnection(), moduleId);
        List<NumberResourceUse> useList = rm.getResourceUse(resourceId);
        NumberResourceUse numberResourceUse = null;
        if (useList == null || useList.size() == 0) {
            // An empty or missing list has nothing to clear, so the call fails with a user-facing
            // message.
            throw new BGMessageException("Ресурс не зарезервирован");
        }
        numberResourceUse = useList.get(useList.size() - 1);
        // A record tied to a contract is kept and only loses its reservation date and comment; a
        // record without a contract exists only for the reservation, so it is removed.
        if (numberResourceUse.getContractId() > 0) {
            numberResourceUse.setDateReserve(null);
            numberResourceUse.setComment(null);
        } else {
            useList.remove(numberResourceUse);
        }
        rm.updateResourceUse(resourceId, useList);
    }
}
