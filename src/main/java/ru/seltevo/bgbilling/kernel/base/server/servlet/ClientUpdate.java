/*
 * Answers client and application update requests on one URL, choosing the branch in doPost by
 * which parameters are present, checked in a fixed order. A user name, from a parameter or a Basic
 * header, gets a text reply with the auth result, the client version, the client library list with
 * hashes, runner versions and the billing version. Runner downloads, application library and file
 * lists, file downloads, the files.dat text and bare client library downloads each have their own
 * branch. init must run first: it takes Setup, touches the client library cache and loads the user
 * map that authentication reads. Any exception in doPost ends as a plain-text error body.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import seltevo.billing.common.VersionInfo;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.kernel.update.server.LibInfo;
import ru.seltevo.bgbilling.kernel.update.server.LibInfoUtil;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.logging.BGNestedContext;

/**
 * Сервлет обновление клиентских библиотек.
 */
@WebServlet(name = "ClientUpdate", urlPatterns = { "/clientUpdate/*" })
public class ClientUpdate extends HttpServlet {

    // Название userName
    private static final String USER_NAME = "userName";
    // Название userPassword
    private static final String USER_PASSWORD = "userPassword";
    // Название action
    private static final String ACTION = "action";
    // Название libName
    private static final String LIB_NAME = "libName";
    // Кодировка UTF-8
    private static final String UTF_8 = "UTF-8";
    // Тип запроса
    private static final String APP_TYPE = "appsType";

    // Filled in init and passed to ServletUtils.getIpFromHeader when authentication failures are
    // logged.
    private Setup setup = null;

    private final Logger logger = LoggerFactory.getLogger(ClientUpdate.class);

    /**
     * Инициализация сервлета.
     */
    @Override
    public void init() throws ServletException {
        super.init();

        BGNestedContext.push("apps_update");

        logger.info("init()");
        setup = Setup.getSetup();
        // The returned map is ignored here, so this call only runs the lookup once during startup.
        LibInfoUtil.getClientLibInfos();
        // Login lookups in doPost go through UserMap, so it is loaded before any request is
        // served.
        UserMap.initUserMap();
    }

