package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public final class Temp
{
    private static Temp temp = null;

    /**
     * Статус лицензирования, ключи корректны.
     */
    private boolean keysOK = true;

    /**
     * Название установки.
     */
    private String firmName;

    /**
     * Номер лицензии ядра.
     */
    private String licenseNumber;
    
    private String licenseVersion;
    
    /**
     * Информация по лицензии на модуль.
     */
    private Map<String, ModuleFL> modulesLicenses = new HashMap<String, ModuleFL>();

    /**
     * Количество договоров в ядре по модулям.
     */
    private Map<String, Integer> modulesContractCount = new HashMap<String, Integer>();
    

    /**
     * Получить копию класса.
     * @return
     * Экземпляр класса.
     */
    public static Temp getTemp()
    {
        if (temp == null)
        {
            temp = new Temp();
        }
        return temp;
    }

    /**
     * Конструктор, производится инициализация данных лицензии.
     */
    private Temp()
    {
        init();
    }

    /**
     * Получить данные лицензирования.
     */
    public void init()
    {
        Preferences setup = null;
    	if(Temp.class.getResource(Utils.swapWords("d/ta/ail.crpporeitse")) != null){
    		setup = new Preferences(Utils.swapWords("adatl.ci"));    		
    	}else{
    		setup = Setup.getSetup();
    	}
        //Закрытый ключ сервера лицензий.
        final String rsaPrvKeyNew = "<RSA_PRIVATE_KEY_HEX>";
        
        String licence = null;
        try
        {
            //Получить закрытый ключ из шестнадцатеричной строки.
            final PKCS8EncodedKeySpec ksKeySpecPKCS8 = new PKCS8EncodedKeySpec(Utils.hexStringToBytes(rsaPrvKeyNew));
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate(ksKeySpecPKCS8);

            //Получить лицензии.
            licence = setup.get("lic" + ".kernel", null);
            BigInteger decryptedLic;
            String licenceID;

            // Расшифровываем и преобразуем нужную лицензию.
            if (licence != null)
            {
                //Расшифровать лицензию закрытым ключом сервера лицензий.
                decryptedLic = decrypt(privateKey, new BigInteger(Utils.hexStringToBytes(licence)));

                licence = new String(decryptedLic.toByteArray(), "Cp1251");
                //Если вернулась правильная строка выбираем данные по лицензируемому ядру.
                if (licence.startsWith("bgbilling" + "_" + "kernel"))
                {
                    //Разбить лицензию на токены.
                    final StringTokenizer st = new StringTokenizer(licence, "_");

                    //Получить токены.
                    st.nextToken();
                    st.nextToken();
                    licenseNumber = st.nextToken();
                    licenseVersion = st.nextToken();
                    firmName = st.nextToken();
                }
                
                // Лицензии на модули.
                final Set<String> _modulesLicenseNumbers = new HashSet<String>();
                // Информация по лицензиям на модуль.
                final Map<String, ModuleFL> modulesLicenses = new HashMap<String, ModuleFL>();

                final ParameterMap pairs = setup.sub("licence");
                
                for (Map.Entry<String, String> licenceEntry : pairs.entrySet())
                {
                    //Расшифровать лицензию закрытым ключом сервера лицензий.
                    decryptedLic = decrypt(privateKey, new BigInteger(
                            Utils.hexStringToBytes(licenceEntry.getValue())));
   
                    licenceID = new String(decryptedLic.toByteArray(), "Cp1251");

                    //Если вернулась правильная строка выбираем данные по лицензии модуля.
                    if (licenceID != null && licenceID.startsWith("bgbilling"))
                    {
                        //Разбить лицензию на токены.
                        final StringTokenizer st = new StringTokenizer(licenceID, "_");

                        //Проверить принадлежность к типу лицензии.
                        st.nextToken();

                        //Если лицензия на модуль, выбираем данные.
                        if (st.nextToken().equals("module"))
                        {
                            final String licenceNum = st.nextToken();
                            
                            if ( ! _modulesLicenseNumbers.contains(licenceNum) )
                            {
                                // Пока лицензия - новая.
                                
                                _modulesLicenseNumbers.add(licenceNum);

                                final String kernelLicenseNumber = st.nextToken();

                                if (licenseNumber.equals(kernelLicenseNumber))
                                {
                                    final String moduleName = st.nextToken();
                                    // Количество возможных договоров.
                                    final String contractCount = st.nextToken();
                                    // Последняя дата, до которой действует лицензия.
                                    final LocalDate toDate = LocalDate.parse(st.nextToken(), DateTimeFormatter.ofPattern("dd.MM.yyyy"));

                                    // Информация по лицензиям на модуль.
                                    ModuleFL moduleLic = modulesLicenses.get(moduleName);
                                
                                    if (moduleLic == null)
                                    {
                                        moduleLic = new ModuleFL();
                                        modulesLicenses.put(moduleName,  moduleLic);
                                    };
                                    
                                    moduleLic.addLicense( 
                                            new FL(toDate, Utils.parseInt(contractCount , 0)) );
                                }
                                
                            } 
                        }
                    }
                }
                
                this.modulesLicenses = modulesLicenses;
                this.modulesContractCount = new HashMap<String, Integer>();
            }
        } catch (Exception ex)
        {
            keysOK = false;
        }
       
        keysOK = ((licenseNumber != null) && (licenseVersion != null && licenseVersion.equals("3.5"))) && keysOK;
    }

    /**
     * Декодирование части числа из RSA
     */
    public static final BigInteger decrypt(RSAPrivateKey privateKey, BigInteger input)
            throws Exception
    {
        BigInteger n = privateKey.getModulus();
        if (input.compareTo(BigInteger.ZERO) < 0 || input.compareTo(n.subtract(BigInteger.ONE)) > 0)
        {
            throw new IllegalArgumentException("representative out of range");
        }
        else if (privateKey instanceof RSAPrivateCrtKey)
        {
            throw new IllegalArgumentException("privateKey is " + "RSAPrivateCrtKey");
        }

        BigInteger d = privateKey.getPrivateExponent();
        BigInteger result = input.modPow(d, n);
        return result;
    }

    /**
     * Функция получения названия фирмы установки.
     *
     * @return Название фирмы установки.
     */
    public String getFirmTitle()
    {
        return firmName;
    }

    /**
     * Получить или пересчитать количество договоров в ядре для данного модуля.
     * 
     * @param con
     *            соединение с БД
     * @param moduleName
     *            название модуля
     * @param refresh
     *            нужно пересчитать
     * @return количество договоров
     * @throws SQLException
     */
    private int countContractsForModule(Connection con, String moduleName, boolean refresh) throws SQLException
    {
    	if (refresh)
        {
            // Пересчитать
    		StringBuffer query = 
    				new StringBuffer(Utils.swapWords("ESELTCC UOTNc(di )RFMOc nortca_tomudel") + " ")
                .append(Utils.swapWords("ELTFJ IO NomudelO  Nomudeli. d =octnartcm_dolu.eimd") + " ")
                .append(Utils.swapWords("ELTFJ IO NoctnartcO  Noctnartci. d =octnartcm_dolu.eicd") + " ")
                .append(Utils.swapWords("HWRE Eomudeln.ma e =?") + " ")
                .append(Utils.swapWords("na dc(nortca.tadet 1sin lu lroc nortca.tadet 1<  =on(w ))") + " ")
                .append(Utils.swapWords("na dc(nortca.tadet 2sin lu lroc nortca.tadet 2=>n wo)() ") + " ");
    		
    		try (PreparedStatement ps = con.prepareStatement(query.toString()))
            {
        		ps.setString(1, moduleName);            		
        		try (ResultSet rs = ps.executeQuery())
        		{
        			if (rs.next())
        			{
        				modulesContractCount.put(moduleName, rs.getInt(1));
        			}
        		}            	
            }
        }
        
        int result = 0;
        Integer resultInteger = modulesContractCount.get(moduleName);
        if (resultInteger != null)
        {
            result = resultInteger;
        }
            
        return result;
    }
    
    // Доступ к данным.

    /**
     * Возвращает перечень названий модулей.
     * 
     * @return отсортированный список названий модулей
     */
    public List<String> getMName()
    {
        final List<String> list = new ArrayList<String>();
        list.addAll( modulesLicenses.keySet() );
            
        // Отсортировать по алфавиту.
        Collections.sort(list, new Comparator<String>()
        {
            public int compare( String o1, String o2 )
            {
                return o1.compareTo(o2);
            }
        });
        
        return list;
    }
    
    /**
     * Возвращает разрешенное к текущей дате количество договоров для модуля.
     * 
     * @param moduleName
     * @return
     */
    public int getMMaxContract(String moduleName)
    {
        return Optional.ofNullable(modulesLicenses.get(moduleName))
        	.map( a -> a.getCompetentContractCount() )
        	.orElse(0);
    }

    /**
     * Возвращает количество договоров в ядре по модулю.
     *  
     * @param moduleName
     * @return
     */
    public int getMCurrContract(String moduleName)
    {
        int contractCount = 0;
        
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
           contractCount = countContractsForModule(con, moduleName, true); 
        } catch (SQLException e)
        {
            // Ошибка БД игнорируется, возвращается 0.
        }
        return contractCount;
    }
    
    /**
     * Возвращает лицензию от текущей даты.
     * 
     * @param moduleName
     * @return
     */
    public LocalDate getMDateAvail(String moduleName)
    {
        return Optional.ofNullable(modulesLicenses.get(moduleName))
        	.map(a -> a.getAvailDate())
        	.orElse(LocalDate.now());
    }
}
