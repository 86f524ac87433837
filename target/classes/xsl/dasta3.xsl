<?xml version="1.0" encoding="UTF-8"?>
<!-- DASTA 3 report as the HTML body of a Clickbox mail. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
    <xsl:template match="/dasta">
        <div>
            <h3>DASTA 3 - zpráva <xsl:value-of select="zprava/@cislo"/> (<xsl:value-of select="@typ_odesm"/>)</h3>
            <p>Pacient: <xsl:value-of select="normalize-space(concat(pacient/@titul_pred, ' ', pacient/@jmeno, ' ', pacient/@prijmeni, ' ', pacient/@titul_za))"/>,
                nar. <xsl:value-of select="pacient/@dat_dn"/></p>
            <table>
                <tr><th>Vyšetření</th><th>Hodnota</th><th>Jednotka</th></tr>
                <xsl:for-each select="zprava/vysledek">
                    <tr><td><xsl:value-of select="@nazev"/></td><td><xsl:value-of select="@hodnota"/></td><td><xsl:value-of select="@jednotka"/></td></tr>
                </xsl:for-each>
            </table>
        </div>
    </xsl:template>
</xsl:stylesheet>
