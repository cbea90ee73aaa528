/*
 * Holds one outgoing mail: its key, module and contract ids, recipients, subject and a MIME
 * multipart body built part by part. Text parts go to the front and attachments to the end. Each
 * added part is also stored in a map under a caller-chosen key, so getMimeBodyPart can fetch it
 * later. toMailDto exposes only the key.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailDto;
import ru.seltevo.common.model.ContractIdable;

public class MailData implements ContractIdable {
    /**
     * Set once at construction and used as both key and title in toMailDto.
     */
    private final String mailKey;
    private int moduleId;
    private int contractId;

    private String recipients;
    private String subject;
    private Multipart multipart = new MimeMultipart();
    /**
     * Adding a later part with the same key replaces the lookup entry, while the earlier part
     * stays in the multipart.
     */
    protected Map<String, MimeBodyPart> map = new HashMap<>();

    public MailData(String mailKey) {
        this.mailKey = mailKey;
    }

    public String getMailKey() {
        return mailKey;
    }

    public int getModuleId() {
        return moduleId;
    }

    @Override
    public int getContractId() {
        return contractId;
    }

    public MailData setModuleId(int moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public MailData setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public String getRecipients() {
        return recipients;
    }

    public MailData setRecipients(String recipients) {
        this.recipients = recipients;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public MailData setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Multipart getMultipart() {
        return multipart;
    }

    public MailData setMultipart(Multipart multipart) {
        this.multipart = multipart;
        return this;
    }

    public MimeBodyPart getMimeBodyPart(String key) {
        return map.get(key);
    }

    public MailData addTextPart(String key, String text) throws MessagingException {
        return addTextPart(key, text, null);
    }

    public MailData addTextPart(String key, String text, String contentType) throws MessagingException {
        MimeBodyPart mimeBodyPart = new MimeBodyPart();

        // Sets the text as UTF-8; the Content-Type header set on the next line replaces the type
        // that setText chose.
        mimeBodyPart.setText(text, "utf-8");
        mimeBodyPart.setHeader("Content-Type", contentType != null ? contentType : "text/plain; charset=utf-8;");

        // Inserting at index 0 puts each new text part ahead of all earlier parts, so adding text
        // A and then text B gives the order B, A, then any attachments.
        multipart.addBodyPart(mimeBodyPart, 0);

        map.put(key, mimeBodyPart);
        return this;
    }

    public MailData addPart(String key, String disposition, String contentType, String fileName, byte[] content) throws MessagingException, UnsupportedEncodingException {

        DataSource dataSource = new DataSource() {
            @Override
            public String getContentType() {
                return contentType != null ? contentType : "application/octet-stream";
            }

            @Override
            public String getName() {
                return fileName;
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return null;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // Returns a fresh stream over the same byte array on each call, so the data can be
                // read more than once.
                return new ByteArrayInputStream(content);
            }
        };

        MimeBodyPart attach = new MimeBodyPart();
        // The length is the raw byte count, for example 1024 for a 1024-byte array, not the size
        // after transfer encoding; a null content array fails here.
        attach.setHeader("Content-Length", String.valueOf(content.length));
        attach.setDataHandler(new DataHandler(dataSource));
        // The file name is RFC 2047 encoded in UTF-8 using the base64 "B" form, so non-ASCII names
        // survive in the header.
        attach.setFileName(MimeUtility.encodeText(fileName, "utf-8", "B"));
        // Any disposition other than exactly "attachment" or "inline", including null, leaves the
        // disposition header unset.
        if( disposition != null && ("attachment".equals(disposition) || "inline".equals(disposition)) ) {
            attach.setDisposition(disposition);
        }

        // Appended at the end, after all text parts.
        multipart.addBodyPart(attach);
        map.put(key, attach);

        return this;
    }

    public MailDto toMailDto() {
        MailDto dto = new MailDto();
        dto.setKey(mailKey);
        dto.setTitle(mailKey);
        return dto;
    }
}
