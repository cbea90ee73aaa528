/*
 * JAXB root element that carries two lists of id-title pairs, one for scripts and one for tariff
 * groups, each written as repeated child elements.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

@XmlRootElement
public class PatternData {
    /**
     * Both lists start empty, so a new object returns empty lists rather than null; either setter
     * can still replace its list with null.
     */
    private List<IdTitle> scriptList = new ArrayList<>();
    private List<IdTitle> tariffGroupList = new ArrayList<>();

    @XmlElement
    public List<IdTitle> getTariffGroupList() {
        return tariffGroupList;
    }

    public void setTariffGroupList(List<IdTitle> tariffGroupList) {
        this.tariffGroupList = tariffGroupList;
    }

    @XmlElement
    public List<IdTitle> getScriptList() {
        return scriptList;
    }

    public void setScriptList(List<IdTitle> scriptList) {
        this.scriptList = scriptList;
    }

}
