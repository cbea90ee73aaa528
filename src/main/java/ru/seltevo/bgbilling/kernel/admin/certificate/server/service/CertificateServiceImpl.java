package ru.seltevo.bgbilling.kernel.admin.certificate.server.service;

import jakarta.jws.WebService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.AliasEntry;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.CertificateHolder;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.service.CertificateService;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.Utils;

/**
 * Хранилище сертификатов сервера: файл data/keystore.p12 (PKCS12), пароль - параметр
 * keystore.password конфигурации сервера.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.certificate.common.service.CertificateService")
public class CertificateServiceImpl
    extends AbstractService
    implements CertificateService
{
    private static final Object LOCK = new Object();

    private File getKeystoreFile()
    {
        return new File( "data", "keystore.p12" );
    }

    private char[] getPassword()
    {
        return getSetup().get( "keystore.password", "billing" ).toCharArray();
    }

    private KeyStore loadKeystore()
        throws Exception
    {
        File file = getKeystoreFile();
        if( !file.exists() )
        {
            throw new BGMessageException( "Не найден keystore" );
        }

        KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
        try( InputStream in = new FileInputStream( file ) )
        {
            keyStore.load( in, getPassword() );
        }
        return keyStore;
    }

    private void storeKeystore( KeyStore keyStore )
        throws Exception
    {
        try( OutputStream out = new FileOutputStream( getKeystoreFile() ) )
        {
            keyStore.store( out, getPassword() );
        }
    }

    @Override
    public boolean checkKeystore()
        throws Exception
    {
        synchronized( LOCK )
        {
            if( !getKeystoreFile().exists() )
            {
                return false;
            }

            // существующий файл, который не открывается (например, другой пароль), - ошибка, а не
            // повод создавать новый поверх него
            loadKeystore();
            return true;
        }
    }

    @Override
    public boolean createKeystore()
        throws Exception
    {
        synchronized( LOCK )
        {
            File file = getKeystoreFile();
            if( file.exists() )
            {
                throw new BGMessageException( "Файл keystore.p12 уже существует" );
            }

            if( file.getParentFile() != null )
            {
                file.getParentFile().mkdirs();
            }

            KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            keyStore.load( null, null );
            storeKeystore( keyStore );

            return file.exists();
        }
    }

    @Override
    public List<AliasEntry> aliasEntryList()
        throws Exception
    {
        KeyStore keyStore;
        synchronized( LOCK )
        {
            keyStore = loadKeystore();
        }

        List<AliasEntry> result = new ArrayList<>();

        for( String alias : Collections.list( keyStore.aliases() ) )
        {
            if( keyStore.entryInstanceOf( alias, KeyStore.PrivateKeyEntry.class ) )
            {
                Certificate[] chain = keyStore.getCertificateChain( alias );
                result.add( new AliasEntry( alias, AliasEntry.EntryType.KEY, chain != null ? chain.length : 0 ) );
            }
            else if( keyStore.entryInstanceOf( alias, KeyStore.SecretKeyEntry.class ) )
            {
                result.add( new AliasEntry( alias, AliasEntry.EntryType.SECRET, 0 ) );
            }
            else if( keyStore.isCertificateEntry( alias ) )
            {
                result.add( new AliasEntry( alias, AliasEntry.EntryType.CERTIFICATE, 1 ) );
            }
        }

        result.sort( Comparator.comparing( AliasEntry::getAlias ) );

        return result;
    }

    @Override
    public List<KeyValue> caCertList()
        throws Exception
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        factory.init( (KeyStore)null );

        List<KeyValue> result = new ArrayList<>();

        for( TrustManager trustManager : factory.getTrustManagers() )
        {
            if( trustManager instanceof X509TrustManager )
            {
                for( X509Certificate certificate : ((X509TrustManager)trustManager).getAcceptedIssuers() )
                {
                    result.add( new KeyValue( certificate.getSerialNumber().toString( 16 ), certificate.getSubjectX500Principal().getName() ) );
                }
            }
        }

        Collections.sort( result );

        return result;
    }

    @Override
    public CertificateHolder certificateGet( String alias, int index )
        throws Exception
    {
        KeyStore keyStore;
        synchronized( LOCK )
        {
            keyStore = loadKeystore();
        }

        Certificate[] chain = keyStore.getCertificateChain( alias );
        if( chain == null )
        {
            Certificate certificate = keyStore.getCertificate( alias );
            chain = certificate != null ? new Certificate[] { certificate } : new Certificate[0];
        }

        if( index < 0 || index >= chain.length )
        {
            throw new BGMessageException( "Сертификат не найден: " + alias + " [" + index + "]" );
        }

        return new CertificateHolder( chain[index] );
    }

    @Override
    public String keyGet( String alias )
        throws Exception
    {
        KeyStore keyStore;
        synchronized( LOCK )
        {
            keyStore = loadKeystore();
        }

        Key key = keyStore.getKey( alias, getPassword() );
        if( !(key instanceof PrivateKey) )
        {
            throw new BGMessageException( "Приватный ключ не найден: " + alias );
        }

        return "-----BEGIN PRIVATE KEY-----\n"
               + Base64.getMimeEncoder( 64, "\n".getBytes( StandardCharsets.US_ASCII ) ).encodeToString( key.getEncoded() )
               + "\n-----END PRIVATE KEY-----\n";
    }

    @Override
    public void aliasEntryDelete( String alias )
        throws Exception
    {
        synchronized( LOCK )
        {
            KeyStore keyStore = loadKeystore();
            if( !keyStore.containsAlias( alias ) )
            {
                throw new BGMessageException( "Алиас не найден: " + alias );
            }

            keyStore.deleteEntry( alias );
            storeKeystore( keyStore );
        }
    }

    @Override
    public void certificateSetP12( String p12Base64, String password )
        throws Exception
    {
        if( Utils.isBlankString( p12Base64 ) )
        {
            throw new BGMessageException( "Пустой файл PKCS12" );
        }

        char[] sourcePassword = password != null ? password.toCharArray() : new char[0];

        KeyStore source = KeyStore.getInstance( "PKCS12" );
        source.load( new ByteArrayInputStream( Base64.getMimeDecoder().decode( p12Base64 ) ), sourcePassword );

        synchronized( LOCK )
        {
            KeyStore keyStore = loadKeystore();

            for( String alias : Collections.list( source.aliases() ) )
            {
                if( source.isKeyEntry( alias ) )
                {
                    keyStore.setKeyEntry( alias, source.getKey( alias, sourcePassword ), getPassword(), source.getCertificateChain( alias ) );
                }
                else if( source.isCertificateEntry( alias ) )
                {
                    keyStore.setCertificateEntry( alias, source.getCertificate( alias ) );
                }
            }

            storeKeystore( keyStore );
        }
    }

    @Override
    public void certificateSet( String alias, String type, String keyPem, String certificatePem )
        throws Exception
    {
        if( Utils.isBlankString( alias ) )
        {
            throw new BGMessageException( "Не указан алиас" );
        }

        if( Utils.isBlankString( certificatePem ) )
        {
            throw new BGMessageException( "Не указан сертификат" );
        }

        CertificateFactory factory = CertificateFactory.getInstance( Utils.isBlankString( type ) ? "X.509" : type );
        Collection<? extends Certificate> certificates = factory.generateCertificates( new ByteArrayInputStream( certificatePem.trim().getBytes( StandardCharsets.US_ASCII ) ) );

        if( certificates.isEmpty() )
        {
            throw new BGMessageException( "Сертификат не распознан" );
        }

        Certificate[] chain = certificates.toArray( new Certificate[0] );

        PrivateKey privateKey = Utils.isBlankString( keyPem ) ? null : parsePrivateKey( keyPem );

        synchronized( LOCK )
        {
            KeyStore keyStore = loadKeystore();

            if( privateKey != null )
            {
                keyStore.setKeyEntry( alias, privateKey, getPassword(), chain );
            }
            else
            {
                // без ключа каждый сертификат цепочки - отдельная доверенная запись, первый под
                // указанным алиасом, следующие - под алиасом с номером
                keyStore.setCertificateEntry( alias, chain[0] );
                for( int i = 1; i < chain.length; i++ )
                {
                    keyStore.setCertificateEntry( alias + "-" + i, chain[i] );
                }
            }

            storeKeystore( keyStore );
        }
    }

    /**
     * Приватный ключ из PEM: PKCS#8 ("PRIVATE KEY"), PKCS#1 RSA ("RSA PRIVATE KEY") или SEC1 EC
     * ("EC PRIVATE KEY").
     */
    private PrivateKey parsePrivateKey( String keyPem )
        throws Exception
    {
        PemObject pemObject;
        try( PemReader reader = new PemReader( new StringReader( keyPem.trim() ) ) )
        {
            pemObject = reader.readPemObject();
        }

        if( pemObject == null )
        {
            throw new BGMessageException( "Приватный ключ не распознан (ожидается PEM)" );
        }

        PrivateKeyInfo privateKeyInfo;

        switch( pemObject.getType() )
        {
            case "PRIVATE KEY":
                privateKeyInfo = PrivateKeyInfo.getInstance( pemObject.getContent() );
                break;

            case "RSA PRIVATE KEY":
                privateKeyInfo = new PrivateKeyInfo( new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE ),
                                                     RSAPrivateKey.getInstance( pemObject.getContent() ) );
                break;

            case "EC PRIVATE KEY":
            {
                ECPrivateKey ecPrivateKey = ECPrivateKey.getInstance( pemObject.getContent() );
                privateKeyInfo = new PrivateKeyInfo( new AlgorithmIdentifier( X9ObjectIdentifiers.id_ecPublicKey, ecPrivateKey.getParametersObject() ), ecPrivateKey );
                break;
            }

            default:
                throw new BGMessageException( "Неподдерживаемый тип ключа: " + pemObject.getType() );
        }

        if( Security.getProvider( BouncyCastleProvider.PROVIDER_NAME ) == null )
        {
            Security.addProvider( new BouncyCastleProvider() );
        }

        PrivateKey privateKey;
        try
        {
            privateKey = BouncyCastleProvider.getPrivateKey( privateKeyInfo );
        }
        catch( IOException e )
        {
            throw new BGMessageException( "Приватный ключ не распознан: " + e.getMessage(), e );
        }

        if( privateKey == null )
        {
            throw new BGMessageException( "Неподдерживаемый алгоритм ключа: " + privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm() );
        }

        return privateKey;
    }
}
