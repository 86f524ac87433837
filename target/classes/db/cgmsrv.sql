-- Lookup database of the server: the AIS databases that it serves.
CREATE SCHEMA IF NOT EXISTS cgmsrv;
CREATE TABLE IF NOT EXISTS cgmsrv.databases (
    name    text PRIMARY KEY,
    aisinfo text NOT NULL -- <aisinfo><aisurl>JDBC URL</aisurl><aistype>type</aistype></aisinfo>
);
