package ru.seltevo.bgbilling.kernel.contract.function.server.access_restore;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.container.web.action.ActionRequest;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.function.server.PasswordManager;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.AccessRestoreStepData;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.ContractPasswordOnce;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/**
 * The flow runs select, then checkPhone, then checkCode. The page sends the next step named by
 * setNextStep back as "step".
 */
public class RestoreBySms extends RestoreAbstract {
    @Override
    public String getModeName() {
        return "sms";
    }


    @Override
    public String getTabTitle() {
        return "SMS";
    }

    /**
     * процедура для восстановления по sms
     */
    @Override
    public AccessRestoreStepData doStep(ActionRequest actionRequest, Contract contract, Connection con) throws Exception {
        AccessRestoreStepData restoreStepData = new AccessRestoreStepData();

        // шаг восстановления
        String step = actionRequest.get("step", "select");
        // An unknown step value returns empty step data with no error message.
        if ("select".equals(step)) {
            stepSelectPhone(restoreStepData, contract, con);
        } else if ("checkPhone".equals(step)) { // проверка, что номер из списка существующих
            String phone = actionRequest.get("phone");
            stepCheckPhone(restoreStepData, contract, phone, con);
        } else if ("checkCode".equals(step)) {  // проверка кода
            String phone = actionRequest.get("phone");
            String code = actionRequest.get("code");
            stepCheckCode(restoreStepData, contract, phone, code, con);
        }

        return restoreStepData;
    }

    /**
     * первый шаг - показываем телефоны для выбора, кому отправить код подтверждения
     */
    protected void stepSelectPhone(AccessRestoreStepData restoreStepData, Contract contract, Connection con) throws Exception {
        List<String> contractPhone = getContractPhone(contract, con);
        // нет телефонов или не задан параметр телефона
        if (contractPhone == null) {
            restoreStepData.setErrorMessage("phoneNotFound");
            return;
        }

        // указываем след шаг
        restoreStepData.setNextStep("checkPhone");
        // текущий шаг
        restoreStepData.getStepData().put("step", "select");
        // заголовок блока
        restoreStepData.getStepData().put("selectTitle", "Ваш(и) телефон(ы):");
        // список телефонов
        restoreStepData.getStepData().put("maskItems", getMaskPhones(contractPhone));
        // заголовок элемента
        restoreStepData.getStepData().put("itemTitle", "Номер телефона:");
        // имя параметра
        restoreStepData.getStepData().put("itemName", "phone");
        // текст подсказки и заполнитель
        restoreStepData.getStepData().put("itemPlaceHolder", setup.get("contract.password.forgot.phone.placeholder", "79XXXXXXXXX"));
        // текст подсказки под вводом
        restoreStepData.getStepData().put("itemComment", "Введите один из Номеров указанный в списке выше, на этот номер будет выслан по SMS код подтверждения.");
    }

    /**
     * второй шаг - на указанный телефон высылается SMS с кодом проверки
     */
    protected void stepCheckPhone(AccessRestoreStepData restoreStepData, Contract contract, String phone, Connection con) throws Exception {
        // проверяем, что телефон заполнен
        if (phone == null) {
            // отображаем выбор телефона
            stepSelectPhone(restoreStepData, contract, con);
            // передаем сообщение
            restoreStepData.setErrorMessage("phoneNotEnter");
            // Each message is set after stepSelectPhone, so it replaces any phoneNotFound set
            // inside that call.
            return;
        }

        // проверяем, что телефон из списка существующих
        if (!checkPhone(phone, getContractPhone(contract, con))) {
            // отображаем выбор телефона
            stepSelectPhone(restoreStepData, contract, con);
            // передаем сообщение
            restoreStepData.setErrorMessage("phoneNotValid");
            // The rejected input is echoed back so the page can show it.
            restoreStepData.getStepData().put("errorPhone", phone);
            return;
        }

        // данные для проверки
        int phoneCodeLength = getCodeLength();
        // This stores a new code and deletes the old one before sending. A failed send still
        // leaves the new code active.
        String smsMessage = getPhoneAccessRestore(phone, phoneCodeLength, contract, con);

        // если сообщение задано, то отправляем его, в случае ошибки уведомляем пользователя о проблеме
        if (smsMessage != null) {
            // On a send failure nextStep is not set, so the page does not move on to code entry.
            try {
                // отправка
                sendSms(phone, smsMessage);

                // выставляем параметры для проверки кода
                showCheckCode(restoreStepData, phone, phoneCodeLength);
            } catch (Exception ex) {
                restoreStepData.setErrorMessage("phoneSendMessage");
                logError(ex);
            }
        } else {
            restoreStepData.setErrorMessage("phoneMessageEmpty");
            restoreStepData.getStepData().put("errorPhone", phone);
        }
    }

