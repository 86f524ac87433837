package com.cz.cgm.clickboxserver.firebird;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Connection to the Firebird database of a Medicus AIS (Jaybird). */
public class MedicusConnector {
    private static final Logger logger = LoggerFactory.getLogger(MedicusConnector.class);
    private final String aisUrl;

    public MedicusConnector(String aisUrl) {
        this.aisUrl = aisUrl;
    }

    /** An open connection; null when the database cannot be reached. */
    public Connection getFBConnection() {
        try {
            // DriverManager chooses the driver from the JDBC URL, so aisUrl must be a complete
            // connection URL.
            return DriverManager.getConnection(this.aisUrl);
        } catch (SQLException e) {
            logger.error("Medicus - nelze se připojit k databázi: " + e.getMessage());
            // Callers test for null instead of catching; the cause is only logged.
            return null;
        }
    }
}
