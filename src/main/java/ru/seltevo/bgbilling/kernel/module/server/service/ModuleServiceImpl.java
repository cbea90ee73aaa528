/*
 * Implements the module web service on top of ModuleCache, ModuleManager, ServiceDao and the
 * context's Service directory, publishing ModulesChangedEvent or ServicesChangedEvent after commit
 * whenever modules or services change. Component packages are fetched over HTTP from a base URL in
 * setup, joined with a version and set parsed once from the bundled /data/files.dat, and unpacked
 * under the billing root. Client module packets are served as a zip, built from jars under
 * client.jars when that folder has the module, otherwise read from the installed_modules table.
 * Reinstalling a component flags its update file and clears installer hashes for it and its
 * instances.
 */
package ru.seltevo.bgbilling.kernel.module.server.service;

import seltevo.billing.server.contract.bean.ContractModuleManager;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.bean.ServiceDao;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.module.server.event.ServicesChangedEvent;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.server.installer.InstallerModule;
import ru.seltevo.bgbilling.server.installer.ScanUtils;
import ru.seltevo.common.Utils;

@WebService(endpointInterface="ru.seltevo.bgbilling.kernel.module.common.service.ModuleService")
public class ModuleServiceImpl
    extends AbstractService
    implements ModuleService
{
    /**
     * Filled lazily by getVersion and getVersionSet; if /data/files.dat is missing or lacks the
     * matching line they stay null, so every later call tries loading again.
     */
    private String version = null, versionSet = null;

    @Override
    public int moduleAdd(String module, String title) throws Exception {
        // Only a component already known to the cache can get a new module instance; an unknown
        // name fails before any database work.
        BGInstalledModule installedModule = ModuleCache.getInstance().getInstalledModule(module);
        if(installedModule == null){
            throw new BGMessageException("Модуль " + module + " не найден!");
        }

        int result = new ModuleManager(getConnection()).addModule(installedModule, title, userId);

        TaskCache.getInstance().reloadTasks();

        // Published only after the transaction commits, so listeners never react to a module that
        // a rollback removed.
        context.publishAfterCommit(new ModulesChangedEvent(userId));

        return result;
    }

    @Override
    public void moduleUpdate(BGModule module) throws Exception {
        // Only a positive id can name a stored module; zero or negative ids are rejected before
        // the manager is called.
        if(module.getId() <= 0){
            throw new BGIllegalArgumentException();
        }

        new ModuleManager(getConnection()).updateModule(module);

        context.publishAfterCommit(new ModulesChangedEvent(userId));
    }

    /**
     * Удаляет модуль, только если в нём нет услуг.
     */
    @Override
    public void moduleDelete(int id) throws Exception {
        ModuleCache cache = ModuleCache.getInstance();
        // The services check runs before the existence lookup, so an id that still has services
        // gets the services message rather than the not-found one.
        if(cache.getModuleServicesList(id).size() > 0)
        {
            throw new BGMessageException("Невозможно удалить модуль содержащий услуги.");
        }
        BGModule module = cache.getModule(id);

        if(module == null) {
            throw new BGMessageException( "Не найден модуль с кодом: " + id );
        }

        new ModuleManager(getConnection()).deleteModule(module.getInstalledModule(), id);

        context.publishAfterCommit(new ModulesChangedEvent(userId));
    }

    @Override
    public List<BGModule> moduleList() throws Exception {
        return ModuleCache.getInstance().getModulesList();
    }

    @Override
    public List<BGModule> moduleByNameList(String name) throws Exception {
        return ModuleCache.getInstance().getModulesList(name);
    }

    @Override
    public List<BGInstalledModule> installedModuleList() throws Exception {
        // Both installed lists split the same cached list by ComponentType; an entry of any other
        // type appears in neither.
        return ModuleCache.getInstance().getInstalledModulesList().stream()
                .filter(n -> n.getType() == ComponentType.MODULE).toList();
    }

    @Override
    public List<BGInstalledModule> installedPluginList() throws Exception {
        return ModuleCache.getInstance().getInstalledModulesList().stream()
                .filter(n -> n.getType() == ComponentType.PLUGIN).toList();
    }

    @Override
    public Set<Integer> contractModuleIds(int contractId) throws Exception {
        return new ContractModuleManager(getConnection()).getContractModuleSet(contractId);
    }

    @Override
    public List<BGModule> contractModules(int contractId) throws Exception {
        return new ContractModuleManager(getConnection()).getContractModules(contractId);
    }

    @Override
    public List<BGInstalledModule> installedClientModuleList() throws Exception {
        List<BGInstalledModule> result = new ArrayList<>();

        // Built from a fresh scan through ScanUtils, not from ModuleCache; each scanned entry
        // becomes a new bean with title, package name and build.
        for(ScanUtils.ModuleInfo mi : new ScanUtils(getConnection()).getModulesInfo(null)){
            BGInstalledModule module = new BGInstalledModule();
            module.setTitle(mi.name);
            module.setName(mi.packetName);
            module.setBuild(mi.build);
            module.setName(mi.packetName);

            result.add(module);
        }

        return result;
    }

    /**
     * Отдается клиенту скомпилированый модуль.
     *
     * @param name - имя пакета модуля
     * @param result - объект для возврата результата
     * @throws Exception - в случае ошибки
     */
    @Override
    public void installedClientModulePacketGet(final String name, final Holder<DataHandler> result) throws Exception {

        if(Utils.isBlankString(name)){
            throw new BGIllegalArgumentException();
        }

        // The whole archive is assembled in memory before being handed to the client; the capacity
        // only presizes the buffer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100000);

        //создание zip архива если развертывание идёт из исходников и в папке client.jars есть файлы с расш. jar
        boolean fl = false;
        File clientJarDir = new File("client.jars");
        if(clientJarDir.exists()){
            File nameJarDir = new File(clientJarDir, name);
            // The folder is used only when it resolves strictly inside client.jars; a name such as
            // "../x" canonicalizes outside, so the code falls back to the database.
            if(nameJarDir.exists() && isWithinDir(clientJarDir, nameJarDir)){
                ZipOutputStream zipOutputStream = new ZipOutputStream(baos);

                // Only files ending in .jar become entries, stored flat under their own file
                // names; subfolders are not walked.
                for(String jarName : nameJarDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(final File dir, final String name) {
                        return name != null && name.endsWith(".jar");
                    }
                })){

                    ZipEntry zipEntry = new ZipEntry(jarName );
                    zipEntry.setTime(System.currentTimeMillis());
                    zipOutputStream.putNextEntry(zipEntry);

                    ByteBuffer buffer = ByteBuffer.allocate(1024);

                    FileInputStream fileInputStream = new FileInputStream(new File(nameJarDir, jarName));
                    FileChannel jarFileChannel = fileInputStream.getChannel();

                    int count;
                    // Each read fills at most 1024 bytes; flip and clear reset the buffer so
                    // array() from index 0 holds exactly count bytes, e.g. a 2500-byte jar is
                    // written as 1024, 1024 and 452.
                    while ((count = jarFileChannel.read(buffer)) != -1) {
                        buffer.flip();
                        zipOutputStream.write(buffer.array(), 0, count);
                        buffer.clear();
                    }
                    jarFileChannel.close();
                    fileInputStream.close();

                    zipOutputStream.closeEntry();
                }
                zipOutputStream.flush();
                zipOutputStream.close();
                // Marks that the folder supplied the archive; it stays false when client.jars or
                // the named subfolder is absent or outside, which selects the database branch.
                fl = true;
            }
        }

        // If no row matches or client_zip is null, nothing is written and the client receives an
        // empty stream still named name.zip.
        if(!fl){//получение из базы zip если развертывание не из исходников
            String query = "SELECT client_zip FROM installed_modules WHERE name=?";
            try(PreparedStatement ps = getConnection().prepareStatement(query)) {
                ps.setString(1, name);
                try(ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        byte[] data = rs.getBytes(1);
                        if( data != null) {
                            OutputStream out = baos;
                            out.write(data);
                            out.flush();
                            out.close();
                        }
                    }
                }
            }
        }

        // One stream is created over a snapshot of the bytes, and the data source below returns
        // that same stream on every call.
        final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

        result.value = new DataHandler( new DataSource() {
            @Override
            public String getContentType() {
                return "application/octet-stream";
            }
            
            @Override
            public InputStream getInputStream() throws IOException {
                return bais;
            }

            @Override
            public String getName() {
                return name + ".zip";
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return null;
            }
        });
    }

    @Override
    public void componentInstall(String zipName) throws Exception {
        if (zipName == null) {
            throw new BGMessageException("zipName == null");
        }
        // при запуске из IDE распаковываются только компоненты
        URL libServerDirURL = ModuleServiceImpl.class.getResource("/lib/server");
        // No /lib/server on the classpath is taken as a run from the IDE, in which case only
        // entries under components are unpacked.
        boolean ide = libServerDirURL == null;

        final HttpClient client = HttpClient.newHttpClient();

        // The address is the component.download.url setup value (or its default) followed by
        // version, "/sets/", set and the zip name, e.g. version 8.0 and set 3 give base +
        // "8.0/sets/3/" + zipName.
        final HttpRequest request = HttpRequest.newBuilder(
                URI.create(getSetup().get("component.download.url", "https://downloads.example/download/") + getVersion() + "/sets/" + getVersionSet() + "/" + zipName))
                .header("accept", "application/zip")
                .build();

        try (final InputStream inputStream = client.send(
                request,
                HttpResponse.BodyHandlers.ofInputStream()).body();
             final ZipInputStream zipIn = new ZipInputStream(inputStream);
        ){
            URL billingRootDirURL = ModuleServiceImpl.class.getResource("/lib");
            if(billingRootDirURL != null){
                // Files land relative to the parent of the /lib resource directory; if /lib is not
                // found, the downloaded body is not unpacked at all.
                Path billingRootDirPath = Paths.get(billingRootDirURL.toURI()).getParent().normalize();
                ZipEntry entry = zipIn.getNextEntry();
                while (entry != null) {
                    if(!ide || entry.getName().startsWith("components")) {
                        // normalize collapses ".." segments, so an entry like "../x" resolves
                        // outside the root and fails the startsWith check below.
                        Path path = billingRootDirPath.resolve(entry.getName()).normalize();
                        // записи, выходящие за пределы корневого каталога, пропускаются
                        if (path.startsWith(billingRootDirPath)) {
                            if (entry.isDirectory()) {
                                Files.createDirectories(path);
                            } else {
                                // Copies the current entry up to its end; the parent folder must
                                // already exist, so the archive is expected to list folder entries
                                // before their files.
                                Files.copy(zipIn, path, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                    // Closing the entry skips any unread data of filtered-out entries so the next
                    // header is read from the right place.
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                }
            }
        }
    }

    @Override
    public void componentUninstall(String name) throws Exception {
        final BGInstalledModule installedModule = ModuleCache.getInstance().getInstalledModule(name);
        if(installedModule != null){
            final ModuleManager moduleManager = new ModuleManager(getConnection());
            // Instances are looked up by the component's name; only when none exist is the
            // component deleted.
            List<BGModule> modules = moduleManager.getModules(installedModule.getName());
            if(modules.isEmpty()) {
                moduleManager.deleteInstalledComponent(name);
                // Published at once through EventProcessor, not after commit, with user 0 and the
                // extra flag set.
                EventProcessor.getInstance().publish(new ModulesChangedEvent(0, true));
                return;
            }
            StringBuffer buf = new StringBuffer();
            // Titles are joined with ", ", so instances titled A and B give "A, B" in the message.
            modules.forEach(m -> buf.append(buf.length() > 0 ? ", " : "").append(m.getTitle()));
            throw new BGMessageException(String.format("Удаление не доступно. Есть экземпляры модуля (%s), необходимо сначала удалить их", buf.toString()));
        }
        // An unknown name also ends in an exception, so the caller either gets a removal or an
        // error.
        throw new BGMessageException("installedModule == null");
    }

    @Override
    public List<String> componentAvailable() throws Exception {
        final List<String> components = new ArrayList<>();
        List<BGInstalledModule> list = ModuleCache.getInstance().getInstalledModulesList();

        final HttpClient client = HttpClient.newHttpClient();

        final HttpRequest request = HttpRequest.newBuilder(
                URI.create(getSetup().get("component.download.url", "https://downloads.example/download/") + getVersion() + "/sets/" + getVersionSet() + "/files.dat"))
                .header("accept", "plain/text")
                .build();

        // For each line of the remote files.dat, the first tab-separated field, stripped of a
        // leading "name:", is compared with installed names; e.g. "name:foo\t..." is checked as
        // foo, and unmatched lines are returned whole.
        client.send(request, HttpResponse.BodyHandlers.ofLines()).body()
                .forEach(l -> {
                    String name = l.split("\t")[0];
                    if(name.startsWith("name:")) {
                        name = name.substring(5);
                    }

                    String nameFinal = name;
                    if(!list.stream().anyMatch(c -> c.getName().equals(nameFinal))) {
                        components.add(l);
                    }
                });

        return components;
    }

    @Override
    public void componentReinstall(int id) throws Exception {
        ModuleCache moduleCache = ModuleCache.getInstance();
        BGInstalledModule bgInstalledModule = moduleCache.getInstalledModulesList().stream()
                .filter(a -> a.getId() == id).findAny().orElse(null);
        // An unknown id returns quietly without touching files or hashes.
        if(bgInstalledModule == null){
            return;
        }

        boolean plugin = ComponentType.PLUGIN == bgInstalledModule.getType();

        // Resolved against the process working folder, not the billing root used by
        // componentInstall.
        Path path = Paths.get("./components");
        if (Files.exists(path)) {

            // у плагина в имени каталога берем только последний сегмент имени
            String componentName = bgInstalledModule.getName();
            if(plugin) {
                String[] tokens = componentName.split("\\.");
                // A plugin's folder uses only the last dotted segment, e.g. a.b.c becomes c.
                componentName = tokens[tokens.length - 1];
            }

            Path updatePath = Paths.get(path.toString(), componentName, "update");
            // Only an existing regular update file is overwritten with true; a write failure is
            // printed and does not stop the hash clearing below.
            if (Files.exists(updatePath) && Files.isRegularFile(updatePath)) {
                try {
                    Files.writeString(updatePath, "true");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        for(BGModule bgModule : moduleCache.getModulesList()){
            // для экземпляров этого компонента сбрасываем хэш
            if(bgModule.getInstalledModule().getId() == id){
                // Hashes of every instance of this component are cleared; for a MODULE the key is
                // "m" plus the instance id, e.g. m12, otherwise the bare id.
                InstallerModule.clearHashById((ComponentType.MODULE == bgInstalledModule.getType() ? "m" : "") + bgModule.getId());
            }
        }
        // если это плагин то хэш сбрасываем непосредственно у плагина
        if(plugin) {
            // A plugin's own hash is keyed by the installed component's id without prefix.
            InstallerModule.clearHashById(String.valueOf(bgInstalledModule.getId()));
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; equality is excluded, so a
     * name that resolves to client.jars itself is refused.
     */
    private static boolean isWithinDir(final File baseDir, final File file) throws IOException {
        Path base = baseDir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Loaded on first use; the loader sets both fields in one pass, so the first call of either
     * getter fills both.
     */
    private String getVersion() throws Exception {
        if (version == null) {
            loadVesionInfo();
        }
        return version;
    }

    private String getVersionSet() throws Exception {
        if (versionSet == null) {
            loadVesionInfo();
        }
        return versionSet;
    }

    /**
     * Lines starting with version: or set: set the fields with the prefix cut off; if a prefix
     * repeats, the last such line wins.
     */
    private void loadVesionInfo() throws Exception {
        URL filesDatURL = ModuleServiceImpl.class.getResource( "/data/files.dat");
        if (filesDatURL != null) {
            Files.lines(Paths.get(filesDatURL.toURI()))
                    .forEach(l -> {
                        if (l.startsWith("version:")) {
                            version = l.substring(8);
                        } else if (l.startsWith("set:")) {
                            versionSet = l.substring(4);
                        }
                    });
        }
    }

    @Override
    public List<Service> moduleServiceList(int moduleId) throws Exception {
        return ModuleCache.getInstance().getModuleServicesList(moduleId);
    }

    @Override
    public List<Service> moduleUsedServiceList(int moduleId) throws Exception {
        return ModuleCache.getInstance().getModuleUsedServicesList(moduleId);
    }

    @Override
    public List<Service> serviceList(int moduleId) throws Exception {
        // A positive module id reads through a ServiceDao closed by the try block; otherwise the
        // Service directory's list is returned.
        if (moduleId > 0) {
            try (ServiceDao serviceDao = new ServiceDao(getConnection())) {
                return serviceDao.list(moduleId);
            }
        }
        return context.getDirectory(Service.class, 0).list();
    }
    
    @Override
    public Service serviceGet(int serviceId) throws Exception {
        return context.getDirectory(Service.class, 0).get(serviceId);
    }

    @Override
    public int serviceUpdate(Service service) throws Exception {
        // Goes through the directory, then announces the change to listeners after commit.
        context.getDirectory(Service.class, 0).update(service);
        
        context.publishAfterCommit(new ServicesChangedEvent(userId));

        // The id is read from the bean after the update, so whatever id the directory left in it
        // is returned.
        return service.getId();
    }
    
    @Override
    public void serviceDelete(int id) throws Exception {
        // Deletion goes through the same directory, then publishes ServicesChangedEvent after
        // commit just as an update does.
        context.getDirectory(Service.class, 0).delete(id);

        context.publishAfterCommit(new ServicesChangedEvent(userId));
    }
}