    /**
     * отправка SMS
     */
    protected void sendSms(String phone, String smsMessage) throws Exception {
        // The sms.url template needs {phone} and {text} placeholders. Values are form-encoded, so
        // "+7..." becomes "%2B7..." and spaces become "+".
        String requestUrl = setup.get("sms.url");
        requestUrl = requestUrl.replace("{phone}", URLEncoder.encode(phone, "utf-8"));
        requestUrl = requestUrl.replace("{text}", URLEncoder.encode(smsMessage, "utf-8"));

        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(requestUrl))
                .GET()
                .build();

        // создаем клиент для отправки запроса
        HttpClient httpClient = HttpClient.newHttpClient();

        // Отправка GET-запроса и получение ответа
        HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("sms response = {}", response.body());
        }
    }

    /**
     * параметры веб-страницы после получения SMS и ввода кода
     */
    protected void showCheckCode(AccessRestoreStepData restoreStepData, String phone, int phoneCodeLength) {
        // указываем след шаг
        restoreStepData.setNextStep("checkCode");
        // текущий шаг
        restoreStepData.getStepData().put("step", "enterCode");

        // The phone goes back as a form value, so the checkCode step receives it again.
        restoreStepData.getStepData().put("itemName", "phone");
        restoreStepData.getStepData().put("itemValue", phone);
        // With a length of 6 the mask is "XXXXXX".
        restoreStepData.getStepData().put("codeMask", "X".repeat(phoneCodeLength));
    }

    /**
     * шаг проверки кода из SMS
     */
    protected void stepCheckCode(AccessRestoreStepData restoreStepData, Contract contract, String phone, String code, Connection con) throws Exception {
        // проверяем, что у договора есть телефоны
        List<String> contractPhone = getContractPhone(contract, con);
        // The checks run in order: contract phones, phone entered, phone in list, code entered.
        // Only the first failure is reported.
        if (contractPhone == null) {
            // передаем сообщение
            restoreStepData.setErrorMessage("phoneNotFound");
            return;
        } else if (phone == null) {
            // отображаем выбор телефона
            stepSelectPhone(restoreStepData, contract, con);
            // передаем сообщение
            restoreStepData.setErrorMessage("phoneNotEnter");
            return;
        } else if (!checkPhone(phone, getContractPhone(contract, con))) {
            // проверяем, что введенный телефон соответствует телефону из договора
            // отображаем выбор телефона
            stepSelectPhone(restoreStepData, contract, con);
            // передаем сообщение
            restoreStepData.setErrorMessage("phoneNotCheck");
            return;
        } else if (code == null) {
            // повторяем шаг проверки телефона
            stepCheckPhone(restoreStepData, contract, phone, con);
            // передаем сообщение
            restoreStepData.setErrorMessage("codeNotEnter");
            return;
        }

        PasswordManager passwordManager = new PasswordManager(con);
        // The code is looked up by contract title only. The phone is checked solely against the
        // contract's list.
        ContractPasswordOnce contractPasswordOnce = passwordManager.getContractPasswordOnceByContractTitle(contract.getTitle());
        // A correct but expired code counts as a failed attempt. With the default of 3 attempts,
        // the first two wrong entries raise the counter to 2, and the third deletes the code.
        if (contractPasswordOnce == null) {
            // код не найден
            restoreStepData.setErrorMessage("codeNotFound");
        } else if (contractPasswordOnce.getCreateTime().isAfter(LocalDateTime.now()) &&
                contractPasswordOnce.getCode().equals(code)) {
            // The stored code is not deleted here. It is passed on to the page with the gotoLK
            // step.
            restoreStepData.getStepData().put("step", "gotoLK");
            restoreStepData.getStepData().put("code", code);
            return;
        } else if (contractPasswordOnce.getVerificationCounter() + 1 >= getCodeAttempts()) {
            // попытки ввода кода исчерпаны - код удаляется, требуется запросить новый
            passwordManager.deleteByContract(contract.getTitle());
        } else {
            // неверный или просроченный код - засчитываем попытку
            passwordManager.addVerificationCounter(contract.getTitle());
        }

        // ошибка в коде - не найден, неверен или просрочен
        restoreStepData.setErrorMessage("codeNotValid");

        // отобразить форму ввода кода
        showCheckCode(restoreStepData, phone, getCodeLength());
    }

    /**
     * получение длины кода проверки из настроек, или дефолтное значение
     */
    protected int getCodeLength() {
        // The same length is used to generate the code and to build codeMask.
        return setup.getInt("contract.password.forgot.phone.code.length", 6);
    }

    /**
     * получение числа попыток ввода кода проверки из настроек, или дефолтное значение
     */
    protected int getCodeAttempts() {
        return setup.getInt("contract.password.forgot.phone.code.attempts", 3);
    }

    /**
     * получение массива телефонов для договора, если параметр телефона не задан или не заполнен, то null
     * @param contract - договор
     */
    protected List<String> getContractPhone(Contract contract, Connection con) throws Exception {
        List<String> contractPhone = null;

        // тип параметра телефона в договоре
        int paramId = setup.getInt("contract.password.forgot.phone.param.id", -1);
        // The default of -1, or any value not above 0, disables phone lookup, which leads to
        // phoneNotFound.
        if (paramId > 0) {
            try (ContractDao contractDao = new ContractDao(con, 0)) {
                // получаем параметр телефон
                contractPhone = contractDao.getContractParameterPhone(contract.getId(), paramId)
                        .map(EntityAttrPhone::toUnformattedPhoneList)
                        .orElse(null);
            }
        }

        return contractPhone;
    }

    /**
     * функция маскирует телефоны которые начинаются с префикса полученного из параметра, или все телефоны, если префикс не задан
     * @param phones - массив телефонов из договора
     * @return - массив маскированных телефонов
     */
    protected List<String> getMaskPhones(List<String> phones) {
        // null and empty input both give an empty list.
        if (phones == null || phones.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> resultList = new ArrayList<>();

        // фильтруем телефоны по префиксу полученному из параметра, если префикс пустой, то берем все
        String phoneFilter = setup.get("contract.password.forgot.phone.filter", "79");
        if (Utils.notBlankString(phoneFilter)) {
            List<String> phonePrefix = Utils.toList(phoneFilter, ";");
            for (String prefix : phonePrefix) {
                resultList.addAll(phones.stream()
                        .filter(phone -> phone.startsWith(prefix))
                        .toList());
            }
        } else {
            resultList.addAll(phones);
        }

        // маскируем телефон, кроме первых трех и последних двух цифр
        return resultList.stream()
                .map(phone -> Utils.maskPhoneNumber(phone, 3, 2))
                .toList();
    }

    /**
     * Проверяет список телефонов на соответствие введенному
     * @param phone - введеный пользователем телефон
     * @param phoneList - массив телефонов из договора
     * @return - признак, что номер из списка телефонов договора
     */
    protected boolean checkPhone(String phone, List<String> phoneList) {
        boolean result = false;

        if (phone == null || phoneList == null) {
            return result;
        }

        // The match is exact string equality with no normalisation. The input must match the
        // unformatted phone, for example "79001234567", not "+7 900 123-45-67".
        for (String checkPhone : phoneList) {
            result = checkPhone.equals(phone);
            if (result) {
                break;
            }
        }

        return result;
    }

    /**
     * функция формирования текста SMS с кодом проверки
     */
    protected String getPhoneAccessRestore(String phone, int phoneCodeLength, Contract contract, Connection con) throws Exception {
        PasswordManager passwordManager = new PasswordManager(con);
        // The minute key takes precedence. Otherwise hours times 60 are used, so hour=2 gives 120.
        // Both keys unset give 60 minutes.
        long passwordExpireMinute = setup.getLong("contract.password.forgot.expire.minute", setup.getLong("contract.password.forgot.expire.hour", 1L) * 60);
        String smsText = setup.get("contract.password.forgot.phone.text", "Проверочный код для доступа к Личному кабинету по договору {contract}\nКод подтверждения - {code}\nКод действителен до {time}.");
        // генерируем код
        String charArray = setup.get("contract.password.forgot.char.array", "1234567890QWERTYUIOPLKJHGFDSAZXCVBNMqwertyuioplkjhgfdsazxcvbnm");
        String password = passwordManager.getOncePassword(phoneCodeLength, charArray);
        // удалить старые
        passwordManager.deleteByContract(contract.getTitle());
        passwordManager.addPassword(contract.getTitle(), passwordExpireMinute, password);

        // replaceAll treats its replacement as a regex replacement, so a "$" or "\" in the title
        // or the code is interpreted. The {time} value is recomputed here and can differ from the
        // stored dt by a few milliseconds.
        return smsText.
                replaceAll("\\{contract\\}", contract.getTitle()).
                replaceAll("\\{time\\}", TimeUtils.format(new Date(System.currentTimeMillis() + passwordExpireMinute * 60 * 1000), "dd.MM.yyyy HH:mm:ss")).
                replaceAll("\\{code\\}", password);
    }
}
