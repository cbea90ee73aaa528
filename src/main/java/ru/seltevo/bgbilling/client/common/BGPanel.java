/*
 * Serves as the base Swing panel for billing client screens, loading a DOM document for its
 * concrete class when it is built and caching it in ClientSetup under the panel's bundle name.
 * init stores the module name and id, then initializes any Initable objects queued by addInitable.
 * Server calls go through TransferManager, and the item commands routed by actionPerformed fall
 * back to an error dialog unless a subclass overrides them. The transfer and wrap methods build a
 * Request from the panel's module, module id and contract id plus the user's dialog choices, then
 * reload data through trySetData when the reply status passes. getContext finds a context lazily
 * and caches it.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.admin.DialogContractAndDateSelect;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Initable;
import seltevo.billing.module.common.TransferData;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.help.HelpViewer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractTabbedPane;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.DialogContractSelect;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.ContractIdable;

public class BGPanel extends JPanel implements ActionListener, ContractIdable
{
    /**
     * Both ids start at -1 until set; the transfer requests and the context built as a last resort
     * in getContext read them through their getters.
     */
    private int moduleId = -1;
    private int contractId = -1;
    /**
     * Lazily filled by getContext or set directly by setContext; once non-null it is returned as
     * is, without walking the parents again.
     */
    private ClientContext context = null;

    protected boolean init = false;
    protected boolean fl = false;

    protected int id = 0;
    /**
     * Null until getAttrs first runs, so read attributes through getAttrs rather than this field.
     */
    protected Map<String, Object> attrs = null;
    protected JDialog parentDialog = null;

    /** Экземпляр объекта-настроек программы.
     */
    protected ClientSetup setup = null;

    /** Название модуля, в рамках которого может быть исползован этот компонент.
     */
    protected String module = null;
    /** Название бандла, по которому можно найти ресурс, загруженный в
     * ClientSetup.
     */
    protected String rb_name = null;

    /** DOM-дерево, задающее поведение этого компонента.
     */
    protected Document moduleDoc = null;

    /** Список объектов, которые требуют инициализации, но не являются
     * дочерними(первого порядка) этого компонента.
     */
    protected HashSet<Initable> initable = null;

    /** Конструктор компонента.
     */
    public BGPanel() {
        // rb_name must be set before getModuleDoc runs, because it is the cache key there.
        rb_name = ClientUtils.getRBName(this);
        setup = ClientSetup.getInstance();
        // getClass() gives the runtime subclass, so the document is looked up for the concrete
        // panel, not for BGPanel.
        getModuleDoc(getClass());
    }

    public BGPanel(LayoutManager lm) {
        super(lm);
        rb_name = ClientUtils.getRBName(this);
        setup = ClientSetup.getInstance();
        getModuleDoc(getClass());
    }

    /** Инициализация компоненты и отложенных объектов.
     * @param module Название модуля.
     * @param moduleId Номер модуля.
     */
    public void init(String module, int moduleId) {
        // module is assigned before the queued items run; from now on addInitable initializes new
        // items at once instead of queueing them. The queue is not cleared, so a second init call
        // initializes every queued item again.
        this.module = module;
        setModuleId(moduleId);
        if (this.initable != null) {
            Iterator<Initable> i = this.initable.iterator();
            Initable item = null;
            while(i.hasNext()) {
                item = i.next();
                // A HashSet can hold one null element, which is skipped here.
                if (item != null) {
                    item.init(module, moduleId);
                }
            }
        }

    }
    /**
     * Checks the shared ClientSetup cache first and loads from ClientUtils only on a miss. Only a
     * non-null result is stored, so a missing document is looked up again by the next panel.
     * Panels with the same rb_name share one Document instance.
     */
    protected void getModuleDoc(Class clazz) {
        moduleDoc = (Document)ClientSetup.getInstance().getObject(rb_name);
        if (this.moduleDoc == null) {
            this.moduleDoc = ClientUtils.getModuleDoc(clazz);
            if (this.moduleDoc != null) {
                ClientSetup.getInstance().putObject(rb_name, this.moduleDoc);
            }
        }
    }

    /** @see TransferManager#getDocument
     */
    public Document getDocument(Request req) {
        return TransferManager.getDocument(req);
    }

    /** @see TransferManager#getBytes
     */
    protected byte[] getBytes(Request req) {
        return TransferManager.getBytes(req);
    }

    /** @see TransferManager#getInputStream
     */
    protected InputStream getInputStream(Request req) {
        return TransferManager.getInputStream(req);
    }

    /** @see TransferManager#getDataSource
     */
    protected TransferData.HTTPDataSource getDataSource(Request req) {
        return TransferManager.getDataSource(req);
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setAttr(String attr, Object obj) {
        // Goes through getAttrs so the map exists; a repeated key replaces its earlier value.
        getAttrs().put(attr, obj);
    }

    public Map<String, Object> getAttrs() {
        if (attrs == null) {
            attrs = new HashMap<String, Object>();
        }
        return attrs;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    public int getContractId() {
        return contractId;
    }

    public ClientSetup getSetup() {
        return setup;
    }

    public void setSetup(ClientSetup setup) {
        this.setup = setup;
    }

    public String getModule() {
        return module;
    }

    /**
     * Empty hook for subclasses that load their data; trySetData and the "refresh" command call
     * it.
     */
    public void setData() throws Exception {
    }

    /**
     * Any exception is shown in an error dialog and not rethrown, so actionPerformed and the
     * transfer methods carry on after a failed reload.
     */
    public void trySetData() {
        try {
            setData();
        } catch (Exception ex) {
           ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public void setDocument(Document doc) throws Exception
    {
    }

    public void trySetDocument(Document doc) {
        try {
            setDocument(doc);
        } catch (Exception ex) {
           ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Runs the call directly, with no exception handling of its own.
     */
    public void tryCall(TryCall tryCall)
    {
        tryCall.call();
    }

    /**
     * открываем окно справки
     * @param file идентификатор страницы справки
     */
    protected void openHelp(String file)
    {
        new HelpViewer(BGClientBase.getFrame(), file).setVisible(true);
    }

    /**
     * Replaces the list's model with one item per open tab in the main frame whose id starts with
     * "contract_"; the 9-character prefix is cut off, so "contract_123" gives item id "123" and
     * attribute cid="123". Every tab in the pane is cast to BGTabPanel.
     */
    protected void setOpenContractsToList(JList<BGUListItem> contract)
    {
        ContractTabbedPane cont = BGClientBase.getFrame().getTabbedPane();
        DefaultListModel<BGUListItem> model = new DefaultListModel<BGUListItem>();
        for (int i=0; i < cont.getComponentCount(); i++) {
            BGTabPanel tab = (BGTabPanel) cont.getComponent(i);
            String tabID = tab.getTabId();
            if (tabID.startsWith("contract_")) {
                BGUListItem item = new BGUListItem(tabID.substring(9), tab.getTabTitle());
                item.setAttribute("cid", tabID.substring(9));
                model.addElement(item);
            }
        }
        contract.setModel(model);
    }

    /**
     * The four item operations show an "operation unavailable" error until a subclass overrides
     * them.
     */
    public void newItem() {
        ClientUtils.showErrorMessageDialog("Операция недоступна");
    }

    public void copyItem() {
        ClientUtils.showErrorMessageDialog("Операция недоступна");
    }

    public void editItem() {
        ClientUtils.showErrorMessageDialog("Операция недоступна");
    }

    public void deleteItem() {
        ClientUtils.showErrorMessageDialog("Операция недоступна");
    }

    /**
     * Routes the action command to the matching item method or to a reload; any other command is
     * ignored.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if ("newItem".equals(command)) {
            newItem();
        } else if ("copyItem".equals(command)) {
            copyItem();
        } else if ("editItem".equals(command)) {
            editItem();
        } else if ("deleteItem".equals(command)) {
            deleteItem();
        } else if ("refresh".equals(command)) {
            trySetData();
        }
    }

    /**
     * module is set only by init, so before init the item is queued for init to process; after it,
     * the item is initialized at once with the current module id.
     */
    public void addInitable(Initable item) {
        if ((setup != null) && (module != null)) {
            item.init(module, getModuleId());
        } else {
            if (this.initable == null) {
                initable = new HashSet<Initable>();
            }
            initable.add(item);
        }
    }

    /**
     * Asks for a target contract, starting from the panel's own contract; cancelling disposes the
     * dialog and returns, and a blank choice shows an error. The Request carries the panel's
     * module and ids, with the chosen command as its action.
     */
    public void transferToContract(final String command, final String param, final String obj_id)
    {
        DialogContractSelect dialog = new DialogContractSelect(true, true, getContractId());
    	dialog.setTitle("Выберите договор для переноса");

    	if(dialog.showDialog() != "ok") {
            dialog.dispose();
    		return;
    	}
    	String cid = dialog.getSingleId();
    	if (Utils.isBlankString(cid)) {
    		ClientUtils.showErrorMessageDialog("Не выбран договор");
    		return;
    	}

    	Request req = new Request();
		req.setModule(module);
		req.setAction(command);
		req.setModuleId(getModuleId());
		req.setContractId(getContractId());

		// With param "service_id" and obj_id "42", the request gets cid_to set to the chosen
		// contract and service_id=42; the data reloads only when checkStatus accepts the reply.
		req.setAttribute("cid_to", cid);
		req.setAttribute(param, obj_id);

		if(ClientUtils.checkStatus(getDocument(req)))
		{
			trySetData();
		}
		dialog.dispose();
    }

    /**
     * Works like transferToContract, but the dialog also asks for a date, and both contract and
     * date must be non-blank before anything is sent.
     */
    public void wrapToContract(final String command, final String param, final String obj_id)
    {
        DialogContractAndDateSelect dialog = new DialogContractAndDateSelect(getContractId());
    	dialog.setTitle("Выберите договор и дату для переноса");

    	if(dialog.showDialog() != "ok") {
            dialog.dispose();
    		return;
    	}

    	String cid = dialog.getSingleId();
        String date = dialog.getDateString();

        if (Utils.isBlankString(cid)) {
    		ClientUtils.showErrorMessageDialog("Не выбран договор");
    		return;
    	}

        if (Utils.isBlankString(date)) {
    		ClientUtils.showErrorMessageDialog("Не выбрана дата");
    		return;
    	}

    	Request req = new Request();
		req.setModule(module);
		req.setAction(command);
		req.setModuleId(getModuleId());
		req.setContractId(getContractId());

		req.setAttribute("cid_to", cid);
		// The date string from the dialog goes through unchanged as from_date, next to cid_to and
		// the object attribute.
		req.setAttribute("from_date", date);
		req.setAttribute(param, obj_id);

		if(ClientUtils.checkStatus(getDocument(req)))
		{
			trySetData();
		}
		dialog.dispose();
    }

    /**
     *  создает меню для таблицы
     */
    protected JPopupMenu createPopupMenu(final BGTable table) {
        // The menu starts empty and opens at the cursor only on a single right-button click on the
        // table; callers add items with the init...Popup methods.
        final JPopupMenu result = new JPopupMenu();

        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e) {
	            if(SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1)
	        	{
	            	result.show(table, e.getX(), e.getY());
	            }
            }
        });
        return result;
    }
    /**
     * Создает в указанном меню пункт перенесения записи на другой договор
     */
    protected void initTransferContractPopup(final JPopupMenu popupMenu, final BGUTable table, final String command, final String tableId, final String param)
    {
        JMenuItem mi = new JMenuItem("Перенести на другой договор");
        popupMenu.add(mi);

        mi.addActionListener((ActionEvent e) -> {
            // This overload takes the object id from the "id" column of the selected row through
            // the table model; a null id means nothing is selected and no dialog opens.
            BGTableModel tableModel = (BGTableModel)table.getModel();
            String obj_id = tableModel.getValueFromSelectedRow("id");
            if(obj_id != null) {
                transferToContract(command, param, obj_id);
            }
        });
    }

    /**
     * Создает в указанном меню пункт перенесения записи на другой договор
     */
    protected void initTransferContractPopup(final JPopupMenu popupMenu, final BGTable table, final String command, final String tableId, final String param)
    {
        JMenuItem mi = new JMenuItem("Перенести на другой договор");
        popupMenu.add(mi);

        mi.addActionListener((ActionEvent e) -> {
            // This overload reads the row id through ClientUtils.getRowId with tableId; a null
            // result skips the dialog.
            String obj_id = ClientUtils.getRowId(table, null, tableId);
            if(obj_id != null) {
                transferToContract(command, param, obj_id);
            }
        });
    }

    /**
     * Создает в указанном меню пункт перенесения записи на другой договор с даты
     */
    protected void initWrapContractPopup(final JPopupMenu popupMenu, final BGTable table, final String command, final String tableId, final String param) {

        JMenuItem mi = new JMenuItem("Перенести на другой договор с даты");
        popupMenu.add(mi);

        mi.addActionListener((ActionEvent e) -> {

            // The id comes from ClientUtils.getRowId as in the BGTable transfer item; null means
            // no dialog.
            String obj_id = ClientUtils.getRowId(table, null, tableId);
            if(obj_id != null) {
                wrapToContract(command, param, obj_id);
            }
        });
    }

    /**
     * Создает в указанном меню пункт перенесения записи на другой договор с даты
     */
    protected void initWrapContractPopup(final JPopupMenu popupMenu, final BGUTable table, final String command, final String tableId, final String param) {

        JMenuItem mi = new JMenuItem("Перенести на другой договор с даты");
        popupMenu.add(mi);

        mi.addActionListener((ActionEvent e) -> {

            // As in the BGUTable transfer item, the id is read from the selected row's "id"
            // column.
            BGTableModel tableModel = (BGTableModel)table.getModel();
            String obj_id = tableModel.getValueFromSelectedRow("id");
            if(obj_id != null) {
                wrapToContract(command, param, obj_id);
            }
        });
    }

    /**
     * @return контекст для kernel
     */
    public ClientContext getKernelContext() {
        // A fresh context each call, for module "kernel" with id 0 and this panel's contract.
        return new ClientContext("kernel", 0, getContractId(), null);
    }

    /**
     * Looks in this order: the cached field, then the nearest ancestor that is an AbstractBGUPanel
     * or BGPanel, then ClientContext.get(), and last a new context built from this panel's own
     * fields. Whatever is found is cached.
     */
    public ClientContext getContext()
    {
        if (context != null) {
            return context;
        }

        Container comp = this;
        // A BGPanel ancestor runs the same search itself, so nested panels resolve to the context
        // of the first AbstractBGUPanel above them, or to the outermost BGPanel's own.
        while ((comp = comp.getParent()) != null) {
            if (comp instanceof AbstractBGUPanel) {
                return context = (ClientContext)((AbstractBGUPanel)comp).getContext();
            }

            if (comp instanceof BGPanel) {
                return context = ((BGPanel)comp).getContext();
            }
        }

        context = ClientContext.get();
        if (context != null) {
            return context;
        }

        // Captures the fields as they are at the first call; called before init, it would hold
        // module null and module id -1 for good.
        return context = new ClientContext(module, getModuleId(), getContractId(), rb_name, moduleDoc);
    }

    protected String getUserEmail(String user) {
        // The stored addresses are joined with "," into one string; saveUserEmail splits a string
        // back into a list with Utils.toList.
        List<String> set = setup.getUserEmail(user);
        return Utils.toString(set, ",");
    }

    protected void saveUserEmail(String user, String emailList) {
        setup.saveUserEmail(user, Utils.toList(emailList));
    }

    /** Закладывает контекст в компонент */
    public void setContext(ClientContext context) {
        this.context = context;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public String getRbName() {
        return rb_name;
    }
}
