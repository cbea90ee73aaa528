package ru.seltevo.bgbilling.kernel.contract.pattern.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractTariffData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.common.model.IdTitle;

/**
 * Each method is published as a SOAP operation; the jaxws wrapper classes mirror the method and
 * parameter names, so renaming a method or a WebParam changes the wire contract for every client.
 */
@WebService
@XmlSeeAlso({
    // Listed so JAXB can bind these types even where they appear only inside lists or nested beans
    // and are not reachable from the method signatures alone.
    ContractTariffData.class, ContractParameterData.class, IdTitle.class, BGSequence.class, KeyValue.class
})
public interface ContractPatternService
{
    /**
     * @return список именованных нумератров шаблона
     */
    public List<ContractPatternNamedNumber> numedNumberPatternList() throws Exception;

    /**
     * Метод обновления параметров именованного нумератора переданного в аргументе
     * @param namedNumber Объект именованного нумератора
     */
    public void updateNamedNumber(
        @WebParam( name = "namedNumber" )
        ContractPatternNamedNumber namedNumber )
        throws Exception;

    /**
     * Метод для получения следующего номера для именованного нумератора
     * @param title название именованного нумератора
     */
    public int getNextNamedNumberIndex(
           @WebParam (name="title")
            String title )
        throws Exception;

    /**
     * Удаление именованного нумератора
     * @param id идентификатор именованного нумератора
     */
    public void deleteNamedNumber(
        @WebParam( name = "id" )
        int id )
        throws Exception;

    // The nondef parameter is passed through as a string under the name "nondef"; its accepted
    // values are decided by the implementation.
    public List<ContractPatternInfo> contractPatternlist(
        @WebParam( name = "nondef" )
        String nondef )
        throws Exception;

    // Returns the contract parameter entries stored for the given pattern identifier.
    public List<ContractParameterData> contractPatternContractParameterList(
        @WebParam( name = "contractPatternId" )
        int contractPatternId )
        throws Exception;

    // Returns the tariff entries stored for the given pattern identifier.
    public List<ContractTariffData> contractPatternTariffList(
        @WebParam( name = "contractPatternId" )
        int contractPatternId )
        throws Exception;

    /**
     * @return список шаблонов договоров.
     */
    public List<IdTitle> contractPatterns(
        @WebParam( name = "showHidden" )
        boolean showHidden)
        throws Exception;

    // Takes no arguments, so its request wrapper PatternDataGet has no fields.
    public PatternData patternDataGet() throws Exception;

    /**
     * @return all sequences.
     */
    public List<BGSequence> patternSequenceList() throws Exception;

    /**
     * @return titles list of all sequences.
     */
    public List<IdTitle> patternSequenceTitles() throws Exception;

    /**
     * @return sequence for passed ID.
     */
    public BGSequence patternSequenceGet(
        @WebParam( name = "sequenceId" )
        int sequenceId )
        throws Exception;

    /**
     * @return ID after saving.
     */
    public int patternSequenceUpdate(
        @WebParam( name = "sequence" )
        BGSequence sequence )
        throws Exception;

    /**
     * Delete sequence for passed ID.
     */
    public boolean patternSequenceDelete(
        @WebParam( name = "sequenceId" )
        int sequenceId )
        throws Exception;

    /**
     * @return all generators.
     */
    public List<BGGenerator> patternGeneratorList() throws Exception;

    /**
     * @return titles list of all generators.
     */
    public List<IdTitle> patternGeneratorTitles() throws Exception;

    /**
     * @return generator for passed ID.
     */
    public BGGenerator patternGeneratorGet(
        @WebParam( name = "generatorId" )
        int generatorId )
        throws Exception;

    /**
     * @return ID after saving.
     */
    public int patternGeneratorUpdate(
        @WebParam( name = "generator" )
        BGGenerator generator )
        throws Exception;

    /**
     * Delete generator for passed ID.
     */
    public boolean patternGeneratorDelete(
        @WebParam( name = "generatorId" )
        int generatorId )
        throws Exception;

    // Takes no arguments; results come back as key-value pairs in the "return" element.
    public List<KeyValue> contractParameterGroupList()
        throws Exception;

    // Takes no arguments; its request wrapper ContractCommentPatternList is an empty element.
    public List<KeyValue> contractCommentPatternList()
        throws Exception;
}
