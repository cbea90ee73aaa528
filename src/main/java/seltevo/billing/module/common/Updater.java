/*
 * Compares the server's list of client modules with local version info, downloads the chosen ones
 * as zip packets into an update folder, then closes the client so it can start on the new jars.
 * performUpdate drives the flow: updateModules takes names from needInstallList and installs them
 * one at a time through installModule, stopping at the first failure. In shared-distribution mode,
 * markAllAsUpdated writes a marker into every file of the instances folder. addInstanceFile
 * registers this instance's own file there and starts a thread that polls it every ten seconds,
 * closing the client once its first line parses as true.
 */
package seltevo.billing.module.common;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.module.admin.TransferManager;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class Updater
{
    /**
     * Module name sent with every request here, both for the module list and for packet downloads.
     */
    private static final String module = "installer";

    /**
     * Производит загрузку с сервера и установку jar-файлов последних версий модулей.
     * @return true если был установлен хотя бы один модуль и все установки прошли без ошибок.
     */
    public static boolean updateModules(boolean force)
    {
        // Stays false for an empty list; afterwards it reflects only the last attempted install,
        // so any failure ends with false even when earlier modules were already written.
        boolean result = false;
        for(String modulename: needInstallList(force))
        {
            try
            {
                // The assignment sits inside the test, so a false install stops the loop before
                // the remaining modules.
                if(!(result = installModule(modulename))) break;
            }
            catch(Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
                break;
            }
        }
        return result;
    }

    /**
     * Возвращает список концигурационных имен модулей, которые требуется установить.
     */
    private static Vector<String> needInstallList(boolean force)
    {
        Vector<String> result = new Vector<String>();
        Request request = new Request();
        request.setModule(module);
        request.setAction("GetInstalledModules");
        Document doc = TransferManager.getDocument(request);
        // If the status check fails, the empty vector is returned and nothing is installed.
        if(ClientUtils.checkStatus(doc))
        {
            try
            {
                boolean nocheckversions = false;
                // The attribute is optional; when absent, no overall version prompt is shown and
                // every module is still checked on its own.
                String serverVersionNumber = XMLUtils.selectText(doc, "/data/installed_modules/@serverversion");
                if(serverVersionNumber != null)
                {
                    String clientVersionNumber = VersionInfo.getVersionInfo("client").getVersion();
                    if(!clientVersionNumber.equals(serverVersionNumber))
                    {
                        // Declining returns an empty list, so no module is updated at all;
                        // accepting sets nocheckversions, which skips the per-module version
                        // prompts below.
                        if(!ClientUtils.confirm(
                                "Текущая версия клиента \""+clientVersionNumber+"\" не соответствует версии сервера \""+serverVersionNumber+"\"\n"+
                                "Такое обновление не рекомендуется. Желаете обновить все компоненты на свой страх и риск?", "Обновление")) return new Vector<String>();
                        nocheckversions = true;
                    }
                }
                for(Element item: XMLUtils.selectElements(doc, "/data/installed_modules/item"))
                {
                    String name = item.getAttribute("name");
                    String moduleName = item.getAttribute("module_name");
                    String version = item.getAttribute("version");
                    String build = item.getAttribute("build");
                    VersionInfo vi = VersionInfo.getVersionInfo(name);
                    // Under force, and for modules with a blank local version, the module is
                    // queued without any prompt.
                    if(force || (Utils.isBlankString(vi.getVersion())))
                    {
                        result.add(moduleName);
                        continue;
                    }
                    if(!vi.getVersion().equals(version))
                    {
                        // A differing version is queued silently only after the user has accepted
                        // the client/server mismatch; otherwise the user is asked for each module.
                        if(nocheckversions ||
                           ClientUtils.confirm(
                               "Текущая версия модуля "+name+" \""+vi.getVersion()+"\" не соответствует версии модуля с сервера \""+version+"\". Обновить?", "Обновление"))
                        {
                            result.add(moduleName);
                        }
                    }
                    else if(!vi.getBuildNumber().equals(build))
                    {
                        // Same version but a different build: a numerically higher server build is
                        // taken without asking, any other build needs confirmation of a downgrade;
                        // for local "120" and server "118", 118 > 120 is false, so the prompt
                        // appears.
                        if(Utils.parseInt(build)>Utils.parseInt(vi.getBuildNumber()) ||
                           ClientUtils.confirm(
                               "Текущая сборка модуля "+name+" \""+vi.getBuildNumber()+"\" новее сборки модуля с сервера \""+build+"\". Обновить на более старый билд?", "Обновление"))
                        {
                            result.add(moduleName);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // An exception here shows the error and still returns the names collected before
                // it was thrown.
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        return result;
    }

    private static boolean installModule(String name) throws Exception
    {
        boolean result = false;
        // Target folder comes from the update.folder system property, defaulting to lib.update
        // relative to the working directory.
        File libs = new File(System.getProperty("update.folder", "lib.update"));
        if (!libs.exists() || !libs.isDirectory() || !libs.canWrite())
        {
            // mkdir returns false when the path already exists, so an existing but unwritable
            // folder, or a plain file in its place, also ends here with false.
            if(!libs.mkdir())
            {
                String message = "Error setup module "+name+" can't find or create or access path ("+libs.getAbsolutePath()+") to lib.";
                ClientUtils.showErrorMessageDialog(message);
                System.err.println(message);
                return result;
            }
        }
        Window waitwindow = null;
        try
        {
            waitwindow = ClientUtils.showWaitWindow(String.format("Install module %s...", name));
            String libPath = libs.getAbsolutePath();
            // The trailing separator keeps the prefix check below from matching a sibling folder
            // whose name only starts with the same text, such as lib.update2.
            String basePath = libs.getCanonicalPath() + File.separator;
            Request request = new Request();
            request.setModule(module);
            request.setAction("GetClientPacket");
            request.setAttribute("contentType", "binary");
            request.setAttribute("module_name", name);
            ZipInputStream zis = new ZipInputStream(TransferManager.getInputStream(request));
            ZipEntry ze=null;
            while((ze = zis.getNextEntry())!=null)
            {
                File target = new File(libPath+File.separator+ze.getName());
                // Each entry must resolve canonically inside the update folder; an entry like ../x
                // aborts the whole install with an IOException, and files written from earlier
                // entries stay in place.
                if(!target.getCanonicalPath().startsWith(basePath))
                {
                    zis.close();
                    throw new IOException("Invalid entry name in module packet "+name+": "+ze.getName());
                }
                // The whole entry is read into memory first, then the target file is created or
                // overwritten with it.
                byte[] jar = Utils.readByBlock(zis);
                FileOutputStream fos = new FileOutputStream(target);
                fos.write(jar);
                fos.close();
            }
            zis.close();
            // Set only after every entry in the packet has been written.
            result = true;
        }
        finally
        {
            waitwindow.dispose();
        }
        return result;
    }

    /**
     * <p>Осуществляет установку всех требуемых, в соответствии с конфигурацией, модулей.</p>
     * <p>Сообщает о факте обновления пользователю.</p>
     * <p>Перезагружает клиентское приложение, если были установлены обновления.</p>
     * <p>Сообщает о том, что обновлений нет, если таковых ещё нет и был установлен параметр <code>force</code>.
     */
    public static void performUpdate(boolean force)
    {
        // The restart path runs only when updateModules reports success.
        if(Updater.updateModules(force))
        {
            // обновление каталога instances
            if (ClientSetup.getInstance().getBoolean("shared.client.distribution", false))
            {
                try
                {
                    // An IOException while marking is shown to the user but does not stop the
                    // restart message and close below.
                    markAllAsUpdated();
                }
                catch (IOException ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }

            ClientUtils.showMessageDialog("Произошло обновление системы, необходимо перезапустить приложение.");
            BGClientBase.close(true);
        } else if(force)
        {
            // Without force, a run that installs nothing stays silent.
            ClientUtils.showMessageDialog("Обновления системы не произошло.");
        }
    }

    /**
     * Ставит маркер об обновлении в файле каждого экземпляра.
     * @throws IOException
     */
    private static void markAllAsUpdated()
        throws IOException
    {
        // Each regular file is truncated and replaced with the single character 1; subdirectories
        // are skipped.
        for (File f : new File("instances").listFiles())
        {
            if (f.isFile())
            {
                FileWriter w = new FileWriter(f, false);
                w.write("1");
                w.flush();
                w.close();
            }
        }
    }

    /**
     * Создание в папке instances файла текущего экземпляра,
     * и запуск потока, проверяющего маркер об обновлении.
     * @throws IOException
     */
    public static void addInstanceFile()
        throws IOException
    {
        // The host name is the fallback; the hardware address of the first up, non-loopback
        // interface replaces it when one is found.
        String uniqueName = InetAddress.getLocalHost().getHostName();
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
            NetworkInterface current = ifaces.nextElement();

            if ((!current.isLoopback()) && current.isUp()) {
                uniqueName = Utils.bytesToHexString(current.getHardwareAddress());
                break;
            }
        }
        final File instanceFile = new File("instances", uniqueName);
        // Deleting and recreating leaves an empty file, clearing any marker left by an earlier
        // run; deleteOnExit removes it when the JVM exits normally.
        instanceFile.delete();
        instanceFile.createNewFile();
        instanceFile.deleteOnExit();

        final Thread instanceFileListener = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing or unreadable file is skipped until the next pass, so the loop
                    // ends only when the marker is seen or an exception occurs.
                    while (true)
                    {
                        if ((instanceFile.exists()) && (instanceFile.canRead()))
                        {
                            BufferedReader reader = new BufferedReader(new FileReader(instanceFile));
                            String line = reader.readLine();
                            reader.close();
                            // Only the first line is read; it is null for the freshly created
                            // empty file, so a new instance does not trigger itself.
                            if ((line != null) && (Utils.parseBoolean(line))) {
                                restartShellFrame();
                                return;
                            }
                        }
                        Thread.sleep(10000);
                    }
                } catch (Throwable ex) {
                    // Any Throwable, including an interrupted sleep, ends the polling thread after
                    // the error is shown.
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });

        instanceFileListener.start();
    }

    /**
     * Shows the restart message, then closes the client the same way performUpdate does.
     */
    private static void restartShellFrame()
    {
        ClientUtils.showMessageDialog("Произошло обновление клиента, необходима  перезагрузка клиента.");
        BGClientBase.close(true);
    }
}
