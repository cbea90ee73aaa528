/*
 * Gives application modules default behaviour so that subclasses override only what they need.
 * Most ApplicationModule methods become no-ops or return empty values, while getServerPackages is
 * left to subclasses. The class also builds web menu items from the module's WebMenu extension XML
 * and the module settings. Shared helpers cover autopayment switching and clean-up and the
 * deletion of a contract's service links.
 */
package seltevo.billing.server;

import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMethod;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMode;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public abstract class ModuleBase
    extends WebMenuBase
    implements ApplicationModule
{
    @Override
    public void serializeContract(Connection con, int contractId, int moduleId, XMLStreamWriter tables, boolean onlyCurrent)
        throws SQLException, XMLStreamException
    {

    }

    /**
     * The default status is an empty string, not null.
     */
    @Override
    public String getStatus(Connection con, int moduleId, int contractId)
        throws BGException
    {
        return "";
    }

    @Override
    public void moduleAction(ServerContext serverContext, int moduleId, Event event)
        throws Exception
    {
    }

    /**
     * The default is null, not an empty list, so callers must check for null.
     */
    @Override
    public List<ModuleEntity> getObjectEntities(Connection con, int mid, int objectId) throws Exception
    {
        return null;
    }
    
    @Override
    public void lockServiceNow(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance,
            BigDecimal credit, boolean lightweight) throws BGException
    {
    }

    @Override
    public void lockService(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance,
            BigDecimal credit, boolean lightweight) throws BGException
    {
    }

    @Override
    public void unlockService(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance,
            BigDecimal credit, boolean lightweight) throws BGException
    {
    }

    @Override
    public void unlockServiceNow(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance,
            BigDecimal credit, boolean lightweight) throws BGException
    {
    }

    @Override
    public List<URL> getDeployment()
    {
        // Modules add no deployment addresses by default. The returned list is immutable.
        return Collections.emptyList();
    }

    @Override
    public void start(Connection con, final BGModule module)
        throws BGException
    {
    }

    /**
     * Removes the contract's service links in the given module.
     */
    public void deleteContractServices(Connection con, int cid, int mid)
    {
        new ContractServiceManager(con).deleteContractService(cid, mid);
    }

    /**
     * Reads the <item> elements of the installed module's extension registered under the WebMenu
     * class name. With no such extension the list is empty. When all is true, every item is listed
     * with its titleDefault. Otherwise a web.menuItem<id> setting decides: "none" hides the item
     * and any other value replaces the title. Without that setting, defaultVisible="0" hides the
     * item. For example, web.menuItem3=none drops item 3.
     */
    @Override
    public List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId, boolean all) throws Exception
    {
        List<MenuItem> list = new ArrayList<MenuItem>();

        // The module settings are read here but are only consulted when all is false.
        ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup(moduleId);
        Element extension = ModuleCache
                .getInstance()
                .getInstalledModule(module)
                .getServerExtensionMap()
                .get(WebMenu.class.getName());

        if (extension == null)
            return list;

        for (Element itemElement : XMLUtils.selectElements(extension, "item"))
        {
            int id = Utils.parseInt(itemElement.getAttribute("id"));
            String title = itemElement.getAttribute("titleDefault");

            if (!all)
            {
                String webMenuItemTitle = moduleSetup.get("web.menuItem" + id, null);
                if (webMenuItemTitle != null)
                {
                    if ("none".equals(webMenuItemTitle))
                    {
                        continue;
                    }
                    else
                    {
                        title = webMenuItemTitle;
                    }
                }
                else
                {
                    if ("0".equals(itemElement.getAttribute("defaultVisible")))
                    {
                        continue;
                    }
                }
            }

            list.add(new MenuItem()
                     .setId(id)
                     .setTitle(title)
                     .setIcon(itemElement.getAttribute("icon"))
                     .setDescription(itemElement.getAttribute("description"))
                     .setAction(itemElement.getAttribute("action"))
                     .setModule(module)
                     .setModuleId(moduleId));
        }
        return list;
    }
    
    /**
     * Looks up data/modules/<moduleName> with a matching mid in the submitted document. If it is
     * found, autopayment for the contract is switched on only when the enabled attribute equals
     * "on", and off for any other value. A null document or a missing element leaves the setting
     * unchanged. The manager is closed by try-with-resources.
     */
    protected void enableAutopayment(Document dataDoc, String moduleName, int moduleId, int contractId, Connection con, int userId) throws Exception
    {
        if (dataDoc != null)
        {
            Element moduleElement = XMLUtils.selectElement(dataDoc, "data/modules/" + moduleName + "[@mid=" + moduleId + "]");
            if (moduleElement != null)
            {
                try (ContractAutopaymentManager contractAutopaymentManager = new ContractAutopaymentManager(con, moduleId))
                {
                    contractAutopaymentManager.setEnabled(contractId, "on".equals(moduleElement.getAttribute("enabled")), userId);
                }
            }
        }
    }

    /**
     * Clears every autopayment setting of the contract in this module, closing the manager
     * afterwards.
     */
    protected void removeAutopayment(int moduleId, int contractId, Connection con) throws BGException
    { 
        try (ContractAutopaymentManager contractAutopaymentManager = new ContractAutopaymentManager(con, moduleId))
        {
            contractAutopaymentManager.cleanForContract(contractId);
        }
    }

    /**
     * Returns null by default, so callers must handle a module that lists no payment methods.
     */
    public List<PaymentMethod> getPaymentMethods(int moduleId)
    {
        return null;
    }

    /**
     * Modules use redirect payment mode unless they override this method.
     */
    public PaymentMode getPaymentMode()
    {
        return PaymentMode.REDIRECT;
    }
}
