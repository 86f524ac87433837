package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

/**
 * Row of clickbox.queue; addToQueue leaves the id to the database, and rows are read back in id
 * order.
 */
@Data
public class Queue {
    private long id;
    private String type;
    private byte[] request;
    private byte[] skey;
    private byte[] skeyatt;
    private byte[] rkey;
}
