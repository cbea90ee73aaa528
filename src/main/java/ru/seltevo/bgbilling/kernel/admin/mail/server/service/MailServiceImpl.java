/*
 * Exposes mail settings as a web service. It lists components and their mails from MailCache,
 * reads and saves per-mail MailConfig rows, and reads and edits the SMTP and related parameters of
 * the global config. Per-mail configs share one default row keyed "default"/0/"default": its
 * custom pattern and handler are shown as each mail's default values and are written back from
 * them on save. Every config save resets MailConfigCache, and every global parameter change
 * publishes a ModuleConfigModifiedEvent after commit.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailComponentDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.service.MailService;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailCache;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailConfigCache;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailConfigDao;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.server.bean.ConfigDAO;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.mail.common.service.MailService")
public class MailServiceImpl
    extends AbstractService
    implements MailService
{
    @Override
    public List<MailComponentDto> mailComponentList()
        throws Exception
    {
        return new MailCache().getMailComponentList();
    }

    @Override
    public List<MailDto> mailList(String componentId)
        throws Exception
    {
        // A purely numeric id is treated as a module id and replaced by its installed module's
        // name, so mails can be looked up by either form.
        if (componentId.matches("^\\d+$"))
        {
            componentId = ModuleCache.getInstance().getModule(Utils.parseInt(componentId)).getInstalledModule().getName();
        }

        // A component with no mail list yields an empty list rather than null.
        return Optional.ofNullable(new MailCache().getMailList(componentId))
            .orElse(Collections.emptyList()).stream()
            .map(MailData::toMailDto)
            .toList();
    }

    @Override
    public MailConfig mailConfigGet(String componentId, int moduleId, String key)
        throws Exception
    {
        MailConfig mailConfig = new MailConfigCache().getMailConfig(componentId, moduleId, key);

        // With no stored config, a blank one is built for the requested id triple, so callers
        // always get a non-null result.
        if (mailConfig == null)
        {
            mailConfig = new MailConfig();

            mailConfig.setComponentId(componentId);
            mailConfig.setModuleId(moduleId);
            mailConfig.setKey(key);
        }

        // The shared default row supplies patternDefault and handlerDefault from its custom
        // fields. If that row is absent, both stay unset.
        MailConfig defaultMailConfig = new MailConfigCache().getMailConfig("default", 0, "default");

        if (defaultMailConfig != null)
        {
            mailConfig.setPatternDefault(defaultMailConfig.getPatternCustom());
            mailConfig.setHandlerDefault(defaultMailConfig.getHandlerCustom());
        }

        return mailConfig;
    }

    @Override
    public void mailConfigUpdate(MailConfig mailConfig)
        throws Exception
    {
        MailConfigDao mailConfigDao = new MailConfigDao(getConnection());

        mailConfigDao.update(mailConfig);

        MailConfig defaultMailConfig = new MailConfigCache().getMailConfig("default", 0, "default");

        if (defaultMailConfig == null)
        {
            // A missing default row exists only in memory and is written below only if one of its
            // values differs.
            defaultMailConfig = new MailConfig();

            defaultMailConfig.setComponentId("default");
            defaultMailConfig.setKey("default");
        }

        // Null-aware inequality: the default row is rewritten when exactly one side is null, or
        // when both are set and differ. For example, null against null changes nothing.
        if ((mailConfig.getPatternDefault() == null && defaultMailConfig.getPatternCustom() != null) ||
            (mailConfig.getPatternDefault() != null && defaultMailConfig.getPatternCustom() == null) ||
            (mailConfig.getPatternDefault() != null && defaultMailConfig.getPatternCustom() != null &&
                !mailConfig.getPatternDefault().equals(defaultMailConfig.getPatternCustom())))
        {
            defaultMailConfig.setPatternCustom(mailConfig.getPatternDefault());

            mailConfigDao.update(defaultMailConfig);
        }

        // This is checked separately from the pattern, so when both differ the default row is
        // updated twice, the second time with both new values.
        if ((mailConfig.getHandlerDefault() == null && defaultMailConfig.getHandlerCustom() != null) ||
            (mailConfig.getHandlerDefault() != null && defaultMailConfig.getHandlerCustom() == null) ||
            (mailConfig.getHandlerDefault() != null && defaultMailConfig.getHandlerCustom() != null &&
                !mailConfig.getHandlerDefault().equals(defaultMailConfig.getHandlerCustom())))
        {
            defaultMailConfig.setHandlerCustom(mailConfig.getHandlerDefault());

            mailConfigDao.update(defaultMailConfig);
        }

        // Clearing the cache after the writes makes later mailConfigGet calls read the new rows.
        new MailConfigCache().resetCache();
    }

    @Override
    public List<KeyValue> configList()
            throws Exception
    {
        Setup setup = Setup.getSetup();

        List<KeyValue> values = new ArrayList<>();

        // Each known key is reported in list order, and a key absent from the setup gets an empty
        // value.
        keys.forEach(key ->
        {
            values.add(new KeyValue(key, setup.get(key, "")));
        });

        return values;
    }

    @Override
    public void configParamUpdate(KeyValue keyValue)
            throws Exception
    {
        ConfigDAO configDAO = new ConfigDAO( getConnection() );

        // The active config fetched with 0 is edited as text lines. If there is none, nothing
        // changes and the caller gets a message.
        ConfigData configData = configDAO.getActiveConfig(0);

        if (configData == null)
        {
            throw new BGMessageException("Конфиг не найден");
        }

        boolean add = true;

        List<String> list = new ArrayList<>();

        // A line matches when it starts with "key=", so a longer key sharing the prefix does not
        // match. For example, key mail.smtp.port with value 587 turns "mail.smtp.port=25" into
        // "mail.smtp.port=587", while a blank value drops every matching line.
        for (String line : configData.getConfig().split("\n"))
        {
            if (line.startsWith(keyValue.getKey() + "="))
            {
                add = false;

                if (Utils.isBlankString(keyValue.getValue()))
                {
                    continue;
                }

                line = keyValue.getKey() + "=" + keyValue.getValue();
            }

            list.add(line);
        }

        // a blank value means the parameter is removed, so it is not appended either
        if (add && !Utils.isBlankString(keyValue.getValue()))
        {
            list.add(keyValue.getKey() + "=" + keyValue.getValue());
        }

        configData.setConfig(Utils.toString(list, "\n"));

        configDAO.update(configData);

        // Listeners are notified only after the transaction commits, with 0 and the calling user's
        // id.
        EventProcessor.getInstance().publishAfterCommit(new ModuleConfigModifiedEvent( 0, userId ));
    }

    /**
     * This fixes the set and order of parameters that configList reports; configParamUpdate
     * accepts any key.
     */
    private List<String> keys = Arrays.asList(
        "mail.smtp.host",
        "mail.smtp.port",
        "mail.smtp.user",
        "mail.smtp.auth",
        "mail.smtp.starttls.enable",
        "mail.smtp.submitter",
        "mail.smtp.localhost",
        "mail.smtp.connectiontimeout",
        "mail.smtp.timeout",
        "mail.smtp.writetimeout",
        "mail.smtp.ssl.enable",
        "mail.smtp.proxy.host",
        "mail.smtp.proxy.port",
        "mail.from.email",
        "mail.encoding",
        "mail.debug");
}
