/*
 * Base class for mail-config handlers. It adds BGLogger logging and leaves applyMailConfig
 * abstract; MailMsg creates subclasses by class name and calls that method with the mail data and
 * its config.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.common.handler;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public abstract class MailConfigAbstractHandler extends BGLogger implements MailConfigHandler
{
    @Override
    abstract public void applyMailConfig(MailData mailData, MailConfig mailConfig) throws BGException;
}
