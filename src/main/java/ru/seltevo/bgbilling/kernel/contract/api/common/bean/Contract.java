/*
 * Holds one billing contract as a mutable bean whose id and title come from IdTitle, and exposes
 * its fields to JAXB as XML attributes through the annotated getters. The hierarchy flags isSuper,
 * isSub, isDependSub and isIndependSub are not stored. Each call derives them from superCid and
 * balanceSubMode. getFace and setFace map the raw personType byte to and from ContractFace.
 * Builder either starts from a new Contract or wraps an existing one and writes straight into its
 * fields, so build hands back that same instance rather than a copy.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Контракт
 */
public class Contract extends IdTitle {

    /**
     * Codes for balanceMode; setBalanceMode and the builder store whatever byte they are given, so
     * nothing here limits the field to these two values.
     */
    public static final byte CREDIT_BALANCE_MODE = 0;
    public static final byte DEBET_BALANCE_MODE = 1;

    /**
     * контракт не подчиняется
     */
    public static final int IS_SUPER = -1;
    /**
     * Threshold used by isSub, isDependSub and isIndependSub: only superCid values strictly
     * greater than this count as subordinate, so 0 marks a contract with no superior and -1
     * (IS_SUPER) a head contract.
     */
    public static final int IS_INDEPENDENT = 0;

    //режимы зависимых абонентов данного контракта
    /**
     * режим с общим балансом
     */
    public static final int SUB_MODE_DEPENDENT = 0;
    /**
     * режим с индивидуальным балансом
     */
    public static final int SUB_MODE_INDEPENDENT = 1;

    /**
     * Bit mask of contract groups; starts at 0, with no bits set.
     */
    private long groups = 0l;

    private String password;
    private Date dateFrom;
    private Date dateTo;
    private byte balanceMode;//режим баланса Кред/Дебет
    /**
     * Starts as BigDecimal.ZERO rather than null, so toString prints 0 for a contract whose limit
     * was never set; setBalanceLimit stores null as given.
     */
    private BigDecimal limit = BigDecimal.ZERO;//лимит для баланса
    private int paramGroupId;//настраиваемые параметры
    /**
     * getFace reads 0 as FIZIC and every other value as URIC; setFace writes only 0 or 1.
     */
    private byte personType;//тип фин лица Физик/Юрик
    private boolean hidden;
    /**
     * -1 (IS_SUPER) marks a head contract, 0 an independent one, and a positive value the id of
     * the superior contract, as read by isSuper and isSub.
     */
    private int superCid;//высший контракт
    /**
     * Defaults to an empty string, so the getter and toString give "" rather than null until a
     * value is set.
     */
    private String dependSubList = "";
    private byte status;
    private Date statusTimeChange;
    /**
     * Defaults to an empty string, so toString shows empty brackets after the title rather than
     * null.
     */
    private String comment = "";
    private int commentPatternId;//id шаблона
    /**
     * Compared against SUB_MODE_DEPENDENT and SUB_MODE_INDEPENDENT only when superCid is positive;
     * a value matching neither makes both isDependSub and isIndependSub false.
     */
    private byte balanceSubMode;//доп.режим баланса зависимых абонет.
    private int domainId;

    @Override
    public String toString() {
        // Builds multi-line text: the title with the comment in brackets, then one "Name = value"
        // line per field, with statusTimeChange formatted by TimeUtils using the yyyy-MM-dd
        // pattern and commentPatternId printed under the label TitlePatternId.
        return title + "[ " + comment + " ]" +
            "\nStatus = "+status +
            "\nPeriod = "+dateFrom + " - " + dateTo +
            "\nLimit = "+limit +
            "\nBalanceMode = "+balanceMode +
            "\nSuperCid = "+superCid +
            "\nDependSubList = "+dependSubList +
            "\nBalanceSubMode = "+balanceSubMode +
            "\nGroups = "+groups +
            "\nParamGroupId = "+paramGroupId +
            "\nPersonType = "+personType +
            "\nHidden = "+hidden +
            "\nTitlePatternId = "+commentPatternId +
            "\nStatusTimeChange = "+ TimeUtils.format(statusTimeChange, "yyyy-MM-dd") +
            "\nPassword = "+password;
    }

    /**
     * битовая маска групп контракта
     */
    @XmlAttribute
    public long getGroups() {
        return groups;
    }
    public void setGroups(long groups) {
        this.groups = groups;
    }