    /** Поддержка метода GET */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST are handled the same way, so every branch below works with query-string
        // parameters as well.
        doPost(request, response);
    }

    /** Поддержка метода POST */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String userName = request.getParameter( USER_NAME );
        String userPassword = request.getParameter( USER_PASSWORD );
        String authorization = request.getHeader("Authorization");
        // Credentials in the header replace the userName and userPassword parameters, but only
        // when the decoded text contains a colon.
        if(authorization != null && authorization.startsWith("Basic ")){
            authorization = authorization.substring("Basic ".length()).trim();
            String unencoded = Base64.decodeUTF8(authorization);
            // пароль может содержать ':'
            String userPass[] = unencoded.split(":", 2);
            // Without a colon the split gives one element, so the values taken from the parameters
            // stay in use.
            if(userPass.length > 1){
                try{
                    userName = userPass[0];
                    userPassword = userPass[1];
                }catch (Exception e){}
            }
        }

        String appsType = request.getParameter(APP_TYPE);

        String[] libNames = request.getParameterValues( LIB_NAME );

        try {
            // A user name wins over every other branch, so a request that carries credentials
            // never downloads anything.
            if( userName != null ) {
                // auth turns to "Ok" only when the password matches; for an unknown login message
                // stays null and the not-found text is built below.
                String auth = "Error";
                String message = null;
                boolean needChangePassword = false;
                boolean disableSavePassword = false;

                User user = UserMap.getUserByLogin(userName);
                if(user != null) {
                    if(user.equalsPasswordPlainText(userPassword)) {
                        auth = "Ok";

                        // возможно нужно сменить пароль
                        String newUserPassword = request.getParameter("newUserPassword");
                        // The new password is saved only when the flag is set and one is sent; if
                        // saving fails the error is logged, the cached user keeps the old password
                        // and flag, and the reply still says "Ok".
                        if (user.isNeedChangePassword() && newUserPassword != null) {
                            // The stored form is kept and later restored with setPassword, not
                            // setPasswordPlainText, so the rollback does not hash it again.
                            String oldPassword = user.getPassword();
                            user.setPasswordPlainText(newUserPassword);
                            user.setNeedChangePassword(false);

                            // Tells a failure before the database update from one after it, such
                            // as in initUserMap or while closing the connection; only the first
                            // case rolls back, because in the second the database already has the
                            // new password.
                            boolean updated = false;
                            try (Connection connection = Setup.getSetup().getDBConnectionFromPool()) {
                                new UserManager(connection).update(user);
                                updated = true;
                                UserMap.initUserMap(connection);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                if (!updated) {
                                    user.setPassword(oldPassword);
                                    user.setNeedChangePassword(true);
                                }
                            }
                        }

                        // Read after any change attempt, so the reply shows the flag as it stands
                        // now: false after a successful save, true after a rolled-back one.
                        needChangePassword = user.isNeedChangePassword();
                        disableSavePassword = user.isDisableSavePassword();
                    }
                    else {
                        message = String.format("%s [%s] Ошибка аутентификации, неправильный пароль", userName, ServletUtils.getIpFromHeader(request, setup));
                    }
                }

                if("Error".equals(auth)) {
                    if (message == null) {
                        message = String.format("%s [%s] Ошибка аутентификации, пользователь не найден", userName, ServletUtils.getIpFromHeader(request, setup));
                    }

                    logger.warn(message);
                }

                // The body is lines of key=value; disable.save.password comes before auth, and
                // need.change.password comes after it.
                response.setContentType("text/plain;charset=UTF-8");
                try (OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8)) {
                    if(disableSavePassword){
                        writer.write("disable.save.password=true\n");
                    }

                    writer.write("auth=" + auth + "\n");

                    if(needChangePassword){
                        writer.write("need.change.password=true\n");
                    }

                    // The version and the lib lines, each holding name TAB hash, are sent only to
                    // an authenticated user; the runner and billing lines below are written in
                    // both cases.
                    if("Ok".equals(auth)) {
                        writer.write("version=" + Setup.getSetup().get("bg.client.version") + "\n");

                        for(LibInfo libInfo : LibInfoUtil.getClientLibInfos().values()) {
                            writer.write("lib=" +  libInfo.getName() + "\t" + libInfo.getHash() + "\n");
                        }
                    }

                    // The runner directory is found as the system classpath resource "runner".
                    // Only files named runner_ count, and characters 7 to 16 of the name are
                    // reported; for example, "runner_0123456789.jar" gives
                    // runner.version=0123456789. Any exception, such as a missing resource or a
                    // shorter name, is swallowed, and the runner lines written up to that point
                    // stay.
                    try {
                        URI runnerDir = ClassLoader.getSystemResource("runner").toURI();
                        File libsDir = new File(runnerDir);

                        if( libsDir.exists() && libsDir.isDirectory() ) {
                            for(File file : libsDir.listFiles()){
                                if( ! file.isFile() || ! file.getName().startsWith("runner_") ){
                                    continue;
                                }
                                writer.write("runner.version=" +  file.getName().substring(7, 17) + "\n");
                            }
                        }
                    } catch (Exception e) {}

                    // Written after the runner lines, whatever the auth result.
                    VersionInfo vi = VersionInfo.getVersionInfo("~");
                    writer.write("billing.version=" + vi.getVersion() + "\n");

                    writer.flush();
                }
            } else if(Boolean.valueOf(request.getParameter("updateRunner"))) {
                response.setContentType("application/octet-stream");
                // Binary stream of records: for each runner file, 8 bytes of version taken from
                // the name, 8 bytes of length, then the file contents.
                OutputStream outputStream = response.getOutputStream();

                try {
                    URI runnerDir = ClassLoader.getSystemResource("runner").toURI();
                    File libsDir = new File(runnerDir);

                    if( libsDir.exists() && libsDir.isDirectory() ) {
                        for(File file : libsDir.listFiles()){
                            if( ! file.isFile() || ! file.getName().startsWith("runner_") ){
                                continue;
                            }
                            try (FileInputStream inputStream = new FileInputStream(file)) {
                                // The same ten characters as in the version line, parsed as a
                                // long; "runner_0000000042.jar" gives 42, written in big-endian
                                // order.
                                outputStream.write( longToBytes(Long.parseLong(file.getName().substring(7, 17))) );
                                outputStream.write( longToBytes(file.length()) );
                                Utils.flush(inputStream, outputStream);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Records already written stay in the response, and the client gets no error
                    // text, only a log entry.
                    logger.error("error process update runner lib (updateRunner)", e);
                }
            } else if("getAppsLibInfos".equals( request.getParameter( ACTION ))) {
                // A blank or unknown appsType throws BGException, which the outer catch turns into
                // an error body.
                checkAppsType(appsType);

                // null when no list is registered for this type; the reply is then an empty text
                // body.
                List<LibInfo> libInfos = LibInfoUtil.getAppsLibInfos().get(appsType);
                if (libInfos != null) {
                    // Missing hashes are resolved from the jar files on disk only when at least
                    // one entry has none. The file and hash set here stay on these LibInfo
                    // objects.
                    if (libInfos.stream().anyMatch(e -> e.getHash() == null)) {
                        try {
                            // папка с lib берётся из свойства lib.dir, иначе - корень classpath
                            final String libDir = System.getProperty("lib.dir");
                            // lib.dir, when set, replaces the classpath root as the base for the
                            // lib subfolders.
                            final File dir = (libDir == null) ? new File(
                                    ClientUpdate.class.getResource("/").toURI()
                            ) : new File(
                                    libDir
                            );

                            List<File> files = new ArrayList<>();
                            // Folders are added in this order, and that order decides which jar
                            // wins when several match the same library name.
                            files.addAll(Arrays.asList(new File(dir, "lib" + File.separatorChar +"apps").listFiles()));
                            files.addAll(Arrays.asList(new File(dir, "lib" + File.separatorChar +"common").listFiles()));
                            files.addAll(Arrays.asList(new File(dir, "lib" + File.separatorChar +"server").listFiles()));
                            files.addAll(Arrays.asList(new File(dir, "lib" + File.separatorChar + "ext" + File.separatorChar + "common").listFiles()));
                            files.addAll(Arrays.asList(new File(dir, "lib" + File.separatorChar + "ext" + File.separatorChar + "server").listFiles()));

                            for (LibInfo libInfo : libInfos) {
                                for (File file : files) {
                                    String fileName = file.getName();
                                    // A jar matches when its name is the library name followed by
                                    // '-' or '.'; for the name "core", both "core-1.2.jar" and
                                    // "core.jar" match, but "corex.jar" does not. The first match
                                    // in the list above is used.
                                    if (fileName.endsWith(".jar") &&
                                            (fileName.startsWith(libInfo.getName() + "-") || fileName.startsWith(libInfo.getName() + "."))) {
                                        libInfo.setFile(file);
                                        libInfo.setHash(LibInfoUtil.sha256Hex(file.getPath()));
                                        break;
                                    }
                                }
                            }
                        } catch (URISyntaxException e) {
                            // On a bad classpath URI the list is dropped, so the reply is empty
                            // and no missing-file report is logged.
                            libInfos = null;
                        }

                        // Names still without a hash after the scan are logged together in one
                        // block, one name per line.
                        if (libInfos != null) {
                            StringBuffer buffer = new StringBuffer();
                            libInfos.forEach(e -> {
                                if (e.getHash() == null) {
                                    buffer.append(e.getName()).append("\n");
                                }
                            });
                            if (buffer.length() > 0) {
                                logger.error("######################## НЕ НАЙДЕНЫ ФАЙЛЫ БИБЛИОТЕК ########################\n" + buffer.toString() + "############################################################################");
                            }
                        }
                    }
                }

                response.setContentType("text/plain;charset=UTF-8");
                try (OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8)) {
                    if (libInfos != null) {
                        for (LibInfo libInfo : libInfos) {
                            // Each line is type TAB name TAB hash; a blank hash is replaced by the
                            // placeholder text, so the line keeps three columns.
                            writer.write(libInfo.getType() + "\t" + libInfo.getName() + "\t" + Utils.maskBlank(libInfo.getHash(), "ОТСУТСТВУЕТ НА СЕРВЕРЕ" ) + "\n");
                        }
                    }
                    writer.flush();
                }
            } else if(Boolean.valueOf(request.getParameter("updateFilesDat"))) {
                response.setContentType("text/plain;charset=UTF-8");
                try (OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8)) {
                    // The path is relative to the working directory, and the whole file is sent as
                    // one string.
                    writer.write(Files.readString(Paths.get("data", "files.dat")));
                    writer.flush();
                }
            } else if("getAppsLibs".equals( request.getParameter( ACTION ))) {
                checkAppsType(appsType);

                if( libNames != null ) {
                    // получение информации о библиотеках, разрешенных к передаче клиенту
                    Map<String, LibInfo> libInfoMap = new HashMap<>();
                    // Keys have the form type*name; for example, type "X" with name "core" gives
                    // "X*core", so the client must send libName values in that form.
                    LibInfoUtil.getAppsLibInfos().get(appsType).forEach(e -> libInfoMap.put(e.getType() + "*" + e.getName(), e));

                    response.setContentType("application/octet-stream");
                    try (OutputStream outputStream = response.getOutputStream()) {
                        for (String libName : libNames) {
                            // Names not in this appsType's list are skipped, so only registered
                            // libraries can be requested.
                            if (libInfoMap.containsKey(libName)) {
                                LibInfo libInfo = libInfoMap.get(libName);
                                // Entries with no hash, meaning no file was found, are skipped
                                // without any marker in the stream.
                                if (libInfo.getHash() != null) {
                                    libInfo.serializeLib(outputStream);
                                }
                            }
                        }
                        outputStream.flush();
                    }
                }
            } else if("getAppsFilesInfos".equals( request.getParameter( ACTION ))) {
                checkAppsType(appsType);

                List<LibInfo> libInfos = LibInfoUtil.getAppsFilesInfos().get(appsType);

                response.setContentType("text/plain;charset=UTF-8");
                try (OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8)) {
                    if (libInfos != null) {
                        for (LibInfo libInfo : libInfos) {
                            // Same layout as the library list, with a fourth column holding the
                            // target folder, or empty when blank.
                            writer.write(libInfo.getType() + "\t" + libInfo.getName() + "\t" + Utils.maskBlank(libInfo.getHash(), "ОТСУТСТВУЕТ НА СЕРВЕРЕ" ) + "\t" + Utils.maskBlank(libInfo.getToDir(), "") + "\n");
                        }
                    }
                    writer.flush();
                }
            } else if("getAppsFiles".equals( request.getParameter( ACTION ))) {
                checkAppsType(appsType);

                if( libNames != null ) {
                    // получение информации о файлах, разрешенных к передаче клиенту
                    Map<String, LibInfo> libInfoMap = new HashMap<>();
                    LibInfoUtil.getAppsFilesInfos().get(appsType).forEach(e -> libInfoMap.put(e.getType() + "*" + e.getName(), e));

                    response.setContentType("application/octet-stream");
                    try (OutputStream outputStream = response.getOutputStream()) {
                        for (String libName : libNames) {
                            if (libInfoMap.containsKey(libName)) {
                                LibInfo libInfo = libInfoMap.get(libName);
                                // Unlike the library branch, entries are sent without any hash
                                // check.
                                libInfo.serializeLib(outputStream);
                            }
                        }
                        outputStream.flush();
                    }
                }
            } else if( libNames != null ) {
                response.setContentType("application/octet-stream");
                try (OutputStream outputStream = response.getOutputStream()) {
                    for (String libName : libNames) {
                        LibInfo libInfo = LibInfoUtil.getClientLibInfos().get(libName);
                        if( libInfo != null ){
                            byte[] bytes = libName.getBytes(UTF_8);
                            // OutputStream.write(int) sends only the low 8 bits, so the name
                            // length and the hash length each take one byte, while the file length
                            // below takes eight.
                            outputStream.write( bytes.length );
                            outputStream.write( bytes );

                            bytes = libInfo.getHash().getBytes(UTF_8);
                            outputStream.write( bytes.length );
                            outputStream.write( bytes );

                            byte[] fileBytes = Files.readAllBytes(libInfo.getFile().toPath());
                            outputStream.write(longToBytes(fileBytes.length));
                            outputStream.write(fileBytes);
                        }
                    }
                    outputStream.flush();
                }
            }
        } catch (Exception ex) {
            // Any failure becomes the text "ошибка: " plus the exception; output already written
            // by a branch stays in front of it.
            writeError(response, "ошибка: " + ex.toString());
        }
    }

    // Rejects a blank value and a value not listed by LibInfoUtil.getAppsTypes, each with its own
    // message.
    private void checkAppsType(String appsType) throws Exception {
        if (Utils.isBlankString(appsType)) {
            throw new BGException("Ошибка при получении параметра appsType, проверьте конфигурацию приложения");
        }
        if (!LibInfoUtil.getAppsTypes().contains(appsType)) {
            throw new BGException("Неизвестное значение параметра appsType, проверьте конфигурацию приложения");
        }
    }

    /**
     * Вывод сообщения об ошибке в виде текста.
     *
     * @param text текст ошибки
     */
    private void writeError(HttpServletResponse response, String text) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        // The writer is closed along with the response stream, so nothing else can be written
        // after this.
        try (OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8)) {
            writer.write(text);
            writer.flush();
        }
    }

    // ByteBuffer is big-endian by default, so 1 becomes seven zero bytes followed by 0x01.
    private byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }
}
