/*
 * Adds a contract card to the response. It marks the root node with the contract.xsl stylesheet
 * and writes a user element with the current user id. It then streams the contract's XML into the
 * same root node through a StAX writer over a DOMResult. Which parts the card holds comes from
 * setup keys under the contractcard prefix.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionContractCard extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // cid comes from inherited state, and a negative value is rejected before anything is
        // written.
        if (cid < 0)
            throw new BGIllegalArgumentException();

        rootNode.setAttribute("xslt", "contract.xsl");
        Element userEl = createElement(rootNode, "user");
        userEl.setAttribute("id", String.valueOf(userId));

        try
        {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(new DOMResult(rootNode));

            String key = getParameter("type", "");
            // The optional type parameter picks a setup sub-key. With type "short" the code reads
            // contractcard.short.withParams; with no type it reads contractcard.withParams.
            key = key.isEmpty() ? "" : "." + key;

            boolean withParams = setup.getBoolean("contractcard" + key + ".withParams", true);
            boolean addSub = setup.getBoolean("contractcard" + key + ".addSub", false);
            boolean addSuper = setup.getBoolean("contractcard" + key + ".addSuper", false);
            Set<Integer> xmlContractConsist = Utils.toIntegerSet(setup.get("contractcard" + key + ".xmlContractConsist", null));
            Set<Integer> xmlModulesConsist = Utils.toIntegerSet(setup.get("contractcard" + key + ".xmlModulesConsist", null));
            Set<Integer> xmlPluginConsist = Utils.toIntegerSet(setup.get("contractcard" + key + ".xmlPluginConsist", null));

            // addCustomer has no argument of its own in the ContractUtils call and only adds 10 to
            // the contract-part set.
            if (setup.getBoolean("contractcard" + key + ".addCustomer", false))
                xmlContractConsist.add(10);

            new ContractUtils(con).addContractXML(cid, xmlStreamWriter, withParams, addSub, addSuper, xmlContractConsist, xmlModulesConsist, xmlPluginConsist);
        }
        catch (XMLStreamException e)
        {
            // A stream error is printed but not rethrown, so the action returns normally with
            // whatever was already written.
            e.printStackTrace();
        }
    }
}
