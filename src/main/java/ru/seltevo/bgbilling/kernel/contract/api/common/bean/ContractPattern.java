/*
 * Holds a contract pattern: scalar settings that are marshalled as XML attributes, several id
 * collections, and an optional XML Document. Module ids, service ids, contract label ids and a web
 * menu id are read from that document on demand. The module, service and label collections are
 * computed lazily on first access and cached until setData replaces the document, which clears all
 * three caches; the web menu id is read again on every call. Fluent setters return the same
 * instance for chaining, the nested Builder fills a fresh instance directly and hands it over
 * once, and copy() rebuilds an instance field by field through that Builder.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * The Id superclass supplies the id field that Builder.setId writes directly.
 */
public class ContractPattern extends Id {

    /**
     * Scalar settings: int and long fields start at 0 and references at null until a setter or the
     * Builder fills them.
     */
    private int fc;
    private int mode;
    private int status;
    private int daysToLive;

    //отметка, что это шаблон
    private int patternId;
    private int domainId;

    private int paramsGroupId;

    private int namePatternId;

    private boolean hidden = false;

    private long groups;

    private BigDecimal closesumma;
    private String title;
    private String limitMode;
    private String objectString;
    private String patternMode;
    private String masterHandlerClass;
    private String masterTariffMode;

    /**
     * Null means "not yet read from data". Like the module and service caches, setData resets
     * this, so labels are read again from the replaced document.
     */
    private Set<Integer> contractLabels = null;

    /**
     * Caches for getModuleList and getServiceList; null means not yet computed, either because no
     * getter has run yet or because setData has just cleared them.
     */
    private List<String> moduleList = null;
    private List<String> serviceList = null;

    /**
     * The script, tariff plan, tariff group and master parameter collections start empty rather
     * than null, but their setters store whatever is passed, null included, without copying it.
     */
    private List<Integer> scriptList = new ArrayList<>();


    private List<String> tariffPlanList = new ArrayList<>();
    private List<Integer> tariffGroupList = new ArrayList<>();

    private Set<Integer> masterRequiredParameterIds = new HashSet<>();
    private Set<Integer> masterOptionalParameterIds = new HashSet<>();

    /**
     * Source for the lazily derived module, service, label and web menu values; replacing it
     * through setData is what keeps the caches in step with it.
     */
    private Document data;

    /**
     * The outer setters assign a field and return this for chaining; apart from setData, none of
     * them touches a cache.
     */
    public int getNamePatternId() {
        return namePatternId;
    }

