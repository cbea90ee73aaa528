/*
 * Moves object oid from contract cid to contract cid_to and records the move as a note on both
 * contracts. An ObjectMoveEvent is requested first, then the object is loaded for its title and
 * reassigned by ObjectDao.moveObject. Both contract titles are then read to build the note text,
 * and the note is written once per contract.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.time.LocalDateTime;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;

public class ActionMoveObject
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int objectId = getIntParameter( "oid", -1 );
        int cidTo = getIntParameter( "cid_to", -1 );

        // All three ids must be positive; a missing oid or cid_to defaults to -1 and ends in the
        // exception below.
        if(cid > 0 && cidTo > 0 && objectId > 0 )
        {
            try (ContractObjectDao contractObjectDao = new ContractObjectDao( con, userId ))
            {
                ContractUtils cu = new ContractUtils( con );

                // The event is requested before anything is changed, so if the request throws,
                // none of the steps below run and the object stays on cid.
                EventProcessor.getInstance().request(new ObjectMoveEvent(userId, cid, objectId, cidTo));

                ContractObject object = contractObjectDao.get(objectId);
                // This only changes the loaded bean; the stored reassignment is done by
                // moveObject, and the bean is used afterwards only for its title.
                object.setContractId(cidTo);

                new ObjectDao(con).moveObject(objectId, cidTo);

                String contractFrom = cu.getContractTitle(cid, true);
                String contractTo = cu.getContractTitle(cidTo, true);

                ContractNoteDao contractNoteDao = new ContractNoteDao( con );

                // The note text names the object title plus both contract titles, and the note is
                // stamped with the current server time.
                final ContractNote contractNote = ContractNote.builder()
                        .setTitle("Перенесен объект")
                        .setComment("Объект "+object.getTitle() + " перенесен из договора " + contractFrom + " в договор " + contractTo)
                        .setDateTime(LocalDateTime.now())
                        .setContractId(cid)
                        .build();

                // The first write files the note under the source contract cid.
                contractNoteDao.update(contractNote);

                // The same bean is written again with id 0 and contract cidTo, so the target
                // contract gets a note with the same title, text and time.
                contractNote.setId(0);
                contractNote.setContractId(cidTo);
                contractNoteDao.update(contractNote);
            }

        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
