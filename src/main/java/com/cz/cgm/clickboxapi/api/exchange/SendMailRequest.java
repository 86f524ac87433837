/*
 * Mail send request as the AIS supplies it. sendMail copies its reference, sender, receiver,
 * subject, text, type and attachments into a MailDto.
 */
package com.cz.cgm.clickboxapi.api.exchange;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class SendMailRequest {
    private String vxinstitutionuid;
    private String institutionkey;
    private String reference;
    private String sender;
    private String senderfirstname;
    private String senderlastname;
    private String receiver;
    private String subject;
    private String text;
    private String type;
    private List<AttachmentsRequest> attachments;
    private Map<String, String> attachtoerepolinks;
}
