/*
 * Saves a contract pattern from request parameters. The optional "modules" XML becomes the
 * pattern's data document, or an empty data root when absent, and a deep copy of the "plugins"
 * element from the optional "plugins" XML is appended to it. A webMenuId attribute and a
 * contractLabels list are then added, and all the values go into a ContractPattern that
 * ContractPatternDao stores under the id from "pid". The check for required fields runs only after
 * both XML parameters are parsed, so malformed XML fails before a missing-field error does.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.io.StringReader;
import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionUpdateContractPattern
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String title = getParameter("title");
        String mode = getParameter("mode");
        String tariff = getParameter("tariff");
        // The -1 default marks an absent value, and the check below rejects it.
        int parameter = getIntParameter("parameter",-1);

        String modules = getParameter("modules",null);
		// With ErrorShowType.EXCEPTION, malformed modules XML aborts the action with an exception
		// rather than yielding null.
		Document data = modules == null ? null : XMLUtils.parseDocument(new InputSource(new StringReader(modules)), XMLUtils.ErrorShowType.EXCEPTION);

		// создание "пустого" документа если он нулевой
		if( data == null) {
            data = XMLUtils.parseDocument(new InputSource(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data/>")));
        }

		// извлечение плагинов из параметра и добавление их в данные шаблона
        String dataPlugins = getParameter("plugins",null);
		// Plugins are merged into the modules document, which the empty-document fallback above has
		// already made non-null.
		Document pluginsDoc = dataPlugins == null ? null : XMLUtils.parseDocument(new InputSource(new StringReader(dataPlugins)), XMLUtils.ErrorShowType.EXCEPTION);
		if(pluginsDoc != null) {
			Element plugins = XMLUtils.getElement(pluginsDoc,"plugins");
	    	// importNode with deep=true copies the whole plugins subtree into the data document,
	    	// because DOM does not allow a node owned by pluginsDoc to be appended there directly.
	    	data.getDocumentElement().appendChild(data.importNode(plugins, true));
		}

        // parameter must be 0 or greater, so an absent value (-1) or an explicit negative both
        // count as missing.
        if (title == null || mode == null || tariff == null || parameter < 0) {
            throw new BGIllegalArgumentException();
        }
		Element dataElement = data.getDocumentElement();
		dataElement.setAttribute("webMenuId", getParameter("web_menu_id"));
		// contractLabels gets one item child per integer that Utils.toIntegerList returns for the
		// "contractLabels" parameter, each carrying that integer as its id attribute.
		Element contractLabels = XMLUtils.createElement(dataElement, "contractLabels");
        for(Integer contractLabelId : Utils.toIntegerList(getParameter("contractLabels"))){
			Element item = XMLUtils.createElement(contractLabels, "item");
			item.setAttribute("id", contractLabelId.toString());
        }
		// limitMode is reduced to "on" or "off": any value other than exactly "on", including
		// absence, becomes "off"; likewise mode is 1 only for the string "1", so "2" is stored as
		// 0.
		ContractPattern pattern = ContractPattern.builder()
			.setClosesumma( getBigDecimalParameter("limit", BigDecimal.ZERO))
			.setLimitMode( "on".equals( getParameter("limitMode")) ? "on" : "off")
			.setMode( mode.equals("1") ? 1 : 0)
			.setFc( getIntParameter("face", 0))
			.setTitle( title)
			.setParamsGroupId( parameter)
			.setDaysToLive( getIntParameter("dtl", 0))
			.setNamePatternId( getIntParameter("name_pattern_id", 0))
			.setHidden( getBooleanParameter("hidden", false))
			.setData( data)
			.setPatternId( getIntParameter("title_pattern_id", 0))
			.setStatus( getIntParameter("status", 0))
			.setObjectString( getParameter("objects"))
			.setDomainId( getIntParameter("domainId", 0))
			.setTariffPlanList(Utils.toList(tariff))
			.setTariffGroupList(Utils.toIntegerList(getParameter("tgid")))
			.setScriptList(Utils.toIntegerList(getParameter("script")))
			.setPatternMode( getParameter( "patternMode"))
			.setMasterHandlerClass( getParameter( "masterHandlerClass"))
			.setMasterTariffMode( getParameter( "masterTariffMode"))
			.setMasterRequiredParameterIds( Utils.toIntegerSet(getParameter( "masterRequiredParameterIds")))
			.setMasterOptionalParameterIds( Utils.toIntegerSet(getParameter( "masterOptionalParameterIds")))
			.build();

		new ContractPatternDao(con).updateContractPattern( getIntParameter("pid", -1), pattern);
    }
}
