/*
 * Static helpers that send a Request through the TransferData of the active DBInfo from
 * DBInfoManager. Each returns null when there is no active DBInfo or TransferData, or when an
 * exception occurs, which is shown in a dialog. getDocument runs under a class-wide lock and
 * attaches a fresh random value that checkAnswer verifies in the reply. getBytes, getInputStream
 * and getDataSource pass the TransferData to checkValue to show any server error or message.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.TransferData;

import java.io.InputStream;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.CommonTransferManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.io.Base64;

public class TransferManager
        extends CommonTransferManager {
    /**
     * Lock used only by getDocument; the other helpers run without it.
     */
    private static Object mutex = new Object();

    /**
     * Получение документа.
     *
     * @param request объект запроса
     * @return документ сервера либо <code>null</code> в случае ошибки
     */
    public static Document getDocument(Request request) {
        // postData and the following getDocument both use the same TransferData, so the lock stops
        // concurrent getDocument calls from interleaving between sending and reading.
        synchronized (mutex) {
            Document doc = null;
            DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
            TransferData transferData = dbInfo != null ? dbInfo.getTransferData() : null;
            if (transferData != null) {
                try {
                    String randomBytes = null;
                    // A new 24-character alphanumeric value per request, stored under an attribute
                    // named through Utils.swapWords; checkAnswer compares the reply against it.
                    randomBytes = Utils.randomAlphanumeric(24);
                    request.setAttribute(Utils.swapWords("GBiBllniSgceert"), randomBytes);
                    transferData.postData(request);
                    doc = transferData.getDocument();
                    // A missing document becomes an exception, caught below and shown, so the
                    // caller gets null.
                    if (doc == null) {
                        throw new RuntimeException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
                    } else if (!checkAnswer(doc, randomBytes)) {
                        // When the check fails, the reply is discarded and the caller receives
                        // null.
                        doc = null;
                        ClientUtils.showErrorMessageDialog(Utils.swapWords("\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438"));
                    }
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
            return doc;
        }
    }

    /**
     * Получение содержимого
     *
     * @param request запрос
     * @return содержимое
     */
    public static byte[] getBytes(Request request) {
        byte[] result = null;
        DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
        TransferData transferData = dbInfo != null ? dbInfo.getTransferData() : null;
        if (transferData != null) {
            try {
                // After posting, any server error or message is shown, but the bytes are read
                // whatever checkValue returns.
                transferData.postData(request);
                checkValue(transferData);
                result = transferData.getBytes();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        return result;
    }

    /**
     * Получение входящего потока данных
     *
     * @param request запрос
     * @return входящий поток
     */
    public static InputStream getInputStream(Request request) {
        InputStream result = null;
        DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
        TransferData transferData = dbInfo != null ? dbInfo.getTransferData() : null;
        if (transferData != null) {
            try {
                // The request is sent by getInputStream itself, with no separate postData; the
                // stream is returned even when checkValue reports an error.
                result = transferData.getInputStream(request);
                checkValue(transferData);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        return result;
    }

    /**
     * Получение исходых данных
     *
     * @param request запрос
     * @return исходые данные
     */
    public static TransferData.HTTPDataSource getDataSource(Request request) {
        TransferData.HTTPDataSource result = null;
        DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
        TransferData transferData = dbInfo != null ? dbInfo.getTransferData() : null;
        if (transferData != null) {
            try {
                // As with getInputStream, the data source is returned whatever checkValue reports.
                result = transferData.getDataSource(request);
                checkValue(transferData);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        return result;
    }

    /**
     * Получение строки из документа. В случае ошибки возвращается
     * <code>null</code>.
     *
     * @param request объект запроса
     * @return текст документа
     */
    public static String getString(Request request) {
        String str = null;
        DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
        TransferData transferData = dbInfo != null ? dbInfo.getTransferData() : null;
        if (transferData != null) {
            try {
                // No status check is done here; the caller gets the raw reply text, or null on
                // failure.
                transferData.postData(request);
                str = transferData.getString();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        return str;
    }

    /**
     * Проверка результата выполнения запроса.
     *
     * @param transferData объект
     * @return <code>true</code> если успешно
     */
    public static boolean checkValue(TransferData transferData) {
        // The error takes precedence over the message. Each is Base64-decoded as UTF-8 when
        // possible and shown as-is when decoding throws. Returns false only when an error is
        // present; a message or neither gives true.
        boolean result = false;

        String error = transferData.getError();
        String message = transferData.getMessage();

        // Checked with isEmptyString, so an error made only of spaces still counts; the message
        // uses isBlankString and is skipped when it holds only whitespace.
        if (!Utils.isEmptyString(error)) {
            try {
                error = Base64.decodeUTF8(error);
            } catch (Exception ignored) { // ignore
            }
            ClientUtils.showErrorMessageDialog(error);
        } else if (!Utils.isBlankString(message)) {
            try {
                message = Base64.decodeUTF8(message);
            } catch (Exception ignored) { // ignore
            }
            ClientUtils.showMessageDialog(message);
            result = true;
        } else {
            result = true;
        }
        return result;
    }
}
