/*
 * Lombok @Data bean bundling an AIS's URL and type with its DataSource and repository;
 * ClickboxFileService uses it for Firebird access and for writing rows.
 */
package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;

import javax.sql.DataSource;

import lombok.Data;

@Data
public class AisInfoDto {
    private String aisUrl;
    private String aisType;
    private DataSource dataSource;
    private RepositoryBase repositoryBase;
}
