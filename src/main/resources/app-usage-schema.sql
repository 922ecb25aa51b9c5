create table if not exists user_rest_usage (
    plugin_key varchar(255) not null,
    user_key varchar(255) not null,
    total_usage bigint not null,
    last_used timestamp not null,
    primary key (plugin_key, user_key)
);

create table if not exists page_view_usage (
    plugin_key varchar(255) not null,
    servlet_key varchar(255) not null,
    servlet_name varchar(255),
    servlet_i18n_key varchar(255),
    description varchar(1024),
    description_i18n_key varchar(255),
    url_pattern varchar(1024),
    is_webwork boolean not null,
    user_key varchar(255) not null,
    page_views bigint not null,
    last_viewed timestamp not null,
    primary key (plugin_key, servlet_key, user_key)
);
