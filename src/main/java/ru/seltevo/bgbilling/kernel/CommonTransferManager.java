/*
 * Posts a request through the transfer channel of a database and checks that the XML reply carries
 * a matching digest. Call getDocument first, then pass its result and the same randomBytes used
 * for the request to checkAnswer.
 */
package ru.seltevo.bgbilling.kernel;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.TransferData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class CommonTransferManager {

    public static String PART = "sdlkfj9879fdgdf08098gdr09809g8d0fg09809d8fg0980d9f8g09809g809dfgsgsdfdsf98sd09f8sd0f8098sdf0";

    /**
     * Returns null when dbinfo or its TransferData is null. Otherwise it posts the request and
     * then reads the document, so postData must run before getDocument.
     */
    public static Document getDocument(Request request, DBInfo dbinfo) throws Exception {
        Document doc = null;
        TransferData TD = dbinfo == null ? null : dbinfo.getTransferData();
        if (TD != null) {
            TD.postData(request);
            doc = TD.getDocument();
        }
        return doc;
    }

    /**
     * Returns false for a null document or an empty attribute value. Otherwise it returns true
     * only when the attribute equals the digest of randomBytes, PART and the message, joined in
     * that order, with the charset cp1251 passed to Utils.getDigest.
     */
    public static boolean checkAnswer(Document doc, String randomBytes)
            throws Exception {
        boolean result = false;
        if (doc == null) {
            return result;
        }
        Element data = doc.getDocumentElement();

        if (!"data".equals(data.getNodeName())) {
            // When the root element is not named data, the first data element anywhere in the
            // document is used.
            data = (Element)XMLUtils.selectNode(doc, "//data");
        }

        // The attribute name is produced by Utils.swapWords rather than given as a literal.
        String secretAns = data.getAttribute(Utils.swapWords("esrcte"));
        if (!Utils.isEmptyString(secretAns)) {
            String message = Utils.getMessage(doc);
            StringBuffer buffer = new StringBuffer();
            buffer.append(randomBytes);
            buffer.append(PART);
            buffer.append(message);
            String digest = Utils.getDigest(buffer.toString(), "cp1251");
            result = digest.equals(secretAns);
        }

        return result;
    }
}
