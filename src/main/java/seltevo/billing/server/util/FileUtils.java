/*
 * Decodes and verifies a licence properties file under data and keeps the result in one lazily
 * created shared instance, which reloads when the file's modification time changes. reload reads
 * each lic-prefixed line, decrypts its hex value with raw RSA, feeds the plaintext into a
 * SHA1withDSA verifier, and parses licence and module entries into a FileUtilsLD. It then hands
 * that data to a new FileUtilsLV checker thread. getInstance rechecks the file at most about once
 * a minute. normalize0 and normalize1 turn the checker's state into user-facing messages and
 * return null when there is nothing to report.
 */
package seltevo.billing.server.util;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public final class FileUtils
{
    private static FileUtils instance = null;
    /**
     * The file name is kept as a char array and turned into a String wherever the path is built.
     */
    private static char[] licFileName = {'l', 'i', 'c', '.', 'p', 'r', 'o', 'p', 'e', 'r', 't', 'i', 'e', 's'};

    /**
     * Returns the shared instance and creates it on first use. The file's time stamp is read only
     * when lastCheck plus one minute is not after now (compareTo below 1). reload runs only if
     * that stamp differs from the one stored by the last reload. lastCheck is updated even when
     * the file is missing or the check throws.
     */
    public static FileUtils getInstance()
    {
        if (instance == null)
        {
            instance = new FileUtils();
        }
        LocalDateTime time = LocalDateTime.now();
        if (instance.lastCheck.plusMinutes(1).compareTo(time) < 1)
        {
            final java.nio.file.Path path = Paths.get("data", new String(licFileName));
            if (Files.exists(path))
            {
                try
                {
                    final FileTime lastModifiedTime = Files.getLastModifiedTime(path);
                    if (!instance.lastModified.equals(lastModifiedTime))
                    {
                        instance.reload();
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            instance.lastCheck = time;
        }
        return instance;
    }

    /**
     * Set at construction, so the first file recheck happens about a minute after the instance is
     * created.
     */
    private LocalDateTime lastCheck = LocalDateTime.now();
    private FileUtilsLV checker;
    private Random random = new Random();
    private final boolean debug;
    /**
     * Stamp of the file as of the last reload; it stays null if the file did not exist then.
     */
    private FileTime lastModified = null;

    public FileUtils()
    {
        // Debug tracing is switched on by setting the system property lc_debug to true.
        debug = Boolean.valueOf(System.getProperty("lc_debug", "false"));
        if (debug)
            System.out.println("FileUtils debug on");
        reload();
    }

    /**
     * Replaces the current checker. The old thread is told to stop, the file is parsed again, and
     * a fresh checker is started with the new data.
     */
    public void reload()
    {
        if (debug)
            System.out.println("FileUtils reload()");
        if (checker != null)
        {
            if (checker.isAlive())
                checker.setRunning(false);
            checker = null;
        }

        FileUtilsLD licenseData = new FileUtilsLD();
        String keyHex = "<RSA_PRIVATE_KEY_HEX>";
        
        String publicKeyHex = "30 82 01 B7 30 82 01 2C 06 07 2A 86 48 CE 38 04 01 30 82 01 1F 02 81 81 00 FD 7F 53 81 1D 75 12 29 52 DF 4A 9C 2E"
                + " EC E4 E7 F6 11 B7 52 3C EF 44 00 C3 1E 3F 80 B6 51 26 69 45 5D 40 22 51 FB 59 3D"
                + " 8D 58 FA BF C5 F5 BA 30 F6 CB 9B 55 6C D7 81 3B 80 1D 34 6F F2 66 60 B7 6B 99 50"
                + " A5 A4 9F 9F E8 04 7B 10 22 C2 4F BB A9 D7 FE B7 C6 1B F8 3B 57 E7 C6 A8 A6 15 0F"
                + " 04 FB 83 F6 D3 C5 1E C3 02 35 54 13 5A 16 91 32 F6 75 F3 AE 2B 61 D7 2A EF F2 22"
                + " 03 19 9D D1 48 01 C7 02 15 00 97 60 50 8F 15 23 0B CC B2 92 B9 82 A2 EB 84 0B F0"
                + " 58 1C F5 02 81 81 00 F7 E1 A0 85 D6 9B 3D DE CB BC AB 5C 36 B8 57 B9 79 94 AF BB"
                + " FA 3A EA 82 F9 57 4C 0B 3D 07 82 67 51 59 57 8E BA D4 59 4F E6 71 07 10 81 80 B4"
                + " 49 16 71 23 E8 4C 28 16 13 B7 CF 09 32 8C C8 A6 E1 3C 16 7A 8B 54 7C 8D 28 E0 A3"
                + " AE 1E 2B B3 A6 75 91 6E A3 7F 0B FA 21 35 62 F1 FB 62 7A 01 24 3B CC A4 F1 BE A8"
                + " 51 90 89 A8 83 DF E1 5A E5 9F 06 92 8B 66 5E 80 7B 55 25 64 01 4C 3B FE CF 49 2A"
                + " 03 81 84 00 02 81 80 72 BC B3 07 BF E2 9B EA D7 C1 8F 4C E7 16 30 D9 10 D6 FC 96"
                + " EE 18 73 00 76 61 22 0A F5 23 67 C4 81 CD 21 37 C6 34 33 F3 04 5F A3 A5 38 2D 3F"
                + " 40 FE 7B 34 ED 94 40 EB 39 5A 43 F1 39 C2 58 39 0F 2A 43 2F 07 13 9B 2F 41 4B 9E"
                + " F5 19 78 4A 18 61 0C 47 4B D5 9F 02 50 14 25 EE 29 B1 77 83 B7 3F DD 42 41 C8 6E"
                + " 85 02 22 78 B8 9A 5B 15 FA 85 F3 36 08 FB 4C E2 48 F4 C6 C0 DA E2 DD C6 B9 45 0F";
        
        
        try
        {

            // Stays empty when the file is missing, so the loop does nothing and keysOk stays
            // false.
            List<String> lines = new ArrayList<>();
            final java.nio.file.Path path = Paths.get("data", new String(licFileName));
            if (Files.exists(path))
            {
                lastModified = Files.getLastModifiedTime(path);
                lines = Files.readAllLines(path);
            }
            PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(Utils.hexStringToBytes(keyHex));
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            // decrypt accepts only an RSA private key without CRT parameters.
            RSAPrivateKey privateKey = (RSAPrivateKey) rsa.generatePrivate(pkcs8);
            X509EncodedKeySpec bobPubKeySpec = new X509EncodedKeySpec(Utils.hexStringToBytes(publicKeyHex));
            KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            PublicKey bobPublicKey = keyFactory.generatePublic(bobPubKeySpec);
            Signature signature = Signature.getInstance("SHA1withDSA");
            signature.initVerify(bobPublicKey);

            // Becomes true only if a lic.sign line is reached and its signature matches every
            // value fed in before it.
            boolean keysOk = false;
            for (String line : lines)
            {
                line.trim();
                int idx = line.indexOf('=');
                // Lines without '=' or with an empty key are skipped.
                if (idx <= 0)
                    continue;
                String key = line.substring(0, idx);
                String value = line.substring(idx + 1);
                if (key.startsWith("lic"))
                {
                    if (key.equals("lic.key"))
                        continue;
                    // Verification happens at the first lic.sign line and the loop stops there, so
                    // entries after it are neither signed nor parsed.
                    if (key.equals("lic.sign"))
                    {
                        keysOk = signature.verify(Utils.hexStringToBytes(value));
                        break;
                    }
                    // Each value is a hex number decrypted as m = c^d mod n. For example, with n =
                    // 33, d = 7 and c = 4, m = 16384 mod 33 = 16. The resulting bytes are read as
                    // Cp1251 text.
                    BigInteger hexKey = decrypt(privateKey, new BigInteger(Utils.hexStringToBytes(value)));
                    String svalue = new String(hexKey.toByteArray(), "Cp1251");
                    // Cp1251 uses one byte per character, so svalue.length() equals the encoded
                    // byte count and the whole value is signed. The update runs before any
                    // parsing, so duplicate modules skipped below still count toward the
                    // signature.
                    signature.update(svalue.getBytes("Cp1251"), 0, svalue.length());
                    if (key.equals(Utils.swapWords("il.ceknrle")))
                    {
                        // Licence entry: underscore-separated tokens, where the first two are
                        // ignored and the next three give number, version and name. Too few tokens
                        // throw and end as keys not OK.
                        StringTokenizer st = new StringTokenizer(svalue, "_");
                        st.nextToken();
                        st.nextToken();
                        licenseData.setNumber(st.nextToken());
                        licenseData.setVersion(st.nextToken());
                        licenseData.setName(st.nextToken());
                    } else if (svalue.startsWith(Utils.swapWords("gbibllnig")))
                    {
                        // Module entry: the second token must be "module", followed by module
                        // number, licence number, module name, user count and end date in
                        // dd.MM.yyyy form.
                        StringTokenizer st = new StringTokenizer(svalue, "_");

                        st.nextToken();
                        String tmp = st.nextToken();
                        if (tmp.equals("module"))
                        {
                            String modNumber = st.nextToken();

                            // A module number seen before is ignored, so only its first entry
                            // counts.
                            if (licenseData.getModulesNumbers().contains(modNumber))
                                continue;
                            licenseData.add(modNumber);
                            String license = st.nextToken();
                            // The number compared here is the one set by the licence entry, so
                            // modules issued under another licence number are marked seen but not
                            // granted.
                            if (licenseData.getNumber().equals(license))
                            {
                                String moduleName = st.nextToken();
                                String users = st.nextToken();
                                Calendar endDate = TimeUtils.parseCalendar(st.nextToken(), "dd.MM.yyyy");
                                // Several entries can share a module name, and each becomes a
                                // separate FileUtilsFL period under that name. The user count
                                // defaults to 0 when it is not a number.
                                FileUtilsCFL tmpMap = licenseData.getModules().get(moduleName);
                                if (tmpMap == null)
                                {
                                    tmpMap = new FileUtilsCFL();
                                    licenseData.put(moduleName, tmpMap);
                                }
                                tmpMap.add(new FileUtilsFL(endDate, Utils.parseInt(users, 0)));
                            }
                        }
                    }
                }

            }

            licenseData.setKeysOK(keysOk);
        } catch (Exception ex)
        {
            licenseData.setKeysOK(false);
        }

        // Final validity also requires a licence number and a version equal to a fixed expected
        // value.
        licenseData.setKeysOK(licenseData.getNumber() != null && licenseData.getVersion() != null && licenseData.getVersion().equals(Utils.swapWords("010.")) && licenseData.isKeysOK());

        // The new checker is given the complete data before start() is called.
        checker = new FileUtilsLV(debug);
        checker.resetResult();
        checker.setLD(licenseData);
        checker.start();
    }

    /**
     * Raw RSA with the private exponent and no padding. Inputs outside 0..n-1 are rejected, and so
     * are keys carrying CRT parameters.
     */
    public static final BigInteger decrypt(RSAPrivateKey key,
            BigInteger representative) throws Exception
    {
        BigInteger m, n, d;
        n = key.getModulus();
        if (representative.compareTo(BigInteger.ZERO) < 0
                || representative.compareTo(n.subtract(BigInteger.ONE)) > 0)
        {
            throw new IllegalArgumentException("representative out of range");
        }
        if (!(key instanceof RSAPrivateCrtKey))
        {
            d = key.getPrivateExponent();
            m = representative.modPow(d, n);
        } else
        {
            throw new IllegalArgumentException(
                    "privateKey is RSAPrivateCrtKey");
        }
        return m;
    }

    /**
     * Delegates to the current checker, which reload sets on every run.
     */
    public String getTitle()
    {
        return checker.getTitle();
    }

    /**
     * Returns null unless there is something to warn about. Invalid keys always produce a fixed
     * message. Otherwise the checker's result is shown only when nextInt(5) yields 3, about one
     * call in five. Any non-null result is prefixed with a fixed heading and a newline.
     */
    public String normalize0()
    {
        if (debug)
            System.out.println("FileUtils normalize0()");
        String result = null;
        checker.isNeed();

        int rand = random.nextInt(5);
        if (debug)
            System.out.println("FileUtils randomValue = " + rand);

        if (!checker.getLD().isKeysOK())
            result = Utils.swapWords("шобиакз гауркз илкчюйе");
        else if (checker.getResult() != null && rand == 3)
            result = checker.getResult();

        return result != null ? Utils.swapWords("ыВн  еомежетр батота ь стэйол цинеизйе!") + '\n' + result : result;
    }

    /**
     * Checks one module by name. Invalid keys, an unknown module, and a module with no valid
     * period each give their own message, and the latter two end with the module name. Null means
     * the module may be used.
     */
    public String normalize1(String mod)
    {
        String result = null;
        FileUtilsCFL m = checker.getLD().getModules().get(mod);
        if (!checker.getLD().isKeysOK())
            result = Utils.swapWords("rEor rilecsn eolda");
        else if (m == null)
            result = Utils.swapWords("oY uahnvt'l cineesf rom dolu e") + mod;
        else if (!m.hasValid())
            result = Utils.swapWords("iLecsn exeiper dof romudel ") + mod;
        return result;
    }

}
