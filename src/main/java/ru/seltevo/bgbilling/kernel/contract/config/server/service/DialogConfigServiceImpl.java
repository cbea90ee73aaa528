/*
 * Serves JSON editor dialog configurations for a module from two sources. Defaults are bundled as
 * classpath resources under the module's server package plus an editor folder, and overrides are
 * files in conf/editor/<module name>. Listing walks the bundled resource folder, whether inside a
 * jar or on disk. Reading prefers the override unless system is requested, and updating always
 * writes the override. resolveConfigFile keeps each key-derived file inside the module folder.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.service;

import jakarta.jws.WebService;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.DialogConfigService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;

/**
 * Сервис управления файлами конфигурации редактора для ЛС.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.config.common.service.DialogConfigService")
public class DialogConfigServiceImpl
    extends AbstractService
    implements DialogConfigService
{
    @Override
    public List<KeyValue> dialogConfigList(int moduleId)
        throws Exception
    {
        final BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
        // Dots become slashes across the whole name, so server package "a.b" gives resource
        // "/a/b/editor".
        final URL url = DialogConfigServiceImpl.class.getResource("/" + (bgModule.getInstalledModule().getPackageServer() + ".editor").replace(".", "/"));
        // getPath returns null for a missing resource or a scheme other than jar or file: a module
        // without bundled dialogs has none.
        Path path = getPath(url);
        return path != null ? getFileList(path) : new ArrayList<>();
    }

    @Override
    public String dialogConfigGet(int moduleId, String key, boolean system)
        throws Exception
    {
        final BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
        String data = null;

        // The key is checked against the module folder even when system is true and the file is
        // never read, so a bad key fails either way.
        File file = resolveConfigFile(new File("conf/editor/"+bgModule.getInstalledModule().getName()), key);

        // With system set, any user override is skipped and the bundled default is returned.
        if (!system)
        {
            if (file.exists())
            {
                data = new String(Files.readAllBytes(Paths.get(file.toURI())), "utf-8");
            }
        }

        if (data == null)
        {
            // если пользовательского файла конфигурации нет,
            // ищем его внутри модуля и читаем
            String fileName = bgModule.getInstalledModule().getPackageServer() + ".editor."+key;
            data = new String(Utils.readByBlock(DialogConfigServiceImpl.class.getResourceAsStream( "/" + fileName.replace(".", "/") + ".json" )), "utf-8");
        }

        return data == null ? null : data;
    }

    @Override
    public void dialogConfigUpdate(int moduleId, String key, String config)
        throws Exception
    {
        File file = new File("conf");
        File confEditor = new File(file, "editor");
        final BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);

        File moduleDir = new File(confEditor, bgModule.getInstalledModule().getName());
        // The module folder cannot exist without its parents, so this check holds exactly when the
        // module folder is missing, and mkdirs creates every missing level in one call.
        if( !file.exists() || !confEditor.exists() || !moduleDir.exists())
        {
            moduleDir.mkdirs();
        }

        // Files.write with no options creates the file or truncates and replaces an existing one.
        Files.write(resolveConfigFile(moduleDir, key).toPath(), config.getBytes("utf-8"));
    }

    /**
     * Файл конфигурации редактора по ключу внутри папки модуля
     */
    private static File resolveConfigFile(File moduleDir, String key)
        throws Exception
    {
        File file = new File(moduleDir, key + ".json");
        // Canonical paths resolve ".." and links, so key "../x" lands outside the folder and is
        // rejected. Path.startsWith compares whole name elements, so a sibling folder such as
        // "modX" does not pass for "mod".
        if (!file.getCanonicalFile().toPath().startsWith(moduleDir.getCanonicalFile().toPath()))
        {
            throw new IllegalArgumentException("Invalid config key: " + key);
        }
        return file;
    }

    /**
     * Returns a Path for a jar: or file: URL and null for a null URL or any other scheme.
     */
    public Path getPath(URL url) throws Exception
    {
        if(url != null)
        {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme()))
            {
                FileSystem fs = null;
                try
                {
                    // A jar's file system can be opened only once; newFileSystem on an already
                    // open one throws, so an existing one is looked up first.
                    fs = FileSystems.getFileSystem(uri);
                }
                catch ( Exception ex)
                {
                    // файловая система архива ещё не открыта, ниже создаём новую
                }

                if (fs == null)
                {
                    fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
                String urlString = url.toString();
                // For "jar:file:/m.jar!/a/b/editor" the part after '!' is "/a/b/editor", the
                // folder inside the archive.
                return fs.getPath(urlString.substring(urlString.indexOf('!') + 1));
            }
            else if ("file".equals(uri.getScheme()))
            {
                return Paths.get(uri);
            }
        }
        return null;
    }

    /**
     * Получить список json-файлов в папке
     */
    private List<KeyValue> getFileList(Path dirPath)
            throws Exception
    {
        List<KeyValue> files = new ArrayList<>();
        try( Stream<Path> stream = Files.walk(dirPath))
        {
            // The length plus one skips the root folder and the separator after it, giving paths
            // relative to the root.
            int dirPathLen = dirPath.toString().length();

            stream.forEach(path -> {

                if(Files.isRegularFile(path))
                {
                    if(path.toString().endsWith(".json"))
                    {
                        String key = path.toString().substring(dirPathLen+1);
                        // For relative path "c/d.json" the key is "c.d" (slashes to dots, the five
                        // characters of ".json" dropped), and the title is "c: d.json", with only
                        // the first slash replaced.
                        files.add(new KeyValue(key.replace('/', '.').substring(0, key.length()-5),key.replaceFirst("\\/",": ")));
                    }
                }
            });
        }

        return files;
    }
}
