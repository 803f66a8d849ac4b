-- Stand-in for the data farm database, an outside database that cannot be had here: the tables
-- and columns that the loadDataFarmData jobs read, for PostgreSQL and H2.
create table ered_person (
    pennkey varchar(32),
    org_code varchar(32),
    rank varchar(32),
    pennkey_active_code varchar(1)
);

create table resources (
    resid integer,
    title varchar(2000),
    datecreated date,
    datemodified date
);

create table ursmap_archive_2011 (
    resid integer,
    sessionid varchar(64),
    timestamp timestamp,
    domain varchar(255)
);

create table ered_rank (
    rank varchar(32),
    rank_name varchar(255)
);