    public ContractPattern setNamePatternId(int namePatternId) {
        this.namePatternId = namePatternId;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public ContractPattern setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    /**
     * Collects the mid attribute of each element under /data/modules into a HashSet first, so
     * duplicate module ids collapse and the list order follows hash iteration, not document order;
     * for example, children with mid 3, 3 and 5 give a two-element list. With no document the
     * cached list is empty. If selecting elements throws, the exception is caught and ignored, and
     * the list holds whatever ids were gathered before the failure; that result stays cached until
     * setData.
     */
    public List<String> getModuleList() {
        if (this.moduleList == null) {
            Set<String> moduleSet = new HashSet<>();

            // The cache field is assigned before reading, so later calls return this same list
            // instance, and changes a caller makes to it persist until setData.
            this.moduleList = new ArrayList<>();

            if (data != null) {
                try {
                    // The XPath matches every child element of /data/modules whatever its tag
                    // name; only its mid attribute is read.
                    for (Element moduleElement : XMLUtils.selectElements(data, "/data/modules/*")) {
                        moduleSet.add(moduleElement.getAttribute("mid"));
                    }
                } catch (Exception e) {
                }

                for (String val : moduleSet) {
                    moduleList.add(val);
                }
            }
        }

        return moduleList;
    }

    @XmlAttribute
    public int getPatternId() {
        return patternId;
    }

    public ContractPattern setPatternId(int patternId) {
        this.patternId = patternId;
        return this;
    }

    public ContractPattern setTitle(String title) {
        this.title = title;
        return this;
    }

    public ContractPattern setClosesumma(BigDecimal closesumma) {
        this.closesumma = closesumma;
        return this;
    }

    public ContractPattern setLimitMode(String limitMode) {
        this.limitMode = limitMode;
        return this;
    }

    public ContractPattern setTariffPlanList(List<String> value) {
        this.tariffPlanList = value;
        return this;
    }

    public ContractPattern setGroups(long groups) {
        this.groups = groups;
        return this;
    }

    public ContractPattern setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public ContractPattern setParamsGroupId(int paramsGroupId) {
        this.paramsGroupId = paramsGroupId;
        return this;
    }

    public ContractPattern setFc(int fc) {
        this.fc = fc;
        return this;
    }

    public ContractPattern setDaysToLive(int daysToLive) {
        this.daysToLive = daysToLive;
        return this;
    }

    public ContractPattern setTariffGroupList(List<Integer> value) {
        this.tariffGroupList = value;
        return this;
    }

    @XmlAttribute
    public String getTitle() {
        return title;
    }

    @XmlAttribute
    public BigDecimal getClosesumma() {
        return closesumma;
    }

    @XmlAttribute
    public String getLimitMode() {
        return limitMode;
    }

    /**
     * Returns the held list itself, so a caller adding plan entries changes this pattern directly.
     */
    public List<String> getTariffPlanList() {
        return tariffPlanList;
    }

    @XmlAttribute
    public long getGroups() {
        return groups;
    }

    @XmlAttribute
    public int getMode() {
        return mode;
    }

    @XmlAttribute
    public int getParamsGroupId() {
        return paramsGroupId;
    }

    @XmlAttribute
    public int getFc() {
        return fc;
    }

    @XmlAttribute
    public int getDaysToLive() {
        return daysToLive;
    }

    public List<Integer> getTariffGroupList() {
        return tariffGroupList;
    }

    /**
     * Reads the sid attribute of every item element under any addServices element at any depth, in
     * document order and without removing duplicates, unlike getModuleList. The result is cached
     * in serviceList until setData; an exception while selecting is caught and ignored, leaving
     * the items added so far.
     */
    public List<String> getServiceList() {
        if (this.serviceList == null) {

            this.serviceList = new ArrayList<String>();

            if (data != null) {
                try {
                    for (Element moduleElement : XMLUtils.selectElements(data, "//addServices/item")) {
                        serviceList.add(moduleElement.getAttribute("sid"));
                    }
                } catch (Exception e) {
                }
            }
        }

        return serviceList;
    }

    @XmlJavaTypeAdapter(type = Document.class, value = XmlAdapters.DocumentAdapter.class)
    public Document getData() {
        return data;
    }

    /**
     * The Builder's setData delegates here as well, so a built or copied pattern starts with all
     * three caches empty.
     */
    public ContractPattern setData(Document data) {
        this.data = data;
        this.moduleList = null;
        this.serviceList = null;
        this.contractLabels = null;
        return this;
    }

    public List<Integer> getScriptList() {
        return this.scriptList;
    }

    public ContractPattern setScriptList(List<Integer> scriptId) {
        this.scriptList = scriptId;
        return this;
    }

    @XmlAttribute
    public int getStatus() {
        return status;
    }

    public ContractPattern setStatus(int status) {
        this.status = status;
        return this;
    }

    public ContractPattern setObjectString(String objectString) {
        this.objectString = objectString;
        return this;
    }

    @XmlAttribute
    public String getObjectString() {
        return objectString;
    }

    public String getPatternMode() {
        return patternMode;
    }

    public ContractPattern setPatternMode(String patternMode) {
        this.patternMode = patternMode;
        return this;
    }

    public String getMasterHandlerClass() {
        return masterHandlerClass;
    }

    public ContractPattern setMasterHandlerClass(String masterHandlerClass) {
        this.masterHandlerClass = masterHandlerClass;
        return this;
    }

    public String getMasterTariffMode() {
        return masterTariffMode;
    }

    public ContractPattern setMasterTariffMode(String masterTariffMode) {
        this.masterTariffMode = masterTariffMode;
        return this;
    }

    /**
     * Derived, not stored: each call reads the webMenuId attribute of the document's root element
     * through Utils.parseInt with -1 as the fallback. It returns -1 when there is no document or
     * the read throws. The class has no setter for it, so the value changes only when the document
     * does, even though it is marshalled with the other attributes.
     */
    @XmlAttribute
    public int getWebMenuId() {
        int webMenuId = -1;

        if (data != null) {
            try {
                webMenuId = Utils.parseInt(data.getDocumentElement().getAttribute("webMenuId"), -1);
            } catch (Exception e) {
            }
        }

        return webMenuId;
    }

    @XmlAttribute
    public int getDomainId() {
        return domainId;
    }

    public ContractPattern setDomainId(int domainId) {
        this.domainId = domainId;
        return this;
    }


    /**
     * Unlike the module and service readers, this one lets exceptions thrown while reading reach
     * the caller. The empty set is cached before reading, so if a later item fails, the partly
     * filled set stays cached and the next call returns it without reading again. Ids go into a
     * HashSet, so a repeated item id counts once; the XPath matches contractLabels/item under a
     * data element at any depth.
     */
    public Set<Integer> getContractLabels() throws Exception {
        if (contractLabels == null) {
            contractLabels = new HashSet<>();

            if (this.getData() != null) {
                for (Element item : XMLUtils.selectElements(this.getData(), "//data/contractLabels/item")) {
                    int contractLabelId = Utils.parseInt(item.getAttribute("id"));

                    contractLabels.add(contractLabelId);
                }
            }
        }
        return contractLabels;
    }

    /**
     * Returns the stored set itself, not a copy, so ids a caller adds change this pattern and any
     * copy that shares the set.
     */
    public Set<Integer> getMasterRequiredParameterIds() {
        return masterRequiredParameterIds;
    }

    public ContractPattern setMasterRequiredParameterIds(Set<Integer> masterRequiredParameterIds) {
        this.masterRequiredParameterIds = masterRequiredParameterIds;
        return this;
    }

    public Set<Integer> getMasterOptionalParameterIds() {
        return masterOptionalParameterIds;
    }

    public ContractPattern setMasterOptionalParameterIds(Set<Integer> masterOptionalParameterIds) {
        this.masterOptionalParameterIds = masterOptionalParameterIds;
        return this;
    }

    /**
     * Builds a new pattern that carries every stored field through the Builder. The Document and
     * the collections are passed by reference, so the copy shares those instances with this
     * pattern and a change to one list is seen through both. Builder.setData runs setData on the
     * new instance, so its module, service and label caches start empty and are read again from
     * the shared document instead of being carried over.
     */
    public ContractPattern copy() {
        return ContractPattern.builder()
                .setId(this.id)
                .setFc(this.fc)
                .setMode(this.mode)
                .setStatus(this.status)
                .setDaysToLive(this.daysToLive)
                .setPatternId(this.patternId)
                .setDomainId(this.domainId)
                .setParamsGroupId(this.paramsGroupId)
                .setGroups(this.groups)
                .setClosesumma(this.closesumma)
                .setTitle(this.title)
                .setLimitMode(this.limitMode)
                .setNamePatternId(this.namePatternId)
                .setHidden(this.hidden)
                .setObjectString(this.objectString)
                .setPatternMode(this.patternMode)
                .setMasterHandlerClass(this.masterHandlerClass)
                .setMasterTariffMode(this.masterTariffMode)
                .setData(this.data)
                .setTariffGroupList(this.tariffGroupList)
                .setTariffPlanList(this.tariffPlanList)
                .setMasterRequiredParameterIds(this.masterRequiredParameterIds)
                .setMasterOptionalParameterIds(this.masterOptionalParameterIds)
                .setScriptList(this.scriptList)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }


    /**
     * Writes straight into the private fields of one ContractPattern and bypasses the outer fluent
     * setters, except for setData.
     */
    public static class Builder {

        /**
         * Created together with the Builder, so every builder starts from the class defaults, such
         * as hidden false and empty script and tariff lists.
         */
        private ContractPattern contractPattern = new ContractPattern();

        /**
         * Private, so builders come only from ContractPattern.builder().
         */
        private Builder() {

        }

        public Builder setId(int id) {
            this.contractPattern.id = id;
            return this;
        }

        public Builder setClosesumma(BigDecimal closesumma) {
            this.contractPattern.closesumma = closesumma;
            return this;
        }

        public Builder setLimitMode(String limitMode) {
            this.contractPattern.limitMode = limitMode;
            return this;
        }

        public Builder setMode(int mode) {
            this.contractPattern.mode = mode;
            return this;
        }

        public Builder setFc(int fc) {
            this.contractPattern.fc = fc;
            return this;
        }

        public Builder setTitle(String title) {
            this.contractPattern.title = title;
            return this;
        }

        public Builder setTariffPlanList(List<String> value) {
            this.contractPattern.tariffPlanList = value;
            return this;
        }

        public Builder setParamsGroupId(int paramsGroupId) {
            this.contractPattern.paramsGroupId = paramsGroupId;
            return this;
        }

        public Builder setDaysToLive(int daysToLive) {
            this.contractPattern.daysToLive = daysToLive;
            return this;
        }

        public Builder setTariffGroupList(List<Integer> value) {
            this.contractPattern.tariffGroupList = value;
            return this;
        }

        public Builder setNamePatternId(int namePatternId) {
            this.contractPattern.namePatternId = namePatternId;
            return this;
        }

        public Builder setHidden(boolean hidden) {
            this.contractPattern.hidden = hidden;
            return this;
        }

        /**
         * Calls the pattern's setData instead of assigning the field, so the lazy caches are
         * cleared along with the document.
         */
        public Builder setData(Document data) {
            this.contractPattern.setData(data);
            return this;
        }

        public Builder setPatternId(int patternId) {
            this.contractPattern.patternId = patternId;
            return this;
        }

        public Builder setStatus(int status) {
            this.contractPattern.status = status;
            return this;
        }

        public Builder setObjectString(String objectString) {
            this.contractPattern.objectString = objectString;
            return this;
        }

        public Builder setDomainId(int domainId) {
            this.contractPattern.domainId = domainId;
            return this;
        }

        public Builder setGroups(long groups) {
            this.contractPattern.groups = groups;
            return this;
        }

        public Builder setPatternMode(String patternMode) {
            this.contractPattern.patternMode = patternMode;
            return this;
        }

        public Builder setScriptList(List<Integer> scriptIds) {
            this.contractPattern.scriptList = scriptIds;
            return this;
        }

        public Builder setMasterRequiredParameterIds(Set<Integer> masterRequiredParameterIds) {
            this.contractPattern.masterRequiredParameterIds = masterRequiredParameterIds;
            return this;
        }

        public Builder setMasterOptionalParameterIds(Set<Integer> masterOptionalParameterIds) {
            this.contractPattern.masterOptionalParameterIds = masterOptionalParameterIds;
            return this;
        }

        public Builder setMasterHandlerClass(String masterHandlerClass) {
            this.contractPattern.masterHandlerClass = masterHandlerClass;
            return this;
        }

        public Builder setMasterTariffMode(String masterTariffMode) {
            this.contractPattern.masterTariffMode = masterTariffMode;
            return this;
        }

        public ContractPattern build() {
            final ContractPattern pattern = this.contractPattern;
            // Dropping the reference makes each Builder single-use: any later setter or build call
            // dereferences null and throws NullPointerException.
            this.contractPattern = null;
            return pattern;
        }
    }
}
