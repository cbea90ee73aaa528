/*
 * Wraps an outgoing mail's body in a configured pattern and can override its subject, using a
 * MailConfig chosen elsewhere. The subject is replaced only in CUSTOM subject mode. The body
 * pattern is the default or the custom pattern text, picked by the pattern mode, and it is applied
 * to the MIME part named "text".
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.handler;

import jakarta.mail.internet.MimeBodyPart;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.handler.MailConfigAbstractHandler;
import ru.seltevo.bgbilling.kernel.admin.mail.common.handler.MailConfigHandler;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.common.Utils;

public class MailConfigDefaultHandler
	extends MailConfigAbstractHandler
	implements MailConfigHandler
{
	@Override
	public void applyMailConfig(MailData mailData, MailConfig mailConfig)
		throws BGException
	{
		// A null config leaves the mail untouched.
		if (mailConfig != null)
		{
			if (mailConfig.getSubjectMode() == MailConfig.SubjectMode.CUSTOM)
			{
				mailData.setSubject(mailConfig.getSubjectCustom());
			}

			String patternData = null;

			// Blank pattern text counts as no pattern, so the body stays as it is.
			if (mailConfig.getPatternMode() == MailConfig.PatternMode.DEFAULT)
			{
				if (Utils.notBlankString(mailConfig.getPatternDefault()))
				{
					patternData = mailConfig.getPatternDefault();
				}
			}
			else if (mailConfig.getPatternMode() == MailConfig.PatternMode.CUSTOM)
			{
				if (Utils.notBlankString(mailConfig.getPatternCustom()))
				{
					patternData = mailConfig.getPatternCustom();
				}
			}

			if (patternData != null)
			{
				MimeBodyPart mimeBodyPart = mailData.getMimeBodyPart("text");

				if (mimeBodyPart != null)
				{
					try
					{
						// Every "{{BODY}}" in the pattern becomes the current content; the
						// replacement is literal, so "$" or "\" in the body is kept as is.
						mimeBodyPart.setText(patternData.replace("{{BODY}}", String.valueOf(mimeBodyPart.getContent())), "UTF-8");
					}
					catch (Exception ex)
					{
						// Failures while reading or rewriting the body are logged and not
						// rethrown, so the method still returns normally.
						logError(ex);
					}
				}
			}
		}
	}
}
