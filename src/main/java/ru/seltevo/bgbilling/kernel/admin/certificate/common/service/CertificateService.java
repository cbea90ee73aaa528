package ru.seltevo.bgbilling.kernel.admin.certificate.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.AliasEntry;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.CertificateHolder;

/**
 * Сертификаты и ключи сервера в хранилище keystore.p12 (PKCS12).
 */
@WebService
public interface CertificateService
{
    /** true, если файл хранилища есть и открывается. */
    @WebMethod
    boolean checkKeystore()
        throws Exception;

    /** Создаёт пустое хранилище; true при успехе. */
    @WebMethod
    boolean createKeystore()
        throws Exception;

    @WebMethod
    List<AliasEntry> aliasEntryList()
        throws Exception;

    /** Корневые сертификаты, которым доверяет JVM сервера: ключ - алиас, значение - субъект. */
    @WebMethod
    List<KeyValue> caCertList()
        throws Exception;

    /** Сертификат записи alias, index - номер в цепочке (0 - сам сертификат). */
    @WebMethod
    CertificateHolder certificateGet( @WebParam(name = "alias") String alias, @WebParam(name = "index") int index )
        throws Exception;

    /** Приватный ключ записи alias в формате PEM (PKCS#8). */
    @WebMethod
    String keyGet( @WebParam(name = "alias") String alias )
        throws Exception;

    @WebMethod
    void aliasEntryDelete( @WebParam(name = "alias") String alias )
        throws Exception;

    /** Загружает все записи файла PKCS12 (в Base64) с паролем password. */
    @WebMethod
    void certificateSetP12( @WebParam(name = "p12") String p12Base64, @WebParam(name = "password") String password )
        throws Exception;

    /** Сохраняет под алиасом цепочку сертификатов (PEM) и, если задан, приватный ключ (PEM). */
    @WebMethod
    void certificateSet( @WebParam(name = "alias") String alias, @WebParam(name = "type") String type,
                         @WebParam(name = "key") String keyPem, @WebParam(name = "certificate") String certificatePem )
        throws Exception;
}
