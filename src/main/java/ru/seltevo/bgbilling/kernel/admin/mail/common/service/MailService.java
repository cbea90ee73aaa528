/*
 * A JAX-WS service contract for administering mail. It lists the components that send mail and the
 * mails of one component, reads and saves a MailConfig, and lists and updates general config
 * parameters. @XmlSeeAlso registers the two DTO types with the JAXB context so list results can be
 * bound.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailComponentDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailDto;

@WebService
@XmlSeeAlso({ MailDto.class, MailComponentDto.class })
public interface MailService
{
    @WebMethod
    List<MailComponentDto> mailComponentList() throws Exception;

    @WebMethod
    List<MailDto> mailList(@WebParam(name = "componentId") String componentId) throws Exception;

    // The component id, module id and key form the same triple MailMsg uses to look up a config
    // before sending.
    @WebMethod
    MailConfig mailConfigGet(@WebParam(name = "componentId") String componentId, @WebParam(name = "moduleId") int moduleId, @WebParam(name = "key") String key) throws Exception;

    @WebMethod
    void mailConfigUpdate(@WebParam(name = "mailConfig") MailConfig mailConfig) throws Exception;

    @WebMethod
    List<KeyValue> configList() throws Exception;

    void configParamUpdate(@WebParam(name = "keyValue") KeyValue param) throws Exception;
}
