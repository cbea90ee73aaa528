package ru.seltevo.bgbilling.kernel.contract.search.client;

/**
 * Поиск договоров по значениям параметров типа "Мультисписок" (тип c11): та же панель, что и для
 * списков, со своими действиями сервера и условием FilterEntityAttrMultiList.
 */
public class ContractFilter_MultiList extends ContractFilter_List {
    public ContractFilter_MultiList() {
        actionValues = "MultiListValues";
        actionParamsInfo = "MultiListParamsInfo";
        parameterType = "c11";
        flagList = false;
    }
}
