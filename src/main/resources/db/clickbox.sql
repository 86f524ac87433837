-- Clickbox repository of an AIS (PostgreSQL).
CREATE SCHEMA IF NOT EXISTS clickbox;
CREATE TABLE IF NOT EXISTS clickbox.institutions (
    id                            bigserial PRIMARY KEY,
    vxinstitutionuid              text UNIQUE,
    institutionkey                text,
    sapid                         text,
    cgmnumber                     text,
    email                         text,
    language                      text,
    test                          boolean,
    active                        boolean NOT NULL DEFAULT false,
    life_registered               boolean NOT NULL DEFAULT false,
    life_registration_date        timestamp,
    life_activated                boolean NOT NULL DEFAULT false,
    life_activation_date          timestamp,
    superpin_created              boolean NOT NULL DEFAULT false,
    clickbox_activated            boolean NOT NULL DEFAULT false,
    clickbox_activation_date      timestamp,
    clickbox_activation_link      boolean NOT NULL DEFAULT false,
    clickbox_activation_link_date timestamp,
    registration_metadata         text,
    registration_protocol         text
);
-- Requests of the AIS: C cache sync, M mail with keys, D mail, R read state, G participants, T tarif,
-- O organisation change, W waiting delivery note.
CREATE TABLE IF NOT EXISTS clickbox.queue (
    id      bigserial PRIMARY KEY,
    type    varchar(1) NOT NULL,
    request bytea,
    skey    bytea,
    skeyatt bytea,
    rkey    bytea
);
CREATE TABLE IF NOT EXISTS clickbox.outbox (
    id        bigserial PRIMARY KEY,
    reference text NOT NULL,
    sender    text,
    receiver  text,
    filename  text,
    date      timestamp,
    status    text,
    dasta     boolean NOT NULL DEFAULT false
);
CREATE TABLE IF NOT EXISTS clickbox.outbox_info (
    id          bigserial PRIMARY KEY,
    reference   text NOT NULL,
    status      text,
    status_date timestamp
);
CREATE TABLE IF NOT EXISTS clickbox.inbox (
    id        bigserial PRIMARY KEY,
    reference text NOT NULL,
    sender    text,
    receiver  text,
    subject   text,
    date      timestamp,
    read_date timestamp,
    dasta     boolean NOT NULL DEFAULT false
);
CREATE TABLE IF NOT EXISTS clickbox.attachments (
    id                   bigserial PRIMARY KEY,
    reference            text,
    attachment_reference text,
    date                 timestamp,
    name                 text,
    e_repository_file_id text,
    e_repository_repo    text
);
CREATE TABLE IF NOT EXISTS clickbox.dasta (
    id                    bigserial PRIMARY KEY,
    attachment_reference  text,
    version               text,
    sender                text,
    sender_icp            text,
    receiver              text,
    receiver_icp          text,
    file_name             text,
    priority              text,
    report_number         text,
    report_type           text,
    patient_first_name    text,
    patient_last_name     text,
    patient_prefix        text,
    patient_suffix        text,
    patient_ssn           text,
    patient_sex           text,
    patient_id_lo_is      text,
    patient_date_of_birth date
);
CREATE TABLE IF NOT EXISTS clickbox.participants (
    id         bigserial PRIMARY KEY,
    name       text,
    email      text,
    cgm_number text,
    icp        text
);
CREATE TABLE IF NOT EXISTS clickbox.contracts (
    id        bigserial PRIMARY KEY,
    sapid     text NOT NULL,
    data_type text NOT NULL,
    content   text,
    date      timestamp
);
