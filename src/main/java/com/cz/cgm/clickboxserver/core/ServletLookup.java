package com.cz.cgm.clickboxserver.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** The server's lookup database (core config lookupDatabase): the AIS databases and their repositories. */
public class ServletLookup {
    private Connection connection;

    public void init() throws SQLException {
        this.connection = DriverManager.getConnection(ServerCoreConfig.GetCoreConfigVariable("add", "lookupDatabase"));
    }

    /** Name -> aisinfo XML of every registered AIS. */
    public Map<String, String> readDatabases() throws SQLException {
        final Map<String, String> databases = new LinkedHashMap<>();
        try (Statement statement = this.connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT name, aisinfo FROM cgmsrv.databases ORDER BY name")) {
            while (resultSet.next()) databases.put(resultSet.getString(1), resultSet.getString(2));
        }
        return databases;
    }

    /** DataSource of the AIS's clickbox repository; a Firebird AIS (MEDICUS) keeps it in the lookup database. */
    public DataSource getDataSourceFromUrlType(String aisUrl, String aisType) throws SQLException {
        final String url = "MEDICUS".equalsIgnoreCase(aisType) ? ServerCoreConfig.GetCoreConfigVariable("add", "lookupDatabase") : aisUrl;
        final DriverManagerDataSource dataSource = new DriverManagerDataSource(url);
        dataSource.getConnection().close();
        return dataSource;
    }

    public void destroy() {
        try {
            if (Objects.nonNull(this.connection)) this.connection.close();
        } catch (SQLException ignored) {
        }
    }
}
