-- Repository tables that the loadDataFarmData jobs fill.
create table patron (
    id varchar(32),
    org varchar(32),
    rank varchar(32)
);

create table journal_catalog (
    journal_catalog_id integer,
    title varchar(2000),
    created date,
    modified date
);

create table ezproxy_resource_session (
    res_id integer,
    proxy_session_id varchar(64),
    session_access_time timestamp,
    domain varchar(255)
);