    /**
     * password
     */
    @XmlAttribute
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }


    /**
     * дата открытия
     */
    @XmlAttribute
    public Date getDateFrom() {
        return dateFrom;
    }
    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }


    /**
     * дата закрытия контракта
     */
    @XmlAttribute
    public Date getDateTo() {
        return dateTo;
    }
    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }


    /**
     * режим баланса
     */
    @XmlAttribute
    public byte getBalanceMode() {
        return balanceMode;
    }
    public void setBalanceMode(byte balanceMode) {
        this.balanceMode = balanceMode;
    }


    /**
     * лимит баланса контракта
     */
    @XmlAttribute
    public BigDecimal getBalanceLimit() {
        // Backs the limit field, but the getter/setter pair is named balanceLimit, so balanceLimit
        // is the property name JAXB sees, not limit.
        return limit;
    }
    public void setBalanceLimit(BigDecimal limit) {
        this.limit = limit;
    }


    /** id группы настраиваемых параметров */
    @XmlAttribute
    public int getParamGroupId() {
        return paramGroupId;
    }
    public void setParamGroupId(int paramGroupId) {
        this.paramGroupId = paramGroupId;
    }


    /**
     * Возвращает тип фин лица: Физик/Юрик
     */
    @XmlAttribute
    public byte getPersonType() {
        return personType;
    }
    public void setPersonType(byte personType) {
        this.personType = personType;
    }


    /**
     * устанавливает тип фин лица из ContractFace и возвращает текущий объект контракта
     */
    public Contract setFace(ContractFace contractFace) {
        // FIZIC maps to 0 and any other argument, null included, maps to 1; returning this lets
        // the call be chained.
        this.personType = (byte) (ContractFace.FIZIC == contractFace ? 0 : 1);
        return this;
    }


    /**
     * получение типа фин лица
     */
    @XmlAttribute
    public ContractFace getFace() {
        // Only 0 yields FIZIC. Any other stored byte, for example 5 set through setPersonType,
        // reads as URIC, and a later setFace(getFace()) would rewrite it as 1.
        return personType == 0 ? ContractFace.FIZIC : ContractFace.URIC;
    }


    /**
     * комментарий
     */
    @XmlAttribute
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }


    /** скрыть/показать даные */
    @XmlAttribute
    public boolean isHidden() {
        return hidden;
    }
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }


    /**
     * id верхнего контракта
     */
    @XmlAttribute
    public int getSuperCid() {
        return superCid;
    }
    public void setSuperCid(int superCid) {
        this.superCid = superCid;
    }


    /**
     * список зависимых абонентов
     */
    @XmlAttribute
    public String getDependSubList() {
        return dependSubList;
    }
    public void setDependSubList(String dependSubList) {
        this.dependSubList = dependSubList;
    }

    
    /**
     * id статуса
     */
    @XmlAttribute
    public byte getStatus() {
        return status;
    }
    public void setStatus(byte status) {
        this.status = status;
    }


    /**
     * дата смены статуса
     */
    @XmlAttribute
    public Date getStatusTimeChange() {
        return statusTimeChange;
    }
    public void setStatusTimeChange(Date statusTimeChange) {
        this.statusTimeChange = statusTimeChange;
    }


    /**
     * toString prints this value under the label TitlePatternId rather than CommentPatternId.
     */
    @XmlAttribute
    public int getCommentPatternId() {
        return commentPatternId;
    }
    public void setCommentPatternId(int commentPatternId) {
        this.commentPatternId = commentPatternId;
    }


    @XmlAttribute
    public byte getBalanceSubMode() {
        return balanceSubMode;
    }
    public void setBalanceSubMode(byte balanceSubMode) {
        this.balanceSubMode = balanceSubMode;
    }


    /**
     * является главным
     */
    @XmlAttribute
    public boolean isSuper() {
        // True only for the exact value -1, so a head contract gives false from isSub, isDependSub
        // and isIndependSub.
        return superCid == IS_SUPER;
    }


    /**
     * выполняет проверку, что контракт является зависимым - superCid > 0
     */
    @XmlAttribute
    public boolean isSub() {
        // Example: superCid 42 gives true; 0 and -1 both give false, so isSuper and isSub never
        // hold together.
        return superCid > IS_INDEPENDENT;
    }


    /**
     * зависимый по абонентам
     */
    @XmlAttribute
    public boolean isDependSub() {
        // Example: superCid 42 with balanceSubMode 0 gives true, and with balanceSubMode 1 false;
        // for superCid 0 or -1 the result is false whatever the sub-mode.
        return superCid > IS_INDEPENDENT && balanceSubMode == SUB_MODE_DEPENDENT;
    }


    /**
     * не зависимый по абонентам
     */
    @XmlAttribute
    public boolean isIndependSub() {
        // Mirror of isDependSub: superCid 42 with balanceSubMode 1 gives true; a sub-mode other
        // than 0 or 1 makes both this and isDependSub false.
        return superCid > IS_INDEPENDENT && balanceSubMode == SUB_MODE_INDEPENDENT;
    }


    /**
     * проверяет является ли указанная дата в диапазоне интервала dateFrom - dateTo
     */
    public boolean isActualDate(Date date) {
        // Passes the date and this contract's dateFrom and dateTo to TimeUtils.dateInRange, which
        // decides how null bounds or a null date are treated.
        return TimeUtils.dateInRange(date, dateFrom, dateTo);
    }


    /**
     * id домена
     */
    @XmlAttribute
    public int getDomainId() {
        return domainId;
    }
    public void setDomainId(int domainId) {
        this.domainId = domainId;
    }


    /**
     * Starts a builder around a new Contract whose fields hold their declared defaults.
     */
    public static Builder builder() {
        return new Builder();
    }


    /**
     * Wraps the given contract itself. Each builder setter then changes that object in place, and
     * the change is visible to any other code holding it.
     */
    public static Builder builder(Contract contract) {
        return new Builder(contract);
    }



    /** builder контракта */
    public static class Builder {

        /**
         * Target being filled; the setters below write its fields directly and bypass the Contract
         * setters.
         */
        private Contract contract;

        private Builder() {
            this.contract = new Contract();
        }

        private Builder(Contract contact) {
            this.contract = contact;
        }


        /** id контракта */
        public Builder setId(int id) {
            // id and title are fields inherited from IdTitle, set here directly rather than
            // through a setter.
            contract.id = id;
            return this;
        }


        /** название контракта */
        public Builder setTitle(String title) {
            contract.title = title;
            return this;
        }


        /** password */
        public Builder setPassword(String password) {
            contract.password = password;
            return this;
        }


        /** дата начала существования контракта */
        public Builder setDateFrom(Date dateFrom) {
            contract.dateFrom = dateFrom;
            return this;
        }


        /** дата окончания существования контракта */
        public Builder setDateTo(Date dateTo) {
            contract.dateTo = dateTo;
            return this;
        }


        /** битовая маска групп контракта */
        public Builder setGroups(long groups) {
            contract.groups = groups;
            return this;
        }


        /** установка id статуса */
        public Builder setStatus(byte status) {
            contract.status = status;
            return this;
        }


        /** установка состояния режима баланса */
        public Builder setBalanceMode(byte balanceMode) {
            contract.balanceMode = balanceMode;
            return this;
        }


        /** установка  лимита */
        public Builder setBalanceLimit(BigDecimal limit) {
            contract.limit = limit;
            return this;
        }


        /** установка списка зависимых абонентов */
        public Builder setDependSubList(String dependSubList) {
            contract.dependSubList = dependSubList;
            return this;
        }


        /** установка типа лица */
        public Builder setPersonType(byte personType) {
            contract.personType = personType;
            return this;
        }


        /** установка id групп настраиваемых параметров */
        public Builder setParamGroupId(int paramGroupId) {
            contract.paramGroupId = paramGroupId;
            return this;
        }


        /** установка комментария */
        public Builder setComment(String comment) {
            contract.comment = comment;
            return this;
        }


        /** установка id высшего договора */
        public Builder setSuperContractId(int superContractId) {
            // Named differently from the bean's setSuperCid, but writes the same superCid field
            // that drives isSuper and isSub.
            contract.superCid = superContractId;
            return this;
        }


        /** установка даты смены статуса */
        public Builder setStatusTimeChange(Date statusTimeChange) {
            contract.statusTimeChange = statusTimeChange;
            return this;
        }


        /** установка id шаблона */
        public Builder setCommentPatternId(int commentPatternId) {
            contract.commentPatternId = commentPatternId;
            return this;
        }


        /** дополнительный режим баланса зависимых абонентов */
        public Builder setBalanceSubMode(byte balanceSubMode) {
            contract.balanceSubMode = balanceSubMode;
            return this;
        }


        /** id домена */
        public Builder setDomainId(int domainId) {
            contract.domainId = domainId;
            return this;
        }


        /** скрыть/показать данные */
        public Builder setHidden(boolean hidden) {
            contract.hidden = hidden;
            return this;
        }


        /**
         * Returns the instance the builder has been writing to. The builder keeps its reference,
         * so later setter calls still modify the returned contract, and a second build returns the
         * same object.
         */
        public Contract build() {
            return this.contract;
        }
    }
}
