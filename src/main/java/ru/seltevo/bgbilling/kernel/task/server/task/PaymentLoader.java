/*
 * Imports payment register files. initTask reads the report address, checks the input and output
 * directories, and builds file types from the filetype.* settings, each pairing a name regex with
 * a register load pattern and an optional date group. executeTask scans the input directory and
 * matches each file to the first type whose regex finds a match. It then loads and processes a
 * register on a manual-commit connection, one commit per file, and moves the file to the processed
 * directory. Problems are gathered into one text and mailed at the end. typeList is filled by
 * initTask and read by executeTask, so init must come first.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailTaskPaymentLoader;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterLoadData;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterLoadPattern;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterLoadPatternManager;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterManager;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class PaymentLoader
	extends TaskBase
{
	private String reportMail;

	private File loadFromDir;
	private File processedToDir;

	/**
	 * A datePosition of zero or less means the date comes from the file's modification time;
	 * dateFormat then stays null.
	 */
	private static class FileType
	{
		public String id;
		public int datePosition;
		public Pattern namePattern;
		public DateFormat dateFormat;
		public RegisterLoadPattern loadPattern;
	}

	/**
	 * Ordered as the filetype entries are read, and that order decides which type wins when
	 * several regexes match one name.
	 */
	private List<FileType> typeList;

	public PaymentLoader()
	{
		typeList = new ArrayList<FileType>();
	}

	@Override
	public String getDescription()
	{
		return defaultDescription + "Задача загрузки реестров платежей. Из директории: "
				+ (loadFromDir != null ? loadFromDir.getAbsolutePath() : "") + ". В директорию: "
				+ (processedToDir != null ? processedToDir.getAbsolutePath() : "") + ".";
	}

	@Override
	protected boolean initTask()
	{
		// A blank report.mail fails initialization. So does an input directory that is unreadable
		// or an output directory that is unwritable.
		reportMail = taskSetup.get("report.mail", null);
		if (Utils.isBlankString(reportMail))
		{
			getLogger().error("Parameter report.mail not defined!");
			return false;
		}

		loadFromDir = new File(taskSetup.get("load.from.dir", ""));
		if (!loadFromDir.exists() || !loadFromDir.isDirectory() || !loadFromDir.canRead())
		{
			getLogger().error("Can't read from directory '" + loadFromDir.getName() + "'");
			return false;
		}

		processedToDir = new File(taskSetup.get("processed.to.dir", ""));
		if (!processedToDir.exists() || !processedToDir.isDirectory() || !processedToDir.canWrite())
		{
			getLogger().error("Can't write to directory '" + processedToDir.getName() + "'");
			return false;
		}

		getLogger().debug("Load file types");
		RegisterLoadPatternManager patternManager = new RegisterLoadPatternManager(setup);
		try
		{
			Map<String, RegisterLoadPattern> patternMap = patternManager.getLoadPatternMap();
			// Each sub key under filetype. gives one type. A bad regex, an unknown load_pattern or
			// an invalid date_format skips only that type, with a log line.
			for (Map.Entry<String, ParameterMap> typeEntry : taskSetup.subKeyed("filetype.").entrySet())
			{
				ParameterMap type = typeEntry.getValue();
				FileType fileType = new FileType();
				fileType.id = typeEntry.getKey();
				try
				{
					fileType.namePattern = Pattern.compile(type.get("name_pattern"));
				}
				catch (Exception e)
				{
					getLogger().error("Error name_pattern parse for type " + fileType.id);
					continue;
				}
				String loadPatternKey = type.get("load_pattern");
				fileType.loadPattern = patternMap.get(loadPatternKey);
				if (fileType.loadPattern == null)
				{
					getLogger().error("Not found load pattern with id=" + loadPatternKey);
					continue;
				}
				// A positive value is a regex group number and requires a date_format. With the
				// regex pay_(\d+), position 1 would parse the digits after "pay_".
				fileType.datePosition = Utils.parseInt(type.get("position_date"));
				if (fileType.datePosition > 0)
				{
					try
					{
						fileType.dateFormat = new SimpleDateFormat(type.get("date_format"));
					}
					catch (Exception e)
					{
						getLogger().error("Incorrect date_format in type " + fileType.id);
						continue;
					}
				}
				typeList.add(fileType);
			}
			getLogger().info("Loaded " + typeList.size() + " file types.");
		}
		catch (Exception ex)
		{
			// Only logged: initTask still returns true, and the types added before the failure
			// stay in use.
			logError(ex);
		}

		return true;
	}

	@Override
	protected void executeTask()
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			// The original mode is saved so it can be restored after the loop; until then each
			// file is committed separately.
			boolean autoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			RegisterManager registerManager = new RegisterManager(con);
			StringBuilder errors = new StringBuilder(100);
			// File.listFiles gives no guaranteed order, so files are not processed in any set
			// sequence.
			for (File file : loadFromDir.listFiles())
			{
				if (file.isDirectory())
				{
					continue;
				}
				String name = file.getName();

				getLogger().info("Found file " + name);
				FileType fileType = null;
				// Kept from the matching loop so the chosen type's groups can be read for the
				// date.
				Matcher m = null;
				for (FileType type : typeList)
				{
					m = type.namePattern.matcher(name);
					if (m.find())
					{
						fileType = type;
						break;
					}
				}
				// An unmatched file stays in the input directory and is only reported.
				if (fileType == null)
				{
					errors.append("Не найден тип для файла " + name + "\n");
					getLogger().error("Not found type for file " + name);
					continue;
				}
				RegisterLoadData data = new RegisterLoadData();
				// The modification time is the default. It is replaced only when a date group is
				// configured and parses; on a parse failure it stays and an error line is added.
				data.date = new Date(file.lastModified());
				if (fileType.datePosition > 0)
				{
					try
					{
						data.date = fileType.dateFormat.parse(m.group(fileType.datePosition));
					}
					catch (Exception e)
					{
						errors.append("Ошибка извлечения даты из мени файла " + name + "\n");
					}
				}
				data.title = name;
				FileInputStream fis = new FileInputStream(file);
				data.file = Utils.readByBlock(fis);
				fis.close();

				// The register is built on the same transactional connection. Load errors are
				// reported, but the register is still processed and committed.
				Register register = fileType.loadPattern.loadRegister(con, data);
				if (data.errorCount > 0)
				{
					errors.append("\nФайл " + name + " обработан с ошибками:\n");
					errors.append(data.loadLog);
				}

				registerManager.processRegister(0, register);

				// The file is moved before the commit. If the move fails, the data is rolled back;
				// if the commit then fails, the file is moved back to the input directory.
				File processedFile = new File(processedToDir.getAbsolutePath() + File.separator + file.getName());
				if (!file.renameTo(processedFile))
				{
					// The file stays in the input directory, so the next run picks it up again.
					con.rollback();
					errors.append("Не удалось переместить файл " + name + "\n");
					getLogger().error("Can't move file " + name);
					continue;
				}
				try
				{
					con.commit();
				}
				catch (Exception e)
				{
					processedFile.renameTo(file);
					// Rethrowing ends the loop; the remaining files wait for a later run, and the
					// exception is recorded below.
					throw e;
				}
			}
			con.setAutoCommit(autoCommit);

			// A mail goes out only when at least one error line was gathered.
			if (Utils.notBlankString(errors.toString()))
			{
				new MailMsg(setup).sendMessage(
						new MailTaskPaymentLoader()
							.setRecipients(reportMail)
							.setSubject( "Ошибки загрузки реестров платежей")
							.addTextPart( "text", errors.toString()));
			}

		}
		catch (Exception e)
		{
			getLogger().error(e.getMessage(), e);
			// Kept in the TaskBase error field as the run's failure.
			error = e;
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}
}
