-- Stand-in of the Firebird database of Medicus (CGM's AIS, a host program not here): the one table of the
-- outgoing messages that Medicus queues for Clickbox. REFERENCE and SENT_DATE are set when sent, DELIVERY_DATE
-- when delivered.
CREATE TABLE CLICKBOX_MESSAGES (
    ID            INTEGER NOT NULL PRIMARY KEY,
    INSTITUTION   VARCHAR(64) NOT NULL,
    RECEIVER      VARCHAR(255) NOT NULL,
    SUBJECT       VARCHAR(255),
    BODY          BLOB SUB_TYPE TEXT,
    FILENAME      VARCHAR(255),
    CONTENT       BLOB,
    REFERENCE     VARCHAR(64),
    SENT_DATE     TIMESTAMP,
    DELIVERY_DATE TIMESTAMP
);
COMMIT;
