/*
 * Pages for a contract's notes. execute sets the page title and JSP. list puts the current
 * contract's notes into noteList and dispatches to notes_list. note loads one note by id, and when
 * that note cannot be shown it substitutes a placeholder note that explains why, then dispatches
 * to notes_item.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.ActionConType;

import java.time.LocalDateTime;

import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractNoteDao;

@ActionConType(2)
@WebAction(title = "Примечания")
public class ActionNotes extends AbstractAction {

    public ActionNotes() {
        super("contract");
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute() throws Exception {

        setResultParam("pageTitle", getPageTitle(11, this.moduleName));
        setResultParam("jspPage", "contract/notes.jsp");
    }

    public void list() throws Exception {

        setResultParam("noteList", new ContractNoteDao(con).list(contractId, true));
        requestDispatcher(moduleName, "notes_list");
    }

    public void note() throws Exception {

        // A missing id defaults to -1 and is passed to the DAO unchanged; a null result is handled
        // by the check below.
        int id = req.getInt("id", -1);
        ContractNote contractNote = new ContractNoteDao(con).get(id);

        // A note is shown only if it exists, belongs to this contract and is visible. Otherwise
        // its content is replaced by a placeholder that keeps the requested id and the current
        // contract, is dated now, and lists the possible reasons.
        if (contractNote == null || contractNote.getContractId() != this.contractId || !contractNote.isVisible()) {
            contractNote = ContractNote.builder()
                    .setId(id)
                    .setContractId(this.contractId)
                    .setDateTime(LocalDateTime.now())
                    .setTitle("Примечание не доступно")
                    .setComment("""
                            Запрошенное примечание не может быть отображено по следующей(им) причине(ам):
                            - примечание с указанным ID не существует(удалено);
                            - примечание принадлежит другому договору;
                            - примечание имеет флаг "скрыто\"""")
                    .build();
        }

        setResultParam("contractNote", contractNote);
        requestDispatcher(moduleName, "notes_item");
    }
}
