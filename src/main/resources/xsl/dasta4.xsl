<?xml version="1.0" encoding="UTF-8"?>
<!-- DASTA 4 report as the HTML body of a Clickbox mail. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:d="urn:cz-mzcr:ns:dasta:ds4:ds_dasta">
    <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
    <xsl:template match="/d:dasta">
        <div>
            <h3>DASTA 4 - zpráva <xsl:value-of select="d:zprava/@cislo"/> (<xsl:value-of select="@typ_odesm"/>)</h3>
            <p>Pacient: <xsl:value-of select="normalize-space(concat(d:pacient/@titul_pred, ' ', d:pacient/@jmeno, ' ', d:pacient/@prijmeni, ' ', d:pacient/@titul_za))"/>,
                nar. <xsl:value-of select="d:pacient/@dat_dn"/></p>
            <table>
                <tr><th>Vyšetření</th><th>Hodnota</th><th>Jednotka</th></tr>
                <xsl:for-each select="d:zprava/d:vysledek">
                    <tr><td><xsl:value-of select="@nazev"/></td><td><xsl:value-of select="@hodnota"/></td><td><xsl:value-of select="@jednotka"/></td></tr>
                </xsl:for-each>
            </table>
        </div>
    </xsl:template>
</xsl:stylesheet>
