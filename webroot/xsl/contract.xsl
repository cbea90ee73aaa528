<?xml version="1.0" encoding="UTF-8"?>
<!--
	Карточка договора (действие contract/ContractCard, contentType=html): данные договора,
	выбранные настройками contractcard.*, его тарифы, параметры, модули и объекты.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<head>
				<title>Карточка договора</title>
			</head>
			<body>
				<h2>Карточка договора<xsl:if test="contract/@title"><xsl:text> </xsl:text><xsl:value-of select="contract/@title"/></xsl:if></h2>
				<xsl:apply-templates select="contract"/>
				<xsl:apply-templates select="parameters"/>
				<xsl:apply-templates select="module"/>
				<xsl:apply-templates select="objects"/>
				<xsl:apply-templates select="sub_contract_depend | sub_contract_independ | super_contract"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="contract">
		<xsl:if test="@cid">
			<table border="1" cellspacing="0" cellpadding="3">
				<tr><td>Договор</td><td><xsl:value-of select="@title"/></td></tr>
				<tr><td>Период</td><td><xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></td></tr>
				<tr><td>Комментарий</td><td><xsl:value-of select="@comment"/></td></tr>
				<xsl:if test="@balance_rest">
					<tr><td>Остаток</td><td><xsl:value-of select="@balance_rest"/></td></tr>
				</xsl:if>
				<tr><td>Лимит</td><td><xsl:value-of select="@limit"/></td></tr>
				<tr><td>Статус с</td><td><xsl:value-of select="@status_date"/></td></tr>
			</table>
		</xsl:if>
		<xsl:if test="tariff | tariff_future | personal_tariff | tariff_option">
			<h3>Тарифы</h3>
			<table border="1" cellspacing="0" cellpadding="3">
				<xsl:for-each select="tariff | tariff_future | personal_tariff">
					<tr><td><xsl:value-of select="@tariff_plan | @title"/></td><td><xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></td></tr>
				</xsl:for-each>
				<xsl:for-each select="tariff_option">
					<tr><td><xsl:value-of select="@option_title"/></td><td><xsl:value-of select="@time_from"/> - <xsl:value-of select="@time_to"/></td></tr>
				</xsl:for-each>
			</table>
		</xsl:if>
	</xsl:template>

	<xsl:template match="parameters">
		<h3>Параметры</h3>
		<table border="1" cellspacing="0" cellpadding="3">
			<xsl:for-each select="parameter">
				<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@value"/></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template match="module">
		<h3>Модуль <xsl:value-of select="@title"/></h3>
	</xsl:template>

	<xsl:template match="objects">
		<h3>Объекты</h3>
		<table border="1" cellspacing="0" cellpadding="3">
			<xsl:for-each select="object">
				<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template match="sub_contract_depend | sub_contract_independ | super_contract">
		<p>Связанный договор: <xsl:value-of select="contract/@title"/> (<xsl:value-of select="@cid"/>)</p>
	</xsl:template>

</xsl:stylesheet>
