/*
 * Serves an icon file from the webroot/img directory to an HTTP client, taking the file's relative
 * path from the bgbilling-handler request header. It sets a binary content type and a
 * Base64-encoded info header holding an empty JSON object. It then writes the whole file to the
 * response stream.
 */
package ru.seltevo.bgbilling.kernel.file.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.io.Base64;

public class FileUtils {
    public void downloadWebIconFile(HttpServletRequest request, HttpServletResponse response) throws BGException {
        // The text after the fixed prefix is the relative path. For example,
        // "kernel/0/downloadWebIconFile/a/b.png" gives "a/b.png" and webroot/img/a/b.png. An
        // absent header makes getHeader return null and substring throw.
        String iconPath = request.getHeader("bgbilling-handler")
                .substring("kernel/0/downloadWebIconFile/".length());
        Path path = Paths.get("webroot/img", iconPath);
        System.out.println(iconPath + " - " + path);
        JSONObject serverFileJson = new JSONObject();
        //TODO Какой тип контента лучше ставить чтобы клиент понял что это иконка для js бибилинга
        response.setContentType("application/octet-stream");
        response.setHeader("bgbilling-file-info", Base64.encodeUTF8(serverFileJson.toString()));
        try {
            // paths leaving the icon directory are treated as missing
            if (!path.normalize().startsWith(Paths.get("webroot/img")) || Files.notExists(path)) {
                throw new BGException("Ошибка поиска файла сервером (2).", new FileNotFoundException());
            }
            // The whole file is loaded into memory before it is written.
            response.getOutputStream().write(Files.readAllBytes(path));
        } catch (IOException e) {
            // Read and write failures are only printed, so the method returns normally.
            e.printStackTrace();
        }
    }
}
