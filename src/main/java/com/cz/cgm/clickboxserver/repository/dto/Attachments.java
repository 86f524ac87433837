/*
 * Attachment row; Lombok @Data generates accessors, equals, hashCode and toString from these
 * fields.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

import java.time.LocalDateTime;

@Data
public class Attachments {
    private String reference;
    private String attachmentReference;
    private LocalDateTime date;
    private String name;
    private String eRepositoryFileId;
    private String eRepositoryRepo;
}
