/*
 * Renders a contract card through an XSL template chosen by a setup key and delivers it in one of
 * three ways. It can mail it as a PDF attachment, stream it to the response as PDF, or transform
 * it into the response root node. First the contract XML is built into a card element of a new
 * document, using the same setup-driven options as the plain card action. That document is then
 * the source for the transform. The template name and the card options share one key suffix taken
 * from the type parameter.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailContractCard2;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionContractCard2 extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        String key = getParameter("type", "");
        key = key.isEmpty() ? "" : "." + key;

        // путь к шаблону
        String file = setup.get("contractcard" + key).split(":")[0];
        File xslPath = XSLManager.getInstance().getTemplateFile(file);
        // The template file is checked before any XML is built, so a missing file fails with a
        // message naming the resolved path.
        if (!xslPath.isFile())
            throw new BGMessageException("Файл шаблона не найден: " + xslPath.toString());

        if (cid < 0 || Utils.isBlankString(file))
            throw new BGIllegalArgumentException();

        String contentType = getParameter("contentType");

        try
        {
            Document doc = XMLUtils.newDocument();
            Element card = doc.createElement("card");
            Element user = createElement(card, "user");
            user.setAttribute("id", String.valueOf(userId));

            try
            {
                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(new DOMResult(card));

                boolean withParams = setup.getBoolean("contractcard" + key + ".withParams", true);
                boolean addSub = setup.getBoolean("contractcard" + key + ".addSub", false);
                boolean addSuper = setup.getBoolean("contractcard" + key + ".addSuper", false);
                Set<Integer> xmlContractConsist = Utils.toIntegerSet(setup.get("contractcard" + key + ".xmlContractConsist", null));
                Set<Integer> xmlModulesConsist = Utils.toIntegerSet(setup.get("contractcard" + key + ".xmlModulesConsist", null));
                Set<Integer> xmlPluginConsist = Utils.toIntegerSet(setup.get("contractcard" + key + ".xmlPluginConsist", null));

                // As in the plain card action, addCustomer adds 10 to the contract-part set.
                if (setup.getBoolean("contractcard" + key + ".addCustomer", false))
                    xmlContractConsist.add(10);

                new ContractUtils(con).addContractXML(cid, xmlStreamWriter, withParams, addSub, addSuper, xmlContractConsist, xmlModulesConsist, xmlPluginConsist);

            }
            catch (XMLStreamException e)
            {
                // Stream errors are printed and not rethrown, so a partly written card still goes
                // on to the transform.
                e.printStackTrace();
            }

            // The card is attached as the document element only after it is filled, so the
            // DOMSource built below sees the complete card.
            doc.appendChild(card);

            String maildest = getParameter("maildest");
            if (Utils.notBlankString(maildest))
            {
                // A non-blank maildest wins over contentType. The PDF is rendered into memory and
                // mailed to those recipients as card.pdf; 50000 is just the initial buffer size.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);

                XSLManager.getInstance().transform(new DOMSource(doc), file, FOUtils.renderSAXResult(baos, "application/pdf"));

                new MailMsg(setup).sendMessage(new MailContractCard2()
                    .setContractId(cid)
                    .setRecipients(maildest)
                    .setSubject("card.pdf")
                    .addPart("file", "attachment", "application/pdf", "card.pdf", baos.toByteArray()));
            }
            else if (contentType != null && contentType.equals("application/pdf"))
            {
                // Only an exact application/pdf contentType streams PDF straight to the HTTP
                // response. Any other value, or none, falls through to XSL output into rootNode.
                XSLManager.getInstance().transform(new DOMSource(doc), file, FOUtils.renderSAXResult(response.getOutputStream(), "application/pdf"));
            }
            else
            {
                XSLManager.getInstance().transform(new DOMSource(doc), file, rootNode);
            }
        }
        catch (BGException e)
        {
            // Billing exceptions raised inside the try are rethrown without printing. Every other
            // failure is printed first and then rethrown.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }
}
